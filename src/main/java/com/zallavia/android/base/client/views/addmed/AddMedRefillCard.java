/*
 * A card that sets refill reminders for a medication group in one of two modes. Days mode stores a
 * Stock that holds a next reminder date and a recurring day count. Pills mode stores current and
 * default pill counts on the group and leaves the stock null. The card keeps its own copies of
 * these values, and -1 marks a value that is unset. The checkbox, the mode radio buttons and the
 * number picker dialogs each change the fields, call saveDataToGroup and then call refreshViews,
 * which decides from the group whether refill is on.
 */
package com.zallavia.android.base.client.views.addmed;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zallavia.android.base.client.fragments.NumberPickerDialog;
import com.zallavia.android.base.dataobjects.Stock;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.pain.R;

import java.util.Calendar;
import java.util.Locale;

public class AddMedRefillCard extends ViewCard implements NumberPickerDialog.NumberPickerCallback {
	/**
	 * Pill counts that pills mode fills in when either stored count is unset.
	 */
	final public static int DEFAULT_NUM_PILLS_DEFAULT = 60;
	final public static int DEFAULT_NUM_PILLS_CURRENT = 20;
    /**
     * The recurring interval in days for a new default stock.
     */
    final public static int DEFAULT_NUM_DAYS_RECURRING_ALERT = 28;
    /**
     * Days until the first reminder for a new default stock. It is also the fallback when a stored
     * reminder is due today or already past.
     */
    final public static int DEFAULT_NUM_DAYS_FRIST_ALERT = 10;
    /**
     * Each picker tag is passed to NumberPickerDialog and matched again in onNumberSet to decide
     * which field takes the picked number.
     */
    final protected static String PICKER_TAG_DAYS_FIRST = "PICKER_TAG_DAYS_FIRST";
    final protected static String PICKER_TAG_PILLS_CURRENT = "PICKER_TAG_PILLS_CURRENT";

    final protected static String PICKER_TAG_DAYS_NEXT = "PICKER_TAG_DAYS_NEXT";
    final protected static String PICKER_TAG_PILLS_DEFAULT = "PICKER_TAG_PILLS_DEFAULT";
	private TextView firstDaysText;
	private TextView nextDaysText;
	private ViewGroup firstDaysWrap;
	private ViewGroup nextDaysWrap;
	private CheckBox enabledChk;
	RadioGroup refillType;
	RadioButton refillTypeDays;
	private RadioButton refillTypePills;
	/**
	 * A float that can hold a fraction, which is shown through roundFloatIfNeeded. The default
	 * count is a whole number.
	 */
	float currentPills;
	int defaultPills;
	/**
	 * firstDays is the number of days until the next reminder, and nextDays is the recurring
	 * interval. Both stay 0 when the group has refill on but no stock.
	 */
	int firstDays;
	int nextDays;


	@Override
	public void setLayoutResources() {
		super.setContentLayoutId(R.layout.cardview_refill);
	}

	@Override
	protected void initOnCreate() {
		super.initOnCreate();
		
		if (isInEditMode()) {
			return;
		}

        // Whether refill is on is read from the group, because the fields are not loaded yet.
        if (isRefillEnabled()) {
            loadDataFromGroup();
        } else { //clear values
            defaultPills = -1;
            nextDays = -1;
            firstDays = -1;
            currentPills = -1;
        }
					
		((TextView)getTitleView().findViewById(R.id.card_title_text)).setText(R.string.addmed_refill_title);
		getHintView().setText(R.string.addmed_refill_hint);
		
		enabledChk = (CheckBox)findViewById(R.id.cardview_refill_checkbox);
		firstDaysWrap = (ViewGroup)findViewById(R.id.cardview_refill_first_wrap);
		firstDaysText = (TextView)findViewById(R.id.cardview_refill_first_days);

		nextDaysWrap = (ViewGroup)findViewById(R.id.cardview_refill_next_wrap);
		nextDaysText = (TextView)findViewById(R.id.cardview_refill_next_days);
		
		refillType = (RadioGroup)findViewById(R.id.cardview_refill_type);
		refillTypeDays = (RadioButton)findViewById(R.id.cardview_refill_type_days);
		refillTypePills = (RadioButton)findViewById(R.id.cardview_refill_type_pills);

		// Must run after the radio buttons are found and the fields are loaded, because it reads
		// currentPills.
		setupRefillType();

		// Switching mode relabels the rows, then saves. The save fills in defaults for any unset
		// values when refill is on, and it changes nothing mode-specific when refill is off.
		refillTypeDays.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setupDaysTextViews();
				saveDataToGroup();
				refreshViews();
			}
		});

		refillTypePills.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setupPillsTextViews();
                saveDataToGroup();
				refreshViews();
			}
		});

		refreshViews();
		
		// Attached after the first refreshViews, so the setChecked call made during setup does not
		// run this handler, its tracking or its save.
		enabledChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AloomaWrapper aloomaWrapper = new AloomaWrapper();
				if (isChecked) {
					aloomaWrapper.trackEventAndDescription("addmed user action", "refill on");
					listener.addMixpanelProperty("_Refill On", "true");
				} else {
					aloomaWrapper.trackEventAndDescription("addmed user action", "refill off");
					listener.addMixpanelProperty("_Refill Off", "true");
				}

                // Picks the mode again from the group's state before saving. For example, an
                // unscheduled group with no stock lands in pills mode and is saved with 20 current
                // and 60 default pills.
                setupRefillType();

                saveDataToGroup();
                refreshViews();
                listener.onDataChangedByUser(true, "8.rx");
            }
		});
			
		firstDaysWrap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

                // Both rows are reused: in days mode the first row edits firstDays, and in pills
                // mode it edits currentPills. currentPills is cast to int for the picker, so 2.5
                // starts the picker at 2.
                if (refillType.getCheckedRadioButtonId() == refillTypeDays.getId()) { //days:
				NumberPickerDialog pickerDialog = NumberPickerDialog.newInstance(AddMedRefillCard.PICKER_TAG_DAYS_FIRST,
                        AddMedRefillCard.this.getId(), firstDays, 1,
						getContext().getString(R.string.addmed_refill_set_days_first));
				pickerDialog.show(((FragmentActivity)getContext()).getFragmentManager(), NumberPickerDialog.class.getSimpleName());
                } else { //pills:
                    NumberPickerDialog pickerDialog = NumberPickerDialog.newInstance(AddMedRefillCard.PICKER_TAG_PILLS_CURRENT,
                            AddMedRefillCard.this.getId(), (int)currentPills, 1,
                            getContext().getString(R.string.addmed_refill_set_pills_current));
                    pickerDialog.show(((FragmentActivity)getContext()).getFragmentManager(), NumberPickerDialog.class.getSimpleName());
                }
			}
		});
		
		nextDaysWrap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

                // The second row edits nextDays in days mode and defaultPills in pills mode.
                if (refillType.getCheckedRadioButtonId() == refillTypeDays.getId()) { //days:
				NumberPickerDialog pickerDialog = NumberPickerDialog.newInstance(AddMedRefillCard.PICKER_TAG_DAYS_NEXT,
                        AddMedRefillCard.this.getId(), nextDays, 1,
						getContext().getString(R.string.addmed_refill_set_days_next));
				pickerDialog.show(((FragmentActivity)getContext()).getFragmentManager(), NumberPickerDialog.class.getSimpleName());
                } else  { //pills:
                    NumberPickerDialog pickerDialog = NumberPickerDialog.newInstance(AddMedRefillCard.PICKER_TAG_PILLS_DEFAULT,
                            AddMedRefillCard.this.getId(), defaultPills, 1,
                            getContext().getString(R.string.addmed_refill_set_pills_default));
                    pickerDialog.show(((FragmentActivity)getContext()).getFragmentManager(), NumberPickerDialog.class.getSimpleName());
                }
			}
		});
	}

    final void setupRefillType() {
        // Days mode is chosen when the group has a stored stock, or for scheduled groups with no
        // stored pill count; every other case starts in pills mode.
        if (getGroup().getStock() != null || (getGroup().isScheduled() && currentPills == -1)) { //days
            refillTypeDays.setChecked(true);
            setupDaysTextViews();
        } else { //pills
            refillTypePills.setChecked(true);
            setupPillsTextViews();
        }
    }

	private void loadDataFromGroup() {
		if (getGroup().getStock()!= null){
			// A stored reminder that is due today or already past gives zero or less, which falls
			// back to 10 days.
			firstDays = StringHelper.getDaysLeft(getGroup().getStock().getNextStockReminder(), getContext());
			if (firstDays<=0) firstDays=DEFAULT_NUM_DAYS_FRIST_ALERT;							
			nextDays = getGroup().getStock().getDefaultStock();
		}

        // The pill values are read even when a stock exists; the group supplies -1 when they are
        // unset.
        currentPills = getGroup().getCurrentPills();
        defaultPills = getGroup().getDefaultPills();

		Mlog.v("addmed", "load refill data. first=" + firstDays + ", default=" + nextDays);
        Mlog.v("addmed", "load refill data. pills first=" + currentPills + ", default=" + defaultPills);
	}

    final void setupPillsTextViews() {
        ((TextView)findViewById(R.id.TextViewRefillCurrent)).setText(R.string.addmed_refill_current_pills);
        ((TextView)findViewById(R.id.TextViewRefillDefault)).setText(R.string.addmed_refill_default_pills);
    }

    final void setupDaysTextViews() {
        ((TextView)findViewById(R.id.TextViewRefillCurrent)).setText(R.string.addmed_refill_current);
        ((TextView)findViewById(R.id.TextViewRefillDefault)).setText(R.string.addmed_refill_next);
    }

    /**
     * Turning refill off clears the stock and both pill counts, so isRefillEnabled then reads
     * false.
     */
    final void saveDataToGroup() {
		if (enabledChk.isChecked()){

            if (refillType.getCheckedRadioButtonId() == R.id.cardview_refill_type_days) {
                setupRefillByDays();
            } else { //pills
                setupRefillByPills();
            }
		} else {
			getGroup().setStock(null);
            getGroup().setCurrentPills(-1);
            getGroup().setDefaultPills(-1);
			Mlog.d("addmed", "save refill data: disabled");
		}
	}

    private void setupRefillByPills() {
        getGroup().setStock(null); //use pills fields, nullify stock object.
        // If either count is unset, both counts are reset. For example, current 5 with default -1
        // becomes 20 and 60.
        if (defaultPills<0 || currentPills<0) {
            defaultPills = DEFAULT_NUM_PILLS_DEFAULT;
            currentPills = DEFAULT_NUM_PILLS_CURRENT;
        }

        getGroup().setCurrentPills(currentPills);
        getGroup().setDefaultPills(defaultPills);
        getGroup().setStock(null);
        // The fields are read back from the group after writing, so they show what the group
        // holds.
        currentPills = getGroup().getCurrentPills();
        defaultPills = getGroup().getDefaultPills();
    }

    private void setupRefillByDays() {
        Stock stock = new Stock();

        // If either value is unset, a default stock is used and the fields are set to 10 and 28.
        // Otherwise the reminder is set firstDays from now; with firstDays of 5 it falls five days
        // from today at the current time.
        if (nextDays<=0 || firstDays<=0) {
            stock = createDefaultStock();
            firstDays = DEFAULT_NUM_DAYS_FRIST_ALERT;
            nextDays = stock.getDefaultStock();
        } else {
            stock.setDefaultStock(nextDays);

            Calendar nextReminder = Calendar.getInstance();
            nextReminder.add(Calendar.DAY_OF_MONTH, firstDays);
            stock.setNextStockReminder(nextReminder.getTime());
        }
        getGroup().setStock(stock);
        // The pill counts are set to -1, so isRefillEnabled depends only on the stock in this
        // mode.
        getGroup().setCurrentPills(-1);
        getGroup().setDefaultPills(-1);
    }

	@Override
	public String getValidationFailedMessage() {
		return null;
	}
	
	@Override
	public boolean validate(boolean showError) {
		return true;
    }

	
	public AddMedRefillCard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AddMedRefillCard(Context context) {
		super(context);
	}

    @Override
    public void onNumberSet(int number, String pickerTag) {
        // An unknown tag changes no field, but the method still saves, refreshes and notifies the
        // listener.
        if (PICKER_TAG_DAYS_FIRST.equals(pickerTag)) {
            firstDays = number;
        } else if (PICKER_TAG_DAYS_NEXT.equals(pickerTag)) {
            nextDays = number;
        } else if (PICKER_TAG_PILLS_CURRENT.equals(pickerTag)) {
            currentPills = number;
        } else if (PICKER_TAG_PILLS_DEFAULT.equals(pickerTag)) {
            defaultPills = number;
        }
        saveDataToGroup();
        refreshViews();
        listener.onDataChangedByUser(true, "8.rx");
    }

    @Override
    public void onNumberSetCancel(String pickerTag) {
        // A cancelled picker changes no value and only redraws the card.
        refreshViews();
    }

    /**
     * Refill is on when the stock has a reminder date, or when both pill counts are set. Because
     * this reads the group and not the fields, changes must be saved before refreshViews sees
     * them.
     */
    private boolean isRefillEnabled() {
        return (getGroup().getStock()!=null && getGroup().getStock().getNextStockReminder()!=null)
                || (getGroup().getCurrentPills()!=-1 && getGroup().getDefaultPills()!=-1);
    }

	@Override
	public void refreshViews() {
		if (isRefillEnabled()){
			enabledChk.setChecked(true);
			firstDaysWrap.setEnabled(true);
			nextDaysWrap.setEnabled(true);
			firstDaysWrap.setVisibility(View.VISIBLE);
			nextDaysWrap.setVisibility(View.VISIBLE);
            refillType.setVisibility(View.VISIBLE);

            // In pills mode the rows show the pill counts; currentPills goes through
            // roundFloatIfNeeded because it can be fractional.
            if (refillType.getCheckedRadioButtonId() == refillTypePills.getId()) { //pills

                firstDaysText.setText(String.format(Locale.getDefault(), StringHelper.roundFloatIfNeeded(currentPills))
                        + " " + getResources().getString(R.string.label_pills));
                nextDaysText.setText(String.format(Locale.getDefault(), "%d", defaultPills)
                    + " " + getResources().getString(R.string.label_pills));

            } else { //days:

                firstDaysText.setText(String.format(Locale.getDefault(),  "%d",  firstDays)
                    + " " + getResources().getString(R.string.title_days));
                nextDaysText.setText(String.format(Locale.getDefault(), "%d", nextDays)
                    + " " + getResources().getString(R.string.title_days));

            }
		} else {
			// When refill is off, the rows and the mode selector are hidden, not just disabled.
			enabledChk.setChecked(false);
			firstDaysWrap.setEnabled(false);
			nextDaysWrap.setEnabled(false);
			firstDaysWrap.setVisibility(View.GONE);
			nextDaysWrap.setVisibility(View.GONE);
            refillType.setVisibility(View.GONE);
		}

		// The summary is rebuilt on every refresh, so it follows the checkbox and mode shown
		// above.
		setSummaryText();
	}

	@Override
	public void collapse() {
		// The summary is rebuilt before collapsing, so the collapsed card shows the latest values.
		setSummaryText();
    	super.collapse();
	}

	private void setSummaryText() {
		StringBuilder summary = new StringBuilder();
		
		if (isRefillEnabled()) {
            String firstPart;
            String nextPart;

            // The same mode test as refreshViews, so the summary wording matches the row labels.
            if (refillType.getCheckedRadioButtonId() == refillTypeDays.getId()) {
                firstPart = getResources().getString(R.string.addmed_refill_sumaary_days_first,
                        String.format(Locale.getDefault(), "%d", firstDays));
                nextPart = getResources().getString(R.string.addmed_refill_sumaary_days_next,
                        String.format(Locale.getDefault(), "%d", nextDays));

            } else {
                firstPart = getResources().getString(R.string.addmed_refill_sumaary_pills_current,
                        String.format(Locale.getDefault(), StringHelper.roundFloatIfNeeded(currentPills)));
                nextPart = getResources().getString(R.string.addmed_refill_sumaary_pills_default,
                        String.format(Locale.getDefault(), "%d", defaultPills));
            }
			
			// Produces the first part and then the next part, joined by ", ".
			summary.append(firstPart).append(", ").append(nextPart);
			
		} else {
			// When refill is off, a fixed "off" text is shown instead of any values.
			summary.append(getResources().getString(R.string.admedd_refill_off));
		}
		
		setSummaryText(summary.toString());
	}
	
	@Override
	public void expand() {
		new AloomaWrapper().trackEventAndDescription("addmed user action", "open refill");
		listener.addMixpanelProperty("_Open Refill Remider", "true");
		
		super.expand();
	}

	/**
	 * Builds a stock whose reminder falls 10 days from now and then repeats every 28 days.
	 */
	public static Stock createDefaultStock() {
		Stock stock = new Stock();
		stock.setDefaultStock(DEFAULT_NUM_DAYS_RECURRING_ALERT);
		Calendar nextReminder = Calendar.getInstance();
		nextReminder.add(Calendar.DAY_OF_MONTH, DEFAULT_NUM_DAYS_FRIST_ALERT);
		stock.setNextStockReminder(nextReminder.getTime());
		return stock;
	}

}
