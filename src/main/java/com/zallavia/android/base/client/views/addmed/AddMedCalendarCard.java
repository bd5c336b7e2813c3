/*
 * Edits the schedule part of a medicine being added or edited: its start date, its duration
 * (continuous or a set number of days) and which days it is taken (every day, a weekday mask,
 * every X days or a pill cycle). Click listeners open a date picker, number picker, days picker or
 * interval dialog. This class is the callback for the last three. Each callback writes into the
 * ScheduleGroup from getGroup(), then calls refreshViews, which rebuilds radio checks, labels and
 * the collapsed summary from that group alone. User changes are reported through
 * listener.onDataChangedByUser with the key "5.cal", and user actions are logged through
 * listener.addMixpanelProperty and AloomaWrapper. Otto bus events, received only between
 * subscribeToBus and unsubscribeFromBus, can expand the card and open the cycle screen or the
 * start date picker.
 */
package com.zallavia.android.base.client.views.addmed;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.zallavia.android.base.activities.CycleConfigScreen;
import com.zallavia.android.base.activities.WizardActivity;
import com.zallavia.android.base.client.fragments.DaysIntervalDialog;
import com.zallavia.android.base.client.fragments.DaysIntervalDialog.DaysIntervalCallback;
import com.zallavia.android.base.client.fragments.NumberPickerDialog;
import com.zallavia.android.base.client.fragments.NumberPickerDialog.NumberPickerCallback;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dialogs.PickDaysFragmentDialog;
import com.zallavia.android.base.dialogs.PickDaysFragmentDialog.PickDaysDialogFragmentListener;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.ScheduleHelper;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The class implements the three dialog callback interfaces so that the number, days-interval and
 * pick-days dialogs report their results straight back to this card.
 */
public class AddMedCalendarCard extends ViewCard implements DaysIntervalCallback, NumberPickerCallback, PickDaysDialogFragmentListener {

	/**
	 * Passed as the picker tag to NumberPickerDialog; onNumberSet changes the duration only when
	 * the tag it gets back equals this value.
	 */
	public static final String PICKER_TAG_DURATION = "duration";
	private RadioGroup durationRadioGroup;
	private RadioButton durationContinuousRadio;
	private RadioButton durationDaysRadio;
	private RadioGroup dayoptionsRadioGroup;
	private RadioButton daysEverydayRadio;
	private RadioButton daysDayOfweekRadio;
	private RadioButton daysIntervalRadio;
	private RadioButton durationCyclesRadio;
	
	private TextView startDateText;
    /**
     * Medium-length date format in the default locale, created in initOnCreate. refreshViews
     * formats the start date with it, so initOnCreate must run before any refresh.
     */
    private DateFormat df;

	public static class ShowCycleConfigEvent {

	}

	public static class ShowNuvaRingConfigEvent {

	}

	@Override
	public void setLayoutResources() {
		this.setContentLayoutId(R.layout.cardview_calendar);
	}
	
	public AddMedCalendarCard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AddMedCalendarCard(Context context) {
		super(context);
	}
	
	@Override
	protected void initOnCreate(){
		super.initOnCreate();
		
		// In the layout editor there is no group or listener, so setup stops here after the base
		// class has inflated the views.
		if(isInEditMode()){
			return;
		}

        final AloomaWrapper aloomaWrapper = new AloomaWrapper();
		
	    df = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.getDefault());
	    ((TextView)this.getTitleView().findViewById(R.id.card_title_text)).setText(R.string.addmed_title_schedule);;
	    
	    // The summary is built here before the views are looked up; setSummaryText reads only the
	    // group and resources, so no view field is needed yet.
	    setSummaryText();
	    this.getHintView().setText(R.string.addmed_calendar_hint_v2);
	    
	    // Start date:
	    startDateText = ((TextView) this.findViewById(R.id.cardview_calendar_startdate));

	    // Duration:
	    durationRadioGroup = (RadioGroup) this.findViewById(R.id.cardview_calendar_duration);
	    durationContinuousRadio = (RadioButton) durationRadioGroup.findViewById(R.id.cardview_calendar_duration_continuous);
	    durationDaysRadio = (RadioButton) durationRadioGroup.findViewById(R.id.cardview_calendar_duration_pickdays);
	    
	    // Days per week:
	    dayoptionsRadioGroup = (RadioGroup) this.findViewById(R.id.cardview_calendar_days_optins);
	    daysEverydayRadio = (RadioButton) this.findViewById(R.id.cardview_calendar_days_optins_everyday);
	    daysDayOfweekRadio = (RadioButton) this.findViewById(R.id.cardview_calendar_days_optins_dayofweek);
	    daysIntervalRadio = (RadioButton) this.findViewById(R.id.cardview_calendar_days_optins_daysinterval);
		// Cycles:
	    
	    durationCyclesRadio = (RadioButton) findViewById(R.id.cardview_calendar_duration_cycles);
	    
	    // Runs only after every radio field and startDateText are bound, since refreshViews
	    // dereferences all of them.
	    refreshViews();
		
		// * Setting the start date
		////////////////////////////////
		this.findViewById(R.id.cardview_calendar_startdate_wrap).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				onStartDateClick();
			}
		});
		
		// * Setting duration
		////////////////////////////////
		// Set duration - continuous:
		this.durationContinuousRadio.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
                listener.addMixpanelProperty("_Continuous",  "true");
                aloomaWrapper.trackEventAndDescription("addmed user action", "duration continuous");
				getGroup().setContinues(true);
				refreshViews();
				listener.onDataChangedByUser(true, "5.cal");
			}
		});
		
		// Set duration - pick days:
		this.durationDaysRadio.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
                listener.addMixpanelProperty("_Number of Days",  "true");
                aloomaWrapper.trackEventAndDescription("addmed user action", " duration number of days");
                // When no positive day count is stored yet, the picker opens at 10. For example,
                // getDaysToTake() returning 0 gives an initial value of 10.
                int taken = getGroup().getDaysToTake();
                if (taken <= 0){
                    taken = 10;
                }

                NumberPickerDialog dialog = NumberPickerDialog.newInstance(PICKER_TAG_DURATION, getId(), taken, 1, getContext().getString(R.string.addmed_set_numberofdays));
                // Both the context cast and the framework fragment manager assume the card sits
                // inside a FragmentActivity; the group is changed only later, in onNumberSet.
                dialog.show(((FragmentActivity)getContext()).getFragmentManager(), NumberPickerDialog.class.getSimpleName());
			}
		});
		
		// * Setting days per week + pick-interval:
		////////////////////////////////
		// Everyday:
        listener.addMixpanelProperty("_Chosen Schedule",  "Every Day");
		this.daysEverydayRadio.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
                listener.addMixpanelProperty("_Every Day",  "true");
                listener.addMixpanelProperty("_Chosen Schedule",  "Every Day");
                aloomaWrapper.trackEventAndDescription("addmed user action", "schedule every day");
                onEveryDaysBtnClick();
				listener.onDataChangedByUser(true, "5.cal");
			}
		});

		// Day of week:
		this.daysDayOfweekRadio.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
                listener.addMixpanelProperty("_Specific Days",  "true");
                listener.addMixpanelProperty("_Chosen Schedule",  "Specific Days");
                aloomaWrapper.trackEventAndDescription("addmed user action", "schedule specific days");
                // The stored mask opens the dialog pre-checked. In edit mode, only a full mask is
                // cleared first, so the user starts from an empty selection.
                int daysInt = getGroup().getDays();
				int dialogDefaultDaysInt = daysInt;
				// If all days (mask 127) are selected, open the dialog with no days preset
				if (daysInt == 127){
					dialogDefaultDaysInt = 0;
				}
				PickDaysFragmentDialog dialog = PickDaysFragmentDialog.newInstance(dialogDefaultDaysInt);
				dialog.setListener(AddMedCalendarCard.this);
                dialog.show(((FragmentActivity)getContext()).getFragmentManager(), PickDaysFragmentDialog.class.getSimpleName());
			}
		});
		
		// Every X days (pick interval):
		this.daysIntervalRadio.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
                listener.addMixpanelProperty("_Every X Days",  "true");
                listener.addMixpanelProperty("_Chosen Schedule",  "Every X Days");
                aloomaWrapper.trackEventAndDescription("addmed user action", "schedule every X days");
                // Open the dialog; the group is updated in onDaysIntervalSet
				DaysIntervalDialog dialog = DaysIntervalDialog.newInstance(getId(), getGroup().getStartDate(), getGroup().getEveryXDays());
				dialog.show(((FragmentActivity)getContext()).getFragmentManager(), DaysIntervalDialog.class.getSimpleName());
			}
		});

		// * Cycles
		////////////////////////////////
		// Open the cycle config screen
		this.durationCyclesRadio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                listener.addMixpanelProperty("_Birth Control",  "true");
                listener.addMixpanelProperty("_Chosen Schedule",  "Birth Control");
                aloomaWrapper.trackEventAndDescription("addmed user action", "schedule birth control");
                openCycleConfigScreen();
			}
		});

        // When editing a group that ScheduleHelper.isNuvaRingGroup matches, the day options and
        // the cycle option are locked from the start.
        if (listener.isEditMedicineMode())
            if (ScheduleHelper.isNuvaRingGroup(getGroup()))
                disableDaysRadioButtons();
	}
	
	/**
	 * Seeds the date picker with the group's current start date. On confirm, it writes a new start
	 * date, refreshes and reports the change.
	 */
	final void onStartDateClick(){
        new AloomaWrapper().trackEventAndDescription("addmed user action", "change start date");
		// Getting the initial values
		Calendar cal = Calendar.getInstance();
		cal.setTime(getGroup().getStartDate());
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so the value is
		// passed through unchanged.
		int mon = cal.get(Calendar.MONTH);
		int yer = cal.get(Calendar.YEAR);
		
		DatePickerDialog dialog = new DatePickerDialog(getContext(), 
				new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker picker, int year, int month, int day) {
				// Converting the picker parameters into a date and updating the group with it
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.DAY_OF_MONTH, day);
				cal.set(Calendar.MONTH, month);
				cal.set(Calendar.YEAR, year);

				GeneralHelper.setStartDateHours(cal, getContext());

				listener.getGroup().setStartDate(cal.getTime());
				refreshViews();
				listener.onDataChangedByUser(true, "5.cal");
			}
		}, yer, mon, day);
		
		dialog.setTitle(getContext().getString(R.string.addmed_set_startdate));
		dialog.show();
	}

	final void openCycleConfigScreen(){
		Intent intent = new Intent(getContext(), CycleConfigScreen.class);

		// CLEAR_TOP with SINGLE_TOP reuses a running CycleConfigScreen if one is already on the
		// stack instead of stacking a second copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The whole group travels as the "group" extra. The result goes to the hosting activity
		// under LAUNCH_CONFIGURE_CYCLE, not to this card.
		intent.putExtra("group", getGroup());
		((FragmentActivity)getContext()).startActivityForResult(intent, WizardActivity.LAUNCH_CONFIGURE_CYCLE);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	public void subscribeToBus(){
		BusProvider.getInstance().register(this);
	}

	public void unsubscribeFromBus(){
		BusProvider.getInstance().unregister(this);
	}

	@Subscribe
	public void onShowCycleConfigEvent(ShowCycleConfigEvent event){
		expand();
		enableDaysRadioButtons();
		openCycleConfigScreen();
	}

	@Subscribe
	public void onShowNuvaringConfigEvent(ShowNuvaRingConfigEvent event){
		disableDaysRadioButtons();
		onStartDateClick();
	}

	/**
	 * Setting the RadioGroup disabled does not stop its child buttons from taking clicks, so each
	 * button's clickability is also switched off here, the cycle button included.
	 */
	private void disableDaysRadioButtons(){
		dayoptionsRadioGroup.setEnabled(false);
		daysEverydayRadio.setClickable(false);
		daysDayOfweekRadio.setClickable(false);
		daysIntervalRadio.setClickable(false);
		durationCyclesRadio.setClickable(false);
	}

	private void enableDaysRadioButtons(){
		dayoptionsRadioGroup.setEnabled(true);
		daysEverydayRadio.setClickable(true);
		daysDayOfweekRadio.setClickable(true);
		daysIntervalRadio.setClickable(true);
		durationCyclesRadio.setClickable(true);
	}
	
	/**
	 * Interval 1, full mask 127 and no cycle data together form the state that refreshViews shows
	 * as "every day". Callers report the change themselves.
	 */
	final void onEveryDaysBtnClick(){
		getGroup().setEveryXDays(1);
		getGroup().setDays(127);
		getGroup().setCycleData(null);

		refreshViews();
	}
	
	@Override
	public void onDaysIntervalSet(int days) {
		// Set the days int to everyday, set the interval
		getGroup().setDays(127);
		getGroup().setEveryXDays(days);
		getGroup().setCycleData(null);
		refreshViews();
		listener.onDataChangedByUser(true, "5.cal");
	}
	
	/**
	 * Clears the stock once the duration becomes a fixed number of days; refreshCards lets the
	 * other cards redraw from the changed group.
	 */
	private void disableStock(){
		// Clear the group's stock
		getGroup().setStock(null);
		listener.refreshCards();
	}
	
	@Override
	public void onDaysIntervalCancel() {
		refreshViews();
	}
	
	/*******************************************
	 * Set / Cancel the "Number Picker Dialog" *
	 *******************************************/
	@Override
	public void onNumberSet(int number, String pickerTag) {
		// Choosing a day count also ends continuous mode and drops any cycle, so the duration
		// radio and summary switch together.
		if (PICKER_TAG_DURATION.equals(pickerTag)){
			getGroup().setContinues(false);
			getGroup().setDaysToTake(number);
			getGroup().setCycleData(null);
			disableStock();
		}
		refreshViews();
		listener.onDataChangedByUser(true, "5.cal");
	}

	@Override
	public void onNumberSetCancel(String pickerTag) {
		refreshViews();
	}
	
	/*********************************
	 * Set / Cancel the "days dialog" *
	 **********************************/
	@Override
	public void onPickDaysDialogMessage(int daysmask) {
		// An empty, negative or full mask is treated as every day. Any other mask, such as 5 with
		// two bits set, is stored as specific weekdays with interval 1 and no cycle.
		if (daysmask <= 0 || daysmask == 127){
			onEveryDaysBtnClick();
		}
		else {
			// Got days (not every day):
			getGroup().setDays(daysmask);
			getGroup().setEveryXDays(1);
			getGroup().setCycleData(null);
			
			refreshViews();
		}
		listener.onDataChangedByUser(true, "5.cal");
	}

	@Override
	public void onPickDaysDialogMessageCancel() {
		refreshViews();	
	}
	
	@SuppressLint("SimpleDateFormat")
	private void setSummaryText(){
		StringBuilder summarySb = new StringBuilder();
		// The fixed "MMM dd" pattern uses the default locale for the month name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd");
		
		// Start from:
		summarySb.append(getResources().getString(R.string.addmed_start_on_date, dateFormat.format(listener.getGroup().getStartDate())));
		
		// Take for:
		if (!getGroup().isContinues()){
			summarySb.append("; ").append(getResources().getString(R.string.addmed_take_for_x_days, getGroup().getDaysToTake()));
		}
		
		// Take on:
		if (getGroup().getDays() == 127){
			if (getGroup().getCycleData() != null){
				String cycleStr = UIHelper.createCycleString(getGroup().getCycleData().pillDaysNum, getGroup().getCycleData().breakDaysNum);
				// Clamped to at least 1, so an offset of 0 or a negative offset (today before the
				// cycle starts) is shown as day 1.
				int cycleDay = getGroup().getCycleData().getOffsetWithinCycle(new Date());
				if (cycleDay < 1)
					cycleDay = 1;
				summarySb.append("; ").append(getResources().getString(R.string.cycle_summary, 
						cycleStr, String.valueOf(cycleDay)));
			}
			else if (getGroup().getEveryXDays() == 1) {
				summarySb.append(" (").append(getResources().getString(R.string.label_everyday).toLowerCase(Locale.getDefault())).append(')');
			}
			else {
				String everyXDays = getResources().getString(R.string.addmed_dayspicker_everyXdays, getGroup().getEveryXDays()).toLowerCase(Locale.getDefault());
				summarySb.append(" (").append(everyXDays).append(')');
			}
		}
		else {
            
			// Any mask other than 127 is turned into a readable list of weekdays by StringHelper.
			String days = StringHelper.convertDaysIntToString(getGroup().getDays(), getContext());
			summarySb.append(" (").append(getResources().getString(R.string.addmed_take_for_on_weekdays, days)).append(')');
		}
		setSummaryText(summarySb.toString());
	}

	@Override
	public void collapse() {
		// The summary is rebuilt before collapsing so the collapsed card shows the latest edits.
		setSummaryText();
		super.collapse();
	}

	@Override
	public void expand() {
        new AloomaWrapper().trackEventAndDescription("addmed user action", "open schedule");
        listener.addMixpanelProperty("_Open Schedule",  "true");
		// A group that is not yet scheduled only has its views refreshed; the base expand runs
		// just for scheduled groups.
		if (getGroup().isScheduled() == false){
			refreshViews();
		}
		else {
			super.expand();
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void refreshViews() {
        // Hex colour without '#'; the '#' is added where each font tag is built.
        String normalColor = "31b6e3";
        // This is the hex text of the integer 0x66000000, placed after '#' in a font tag.
        String disabledColor = Integer.toHexString(0x66000000);

		String takeRadioString;
		
		ScheduleGroup group = getGroup();
		
		Calendar calendar = Calendar.getInstance();
		// A start date in the past shows the history notice only in edit mode. Outside edit mode
		// it is made visible and then hidden again on the next branch, so it ends up GONE.
		if (listener.getGroup().getStartDate() != null) {
			calendar.setTime(listener.getGroup().getStartDate());
			if (calendar.getTime().before(new Date())) {
				((TextView) findViewById(R.id.cardview_calendar_historymeds)).setVisibility(View.VISIBLE);
				if (listener.isEditMedicineMode()) {
					((TextView)findViewById(R.id.cardview_calendar_historymeds)).setText(getResources().getText(R.string.msg_history_meds_update));
				} else {
					((TextView) findViewById(R.id.cardview_calendar_historymeds)).setVisibility(View.GONE);
				}
			} else {
				(findViewById(R.id.cardview_calendar_historymeds)).setVisibility(View.GONE);
			}
			startDateText.setText(df.format(calendar.getTime()));
		}

        // In edit mode the highlighted values use the translucent colour instead of the normal
        // one.
        if (listener.isEditMedicineMode()){
            normalColor = disabledColor;
        }

		///////////////////////////////////////////////////
		// Duration
		///////////////////////////////////////////////////
            takeRadioString = getResources().getString(R.string.label_numberofdays).toLowerCase(Locale.getDefault());
            // Continuous shows the plain label. Otherwise the count is appended in colour, for
            // example "number of days: 14" with 14 tinted.
            if (group.isContinues()) {
                durationContinuousRadio.setChecked(true);
                durationDaysRadio.setText(takeRadioString);
            }
            else {
                durationDaysRadio.setChecked(true);
                // Formatting with the default locale gives locale-specific digits.
                String daysToTake = String.format(Locale.getDefault(), "%d", group.getDaysToTake());
                daysToTake = "<font color='#" + normalColor + "'>" + daysToTake + "</font>";
                durationDaysRadio.setText(Html.fromHtml(takeRadioString + ": " + daysToTake));
            }

		// * Days-per-week radio buttons + Cycle
        String everyDayText = getResources().getString(R.string.button_days_interval).toLowerCase(Locale.getDefault());
        String daysOfWeekText = getResources().getString(R.string.addmed_specific_days_of_week).toLowerCase(Locale.getDefault());
        String cycleText = getResources().getString(R.string.label_cycle).toLowerCase(Locale.getDefault());

        daysIntervalRadio.setText(everyDayText);
        daysDayOfweekRadio.setText(daysOfWeekText);
        durationCyclesRadio.setText(cycleText);
		// All days of the week: cycle, every X days or everyday
        if (group.getDays() == 127){
            // Prepare the cycle string, if we need it
            String cycleDetailsText = null;
            // Cycle data with a full mask makes the cycle radio win over both interval and
            // everyday.
            if (group.getCycleData() != null){
                int pillDays = group.getCycleData().pillDaysNum;
                int breakDays = group.getCycleData().breakDaysNum;

                // Same clamp as in the summary: a start that lies ahead of today shows day 1.
                int cycleDay = group.getCycleData().getOffsetWithinCycle(new Date());
                if (cycleDay < 1){
                    cycleDay = 1;
                }

                cycleDetailsText = getResources().getString(R.string.cycle_radio_details, UIHelper.createCycleString(pillDays, breakDays), cycleDay);
            }

            // "Cycle" is checked
            if (cycleDetailsText != null){
                durationCyclesRadio.setChecked(true);
                cycleDetailsText = "<font color='#" + normalColor + "'>" + cycleDetailsText + "</font>";
                durationCyclesRadio.setText(Html.fromHtml(cycleText + ": " + cycleDetailsText));
            }
            // "Every X days" is checked
            else if (group.getEveryXDays() != 1){
                daysIntervalRadio.setChecked(true);
                // The interval text is lowercased and tinted before being appended to the radio
                // label.
                String intervalStr = getResources().getString(R.string.addmed_dayspicker_everyXdays, String.format(Locale.getDefault(), "%d", group.getEveryXDays())).toLowerCase(Locale.getDefault());
                intervalStr = "<font color='#" + normalColor + "'>" + intervalStr + "</font>";
                daysIntervalRadio.setText(Html.fromHtml(everyDayText + ": " + intervalStr));
            }
            // "Everyday" is checked
            else {
                daysEverydayRadio.setChecked(true);
            }
        }
        // "Day of week" is checked
        else {
            daysDayOfweekRadio.setChecked(true);
            // A partial mask checks the weekday radio and appends the tinted weekday list to its
            // label.
            String days = "<font color='#" + normalColor + "'>" + StringHelper.convertDaysIntToString(group.getDays(), getContext()) + "</font>";
            daysDayOfweekRadio.setText(Html.fromHtml(daysOfWeekText + ": " + days));
        }

        // Every refresh rebuilds the summary as well, so the collapsed text always matches the
        // radios.
        setSummaryText();
	}
	
	@Override
	public String getValidationFailedMessage() {
		// validate always returns true, so no failure message is ever needed.
		return null;
	}

	@Override
	public boolean validate(boolean isWithAnimation) {
		// This card never blocks the wizard; any schedule the dialogs produce is accepted.
		return true;
	}

}
