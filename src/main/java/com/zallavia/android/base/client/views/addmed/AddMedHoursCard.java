/*
 * Shows and edits the daily reminder times of a medication schedule group as a card. A spinner
 * picks either a frequency (N times a day) or an interval (every N hours); the choice regenerates
 * the list of times between startHour and endHour. Tapping a time opens HoursPickerDialog, and the
 * result returns through onHourSet or onHourSetCancel, which may move the start or end bound and
 * rebuild the list. The shared state is hoursList, the bounds, reminderType,
 * frequencyIntervalNumber and lineToEdit. Every refreshHoursList sorts the list, rebuilds the rows
 * and writes the times back into the group.
 */
package com.zallavia.android.base.client.views.addmed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.zallavia.android.base.client.adapters.HoursLineHolder;
import com.zallavia.android.base.client.fragments.HoursPickerDialog;
import com.zallavia.android.base.client.fragments.HoursPickerDialog.HoursPickerCallback;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.pain.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AddMedHoursCard extends ViewCard implements HoursPickerCallback{

	public static final String tag = "addmed.hours";

	private List<HoursLineHolder> hoursList;		// this is the main list of the reminders
	
	// Frequency stuff
	private int reminderType;
	/**
	 * Number of reminders per day in frequency mode, or hours between reminders in interval mode.
	 */
	private float frequencyIntervalNumber;
	/**
	 * Bounds are fractional hours, so 8.5 means 08:30; refreshHoursList widens them when a listed
	 * time falls outside them.
	 */
	private float startHour;
	private float endHour;
	/**
	 * Display-only format chosen from the AM/PM preference; stored times use the fixed format in
	 * saveHoursToGroupData.
	 */
	private SimpleDateFormat df;
	
	private LinearLayout hoursContainer;
	/**
	 * The line removed from hoursList while the picker is open, with its first/last flags;
	 * onHourSetCancel puts it back and updateIfOneEndChanged clears it.
	 */
	private EditedHourLineObject lineToEdit;
	private View startEndInstructions;
	
	private boolean intervalExpand = false;
	private boolean freqExpand = false;
	
	/**
	 * When true, the next spinner selection event is swallowed once, so the initial setSelection
	 * does not regenerate times that were loaded from the group.
	 */
	boolean changeSpinnerNoTimes;
	
		
	/**
	 * Flat spinner model: a frequency header, frequency rows, optional "...", an interval header,
	 * interval rows and optional "...".
	 */
	public List<ReminderTypeObject> freqIntervalArray;
	Spinner frequencyIntervalSpinner;
	RemindersTypesAdapter freqIntervalAdapter;
	ArrayList<Float> freqArray;
	ArrayList<Float> intervalArray;
 
	/**
	 * Rows shown in each spinner section until its "..." row expands it.
	 */
	private static final int MIN_ITEMS_TO_SHOW = 3;
	private static final int SPINNER_TYPE_FREQ = 0;
	private static final int SPINNER_TYPE_INTERVAL = 1;
	private static final int SPINNER_TYPE_HEADER = 2;
	private static final int SPINNER_TYPE_DOTS_FREQ = 3;
	private static final int SPINNER_TYPE_DOTS_INTERVAL = 4;
	/**
	 * Cleared by the first createFreqRemindersList call, so the first generated list records no
	 * "_Frequency" property and no spinner tracking event is sent before then.
	 */
	private boolean firstTimeLaunched = true;


	public AddMedHoursCard(Context context) {
		super(context);
	}
	
	public AddMedHoursCard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setLayoutResources() {
		setContentLayoutId(R.layout.cardview_hours);
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void initOnCreate() {
		super.initOnCreate();
		
		// isInEditMode is true inside layout tools, where the group and preferences are not
		// available, so all setup is skipped there.
		if (!isInEditMode()) {
			
			if (!Config.loadAMPMPref(getContext()))
				df = new SimpleDateFormat("HH:mm");
			else 
				df = new SimpleDateFormat("hh:mm a");
			
			TextView v = (TextView) getTitleView().findViewById(R.id.card_title_text);
			v.setText(R.string.addmed_reminder_times_v2);
	
			hoursContainer = (LinearLayout) getContentView().findViewById(R.id.cardview_hours_list);
			hoursList = new ArrayList<HoursLineHolder>();
			
			startEndInstructions = getContentView().findViewById(R.id.cardview_hours_explain_start_end);			
			
			// Type and number come from the group, while the bounds come from stored preferences.
			reminderType = getGroup().getReminderType();
			frequencyIntervalNumber = getGroup().getReminderNumber();
			startHour = Config.loadReminderStartHour(getContext());
			endHour = Config.loadReminderEndHour(getContext());
			
			loadHoursListFromGroupData();
			
			loadFrequencyIntervalArray();
			
			loadFrequencyIntervalArray();
			
			// With no saved times, the first selection event is allowed through so
			// onSpinnerStateChanged generates a default list. With saved times, the section of the
			// saved type is expanded so its number has a row, and that first event is swallowed.
			if(hoursList.size() == 0 ){
				changeSpinnerNoTimes = false;
			}
			else {
				changeSpinnerNoTimes = true;
				if(reminderType == ScheduleGroup.REMINDER_TYPE_FREQUENCY)
					freqExpand = true;
				else if (reminderType == ScheduleGroup.REMINDER_TYPE_INTERVAL)
					intervalExpand = true;
				loadFrequencyIntervalArray();
			}
			
			// The adapter is built over the current freqIntervalArray, so the array must be fully
			// loaded before this point.
			freqIntervalAdapter = new RemindersTypesAdapter(getContext(), R.layout.freq_spinner, freqIntervalArray);
			
			frequencyIntervalSpinner = (Spinner) getContentView().findViewById(R.id.hours_frequency_interval_spinner);
			frequencyIntervalSpinner.setAdapter(freqIntervalAdapter);
			// Selects the row that matches the loaded type and number.
			updateSpinner();
			
			frequencyIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		    		if (!changeSpinnerNoTimes)
		    			onSpinnerStateChanged(position);
		    		else
		    			changeSpinnerNoTimes = false;
		        }

		        @Override
		        public void onNothingSelected(AdapterView<?> arg0) {
		        }
		    });
			
			// Renders the loaded times and writes them back to the group.
			refreshHoursList();
			
			final TextView hintTextView = getHintView();
			hintTextView.setText(getResources().getString(R.string.addmed_hours_hint_v2));
		    
			setSummaryText();
		}
	}
	
	
	
	@Override
	public boolean onHourSetCancel() {

		if (lineToEdit != null) {
			
			hoursList.add(lineToEdit.getEditedLine());
			lineToEdit = null;
			refreshHoursList();
		}	
		return false;
	}
	

	@Override
	public boolean onHourSet(HoursLineHolder returnedHourLine) {
		
		boolean returnValue = false;
		boolean firstChanged = false;
		boolean lastChanged = false;
		float hourOfReturnedData = 0;
		
		// Classify the hour set to to one of three categories:
		// No change made, this hour was already on the list or a new hour
		// If it's one of the end hours, then check to the interval value and change it accordingly
		// Then update or create
		clearHighlightOnError();
		
		if (lineToEdit != null) {
			firstChanged = lineToEdit.isFirstChanged();
			lastChanged = lineToEdit.isLastChanged();
		}
		
		// Converts the picked time to a fractional hour, e.g. 14:45 gives 14 + 45/60 = 14.75.
		hourOfReturnedData = returnedHourLine.time.getHours() + (returnedHourLine.time.getMinutes() / 60f);

						
		if (reminderType == ScheduleGroup.REMINDER_TYPE_FREQUENCY) {
			
			listener.onDataChangedByUser(true, "3.hours(f)");
		}
		else if (reminderType == ScheduleGroup.REMINDER_TYPE_INTERVAL) {
	
			listener.onDataChangedByUser(true, "3.hours(i)");
		}
			
		// Matching uses HoursLineHolder.equals; the edited line itself was already removed by
		// openTimePicker.
		if (hoursList.contains(returnedHourLine)) {
			
			// It is the same hour
			if (reminderType == ScheduleGroup.REMINDER_TYPE_FREQUENCY) {
				// Replaces the equal line with the returned one so its quantity wins. The list now
				// holds one reminder fewer, so the frequency number drops by one and the spinner
				// follows it.
				int indx = hoursList.indexOf(returnedHourLine);
				hoursList.remove(indx);
				addHourLine(returnedHourLine);
		
				Mlog.d(AddMedHoursCard.tag, "same hour, updating frequency number");
				frequencyIntervalNumber--;
				updateSpinner();
					
				Toast.makeText(getContext(), getContext().getString(R.string.frequency_update), Toast.LENGTH_LONG).show();
			}

			else if (reminderType == ScheduleGroup.REMINDER_TYPE_INTERVAL) {
				
				if (!firstChanged && !lastChanged){
					
					// You entered a time that already exists in the list
					// remove the reminder with the same hour so the quantity value will be updated
					
					int indx = hoursList.indexOf(returnedHourLine);
					hoursList.remove(indx);
					addHourLine(returnedHourLine);
				}
				
				else {								
					// Only one line remains after the edited end was removed, so the original end
					// line is put back before the bounds are recomputed.
					if (hoursList.size() == 1){
						// You disturbed the whole order of time, re add the first or last line that has been changed
						addHourLine(lineToEdit.getEditedLine());
					}
					updateIfOneEndChanged(hourOfReturnedData);
				}
				refreshHoursList();
			}
		}
		else {
			// It is a different hour
			// Add it to the list
		
			addHourLine(returnedHourLine);
					
			// Only a moved first or last line changes the bounds: outside the current range it
			// widens them, inside it shifts the matching end.
			if(firstChanged || lastChanged) {
				if(hourOfReturnedData < startHour || hourOfReturnedData > endHour)
					expandRemindersTime(firstChanged, hourOfReturnedData);
				else
					updateIfOneEndChanged(hourOfReturnedData);
			}
			
			refreshHoursList();
			returnValue = true;
		}
	
		return returnValue;
	}
	
	/**
	 * Falls back to index 1, the first frequency row, when nothing matches; setting the selection
	 * can fire the spinner listener.
	 */
	private void updateSpinner() {
		int spinnerIndex = reminderTyp2SpinnerIndex(reminderType, frequencyIntervalNumber);
		
		Spinner frequencyIntervalSpinner = (Spinner) getContentView().findViewById(R.id.hours_frequency_interval_spinner);
		frequencyIntervalSpinner.setSelection(spinnerIndex);
	}

	/**
	 * Static writer of the list into the group. For 08:00 with quantity 1 and 20:30 with quantity
	 * 0.5 it stores hours [8.0, 20.5], the string "08:00, 20:30", quantities [1, 0.5] and the
	 * quantity string "1.00,0.50," with its trailing comma kept. An empty list stores nulls and
	 * empty strings and leaves the day consumption count as it was.
	 */
	public static void saveHoursToGroupData(ScheduleGroup group, List<HoursLineHolder> hoursList) {
		
		// Locale.ENGLISH keeps ASCII digits, so loadHoursListFromGroupData can parse the string
		// back on any device locale.
		SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
		if (!hoursList.isEmpty()){
			float[] floatHours = new float[hoursList.size()];
			StringBuilder sb = new StringBuilder();
			float[] floatQuantity = new float[hoursList.size()];
			StringBuilder sbQuantity = new StringBuilder();
			
			int n = 0;
			
			for (HoursLineHolder line : hoursList){

				Calendar c = Calendar.getInstance(Locale.ENGLISH);
				c.setTime(line.time);
				
				floatHours[n] = c.get(Calendar.HOUR_OF_DAY) + (c.get(Calendar.MINUTE) / 60f);
								
				sb.append(df.format(line.time)).append(", ");
				
				floatQuantity[n] = line.qunatity;
				sbQuantity.append(String.format(Locale.ENGLISH, "%.2f", line.qunatity)).append(',');
				n++;
			}
			
			group.setDayConsumption(floatHours.length);
			group.setConsumptionHours(floatHours);
			// Drops the trailing ", "; the list is known to be non-empty here.
			group.setConsumptionHoursString(sb.substring(0, sb.length() - 2));
			group.setQuantityArr(floatQuantity);
			group.setQuantityString(sbQuantity.toString());
		}
		else {
			
			group.setConsumptionHours(null);
			group.setConsumptionHoursString("");
			group.setQuantityArr(null);
			group.setQuantityString("");
		}
		
		Mlog.d(AddMedHoursCard.tag, "saved hours string: " + group.getConsumptionHoursString());
		
	}
	
	/**
	 * Rebuilds hoursList from the group's time string. "08:00, 20:30" splits on "," into "08:00"
	 * and " 20:30", and trim removes the space, giving (8,0) and (20,30). Quantities come from
	 * GeneralHelper in the same order as the times. A quantity that does not parse is logged and
	 * defaults to 1, while a malformed time throws out of this method.
	 */
	private void loadHoursListFromGroupData() {
		
		hoursList.clear();
		
		ScheduleGroup group = getGroup();		
		Mlog.v(AddMedHoursCard.tag, "load hours string: " + group.getConsumptionHoursString());
		
		if (!TextUtils.isEmpty(group.getConsumptionHoursString())) {
			String s = group.getConsumptionHoursString();
			
			String[] reminderTimesString = s.split(",");
			
			String[] quantities = GeneralHelper.getHoursAndQuantityArrays(group, reminderTimesString, listener.isEditMedicineMode(), getContext());
			int n = 0;
			for (String time : reminderTimesString) {
				
				String quantity = quantities[n];
				String[] times = time.split(":");
				int hourInt = Integer.valueOf(times[0].trim());
				int minuteInt = Integer.valueOf(times[1].trim());
				float quant = 1f;
				try {
					quant = Float.valueOf(quantity);
				}
				catch (NumberFormatException e) {
					Crashlytics.logException(e);
				}
				
				HoursLineHolder line = HoursLineHolder.newInstance(hourInt, minuteInt, quant);
				hoursList.add(line);
				
				n++;
			}
		}		
	}


	@Override
	public void refreshViews() {
		loadHoursListFromGroupData();
		refreshHoursList();
		setSummaryText();
	}
	
	// reminder Times related stuff	
	private void refreshHoursList() {
		
		boolean hourCreated = false;
		hoursContainer.removeAllViews();
		
		Collections.sort(hoursList, new HoursComparator());
		
		for (HoursLineHolder line : hoursList ) {
			View v = createHourLineView(line);
			hoursContainer.addView(v);
		}
		
		saveHoursToGroupData(getGroup(), hoursList);
			
		// Check if there are reminders that are above the bounderies of the
		// start and end hours that you set before
		
		int listSize = hoursList.size();
		if (listSize > 0) {
		
			float firstHour = hoursList.get(0).time.getHours() + (hoursList.get(0).time.getMinutes() / 60f);
			if (firstHour < startHour) {
				startHour = firstHour;
				hourCreated = true;
			}
			
			// The end bound is only checked with two or more lines, so a single line can only move
			// the start.
			if(listSize > 1) {
				float floatHour = hoursList.get(listSize - 1).time.getHours() + (hoursList.get(listSize - 1).time.getMinutes() / 60f);
				if (floatHour > endHour) {
					endHour = floatHour;
					hourCreated = true;
				}
			}
		}
		
		if(hourCreated && reminderType == ScheduleGroup.REMINDER_TYPE_INTERVAL) {
			
			createIntervalRemindersList();			
			hoursContainer.removeAllViews();
			
			Collections.sort(hoursList, new HoursComparator());
			
			for (HoursLineHolder line : hoursList ) {
				View v = createHourLineView(line);
				hoursContainer.addView(v);
			}
		}
		
		if(listSize > 0 ) {
			
			listener.addMixpanelProperty("_Daily reminders No.", Integer.toString(listSize));
			
			CharSequence typeAndNumber = "Frequency";
			if(reminderType == ScheduleGroup.REMINDER_TYPE_INTERVAL)
				typeAndNumber = "Interval";

			listener.addMixpanelProperty("_Reminder Type", typeAndNumber.toString());
		}
		
		saveHoursToGroupData(getGroup(), hoursList);
	}
	
	/**
	 * Every addition refreshes right away, so the list stays sorted and saved after each insert.
	 */
	private void addHourLine(HoursLineHolder line){
		hoursList.add(line);
				
		refreshHoursList();
	}
	
	
	
	/**
	 * Each row keeps its holder as the view tag, so the click handler edits exactly that line.
	 * Start and end labels appear only in interval mode, on the first and last entries; this
	 * relies on hoursList having just been sorted.
	 */
	private View createHourLineView(HoursLineHolder line) {
		
		final View v = LayoutInflater.from(getContext()).inflate(R.layout.cardview_hour_line, null);
		
		v.setTag(line);
		
		String time = df.format(line.time);
		
		TextView textView = (TextView) v.findViewById(R.id.cardview_hour_line_time);		
		textView.setText(time);
		
		String quantCaption = getResources().getString(R.string.take_dose_quant, String.format(Locale.getDefault(), "%.2f", line.qunatity)).toLowerCase(Locale.getDefault());
		textView = (TextView) v.findViewById(R.id.cardview_hour_line_quant);
		textView.setText("(" + quantCaption + ")");
		
		int listSize = hoursList.size();
		int listSizeToCompare = listSize - 1;
		TextView startFuncTile = (TextView) v.findViewById(R.id.cardview_hour_start_end);
		startFuncTile.setVisibility(View.GONE);
		if (ScheduleGroup.REMINDER_TYPE_INTERVAL == reminderType) {
	
			if (line.equals(hoursList.get(0))) {
				startFuncTile.setText(R.string.start_hour);
				
				startFuncTile.setVisibility(View.VISIBLE);
			} else if (line.equals(hoursList.get(listSizeToCompare))) {
				startFuncTile.setText(R.string.end_hour);
				startFuncTile.setVisibility(View.VISIBLE);
			}
		}

		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				HoursLineHolder hLine = (HoursLineHolder) view.getTag();
				openTimePicker(hLine);
			}
		});
		
		return v;
	}
	
	/**
	 * Records whether the tapped line is the first or last entry, then removes it from hoursList
	 * while the dialog is open. Because of that, onHourSet or onHourSetCancel must follow to put a
	 * line back. A single-line list counts as first only. The cast requires the card's context to
	 * be a FragmentActivity.
	 */
	final void openTimePicker(HoursLineHolder currentLine){
		
		listener.addMixpanelProperty("_Hour or Quantity", "true");
		new AloomaWrapper().trackEventAndDescription("addmed user action", "change hour or quantity");
		
		// check if the line that you click is the first or the last enabled lines
		// afterwards if you change the time, you will run
		// a logic to correct all other lines
		
		int hoursListSize = hoursList.size();
		boolean firstChange = false;
		boolean lastChange = false;
		if(hoursListSize > 0) {
			firstChange = currentLine.equals(hoursList.get(0));
			
			if(hoursListSize > 1)
				lastChange = currentLine.equals(hoursList.get(hoursListSize - 1));
		}
		
		// Keep the edited line together with the data about first and last changed
		lineToEdit = new EditedHourLineObject(currentLine, firstChange, lastChange);
		
		Date hour = null;
		float quant = 1;

		if (currentLine != null) {
			hoursList.remove(currentLine);

			hour = currentLine.time;
			quant = currentLine.qunatity; 
		}
		
		HoursPickerDialog.newInstance(getId(), hour, quant, true)
				.show(((FragmentActivity)getContext()).getFragmentManager(), HoursPickerDialog.class.getSimpleName());	
	}
	

	/**
	 * Joins "time (quantity)" pairs with ", " and then cuts the final two characters; an empty
	 * list shows a fixed message instead.
	 */
	private void setSummaryText() {
		StringBuilder sb;
		String summaryText;
		if (!hoursList.isEmpty()) {
			sb = new StringBuilder();
			
			for (HoursLineHolder line : hoursList) {
				sb.append(df.format(line.time));
				
				String quantCaption = getResources().getString(R.string.take_dose_quant, String.format(Locale.getDefault(), "%.2f", line.qunatity)).toLowerCase(Locale.getDefault());
				sb.append(" (").append(quantCaption).append(')');
				
				sb.append(", ");
			}
			summaryText = sb.toString().substring(0, sb.toString().length()-2);
		} else {
			summaryText = getContext().getString(R.string.addmed_no_hours_are_set);
		}
			
		setSummaryText(summaryText);
	}

	@Override
	public String getValidationFailedMessage() {
		return getResources().getString(R.string.addmed_validate_hours);
	}
	
	private boolean isScheduled() {
		return getGroup().isScheduled();
	}

	@Override
	public boolean validate(boolean showErrors) {
		boolean valid = true;

		if (isScheduled() && hoursList.isEmpty()) {
			valid = false;
		}

		if (showErrors) {
			if (valid) {
				clearHighlightOnError();
			} else {
				highlightOnerror();
			}
		}

		
		return valid;
	}
	
	@Override
	public void collapse() {
		setSummaryText();
		super.collapse();
	}
	
	/**
	 * Spreads frequencyIntervalNumber reminders evenly from startHour to endHour, each with
	 * quantity 1. With 8 to 20 and N = 4 the step is 12/3 = 4, giving 8, 12, 16 and 20. N = 1
	 * gives only the start time, and N = 2 gives the start and end times.
	 */
	private void createFreqRemindersList(){

		if (firstTimeLaunched) {
			firstTimeLaunched = false;
		} else {
			listener.addMixpanelProperty("_Frequency", "true");
		}
		
		hoursList.clear();		
		// Equal bounds would give a zero step, so they are reset to 8 to 20 first.
		if(startHour == endHour) {
			resetStartEndHourToDefault();
		}
		
		int sHour = (int) startHour;
		int eHour = (int) endHour;
		int sMinutes = (int) ((startHour - sHour) * 60);
		int eMinutes = (int) ((endHour - eHour) * 60);
		
		HoursLineHolder startHLine = HoursLineHolder.newInstance(sHour, sMinutes, 1f);
		HoursLineHolder endHLine = HoursLineHolder.newInstance(eHour, eMinutes, 1f);
		
		hoursList.add(startHLine);
		if (frequencyIntervalNumber != 1f) {
			
			hoursList.add(endHLine);
			
			if (frequencyIntervalNumber > 2f) {
				float f = (endHour - startHour) / (frequencyIntervalNumber - 1);
				boolean inPlace = true;
				// With steps of half an hour or less, rounding could merge times, so exact
				// truncated minutes are used instead.
				if (f <= 0.5f) {
					inPlace = false;
				}
				
				for (int i=2;i <= frequencyIntervalNumber - 1;i++) {
					
					float val = startHour + ((i - 1) * f);
					int hour;
					int minutes;
					if (inPlace) {
						// round to the nearest full or half hour
						hour = Math.round(val);
						minutes = 0;
						
						float dec = val - (int) Math.floor(val);
						if (dec > 0.25 && dec < 0.75) {
							hour = (int) Math.floor(val);
							minutes = 30;
						}
						
					}
					else {
						hour = (int) Math.floor(val);
						minutes = (int) (60 * (val - hour));
					}
					
					HoursLineHolder hLine = HoursLineHolder.newInstance(hour, minutes, 1f);
					hoursList.add(hLine);
				}
			}
		}
	}
	
	/**
	 * Steps from startHour by the interval while the time stays at or below endHour. For 8 to 20
	 * every 5 hours this gives 8, 13 and 18, then stops at 23, and endHour snaps to 18.
	 */
	private void createIntervalRemindersList() {

		listener.addMixpanelProperty("_Interval", "true");
		
		// Copy taken before clearing, so quantities from the old list can be carried over.
		List<HoursLineHolder> previousHoursList = new ArrayList<HoursLineHolder>(hoursList);
				
		// Less than one full interval fits in the range: the bounds reset to 8 to 20 and
		// generation runs again only if an interval then fits. Otherwise the list is left
		// unchanged.
		if(((endHour - startHour) / frequencyIntervalNumber) < 1) {
			
			resetStartEndHourToDefault();
			
			if(((endHour - startHour) / frequencyIntervalNumber) >= 1)
				createIntervalRemindersList();
		}
		else {
			
			hoursList.clear();	
	
			// create all the hours between the start and end hours
			float hoursFloat = startHour;
			while (hoursFloat <= endHour) {
				int hour = (int) Math.floor(hoursFloat);
				int minutes = Math.round(60 * (hoursFloat - hour));
				
				HoursLineHolder hLine = HoursLineHolder.newInstance(hour, minutes, 1f);
				hoursList.add(hLine);
				hoursFloat += frequencyIntervalNumber;
			}
			
			float lastEndHour = hoursFloat - frequencyIntervalNumber;
			// endHour only snaps back when at least two times were generated.
			if (lastEndHour > startHour) {
				endHour = lastEndHour;
			}
			
			// Compare the old and new lists
			// Keep the quantities of the leading hours that stayed the same
			
			if (!previousHoursList.isEmpty() && previousHoursList.get(0).equals(hoursList.get(0))) {				
				int oldSize = previousHoursList.size();
				int newSize = hoursList.size();
				int lessIndex;
				
				if (oldSize < newSize)
					lessIndex =  oldSize;
				
				else
					lessIndex = newSize;
				
				for(int i = 0; i < lessIndex; i++) {
					
					if (!hoursList.get(i).equals(previousHoursList.get(i))) {
						break;
					}
					
					else if (hoursList.get(i).qunatity != previousHoursList.get(i).qunatity) {
						hoursList.get(i).qunatity = previousHoursList.get(i).qunatity;
					}
				}
			}
		}
	}

	
	/**
	 * Rebuilds the spinner model and the two number lists. With both sections collapsed, the
	 * positions are 0 frequency header, 1–3 frequency rows, 4 "...", 5 interval header, 6–8
	 * interval rows, 9 "...". The first two frequency rows use fixed captions, and the others
	 * format the resource value into a caption.
	 */
	private void loadFrequencyIntervalArray() {
    
    	freqIntervalArray = new ArrayList<ReminderTypeObject>();
    	freqArray = new ArrayList<Float>();
    	intervalArray = new ArrayList<Float>();
    	
    	int freqSize;
    	int intervalSize;
    	
    	String[] freqArr = getResources().getStringArray(R.array.frequency_reminders);
    	
    	freqIntervalArray.add(new ReminderTypeObject(SPINNER_TYPE_HEADER, -1, getContext().getString(R.string.frequency).toUpperCase()));
    	
    	// Collapsed sections read MIN_ITEMS_TO_SHOW entries, so each resource array needs at least
    	// that many.
    	if (freqExpand)
    		freqSize = freqArr.length;
    	else
    		freqSize = MIN_ITEMS_TO_SHOW;
    	
    	freqIntervalArray.add(new ReminderTypeObject(SPINNER_TYPE_FREQ, Float.valueOf(freqArr[0]),
    			String.format(getContext().getString(R.string.once_a_day))));
    	freqArray.add(Float.valueOf(freqArr[0]));
    	freqIntervalArray.add(new ReminderTypeObject(SPINNER_TYPE_FREQ, Float.valueOf(freqArr[1]),
    			String.format(getContext().getString(R.string.twice_a_day))));
    	freqArray.add(Float.valueOf(freqArr[1]));
    	
		for(int i = 2; i < freqSize; i++) {
			String s = freqArr[i];
			freqIntervalArray.add(new ReminderTypeObject(SPINNER_TYPE_FREQ, Float.valueOf(s), 
					String.format(getContext().getString(R.string.times_a_day), s)));
			freqArray.add(Float.valueOf(s));
		}
		
		if (!freqExpand) {			
			freqIntervalArray.add(new ReminderTypeObject(SPINNER_TYPE_DOTS_FREQ, -1, "..."));
		}
    	
    	String[] intervalArr = getResources().getStringArray(R.array.interval_reminders);
    	
    	freqIntervalArray.add(new ReminderTypeObject(SPINNER_TYPE_HEADER, -1, getContext().getString(R.string.intervals).toUpperCase()));
    	if (intervalExpand) {
    		
    		intervalSize = intervalArr.length;
    	}
    	else {

    		intervalSize = MIN_ITEMS_TO_SHOW;
    	}
		
    	freqIntervalArray.add(new ReminderTypeObject(SPINNER_TYPE_INTERVAL, Float.valueOf(intervalArr[0]), 
    			String.format(getContext().getString(R.string.every_hour))));
    	intervalArray.add(Float.valueOf(intervalArr[0]));
    	
    	for(int j = 1; j < intervalSize; j++) {
    		String s = intervalArr[j];
    		freqIntervalArray.add(new ReminderTypeObject(SPINNER_TYPE_INTERVAL, Float.valueOf(s), 
    				String.format(getContext().getString(R.string.every_x_hours), s)));
    		intervalArray.add(Float.valueOf(s));
    	}
    	
		if (!intervalExpand) {
			
			freqIntervalArray.add(new ReminderTypeObject(SPINNER_TYPE_DOTS_INTERVAL, -1, "..."));
		}
    }
	
	/**
	 * Applies a moved first or last time to the bounds. If it is the first line, the hour differs
	 * from startHour and lies before endHour, the hour becomes startHour. Otherwise an hour that
	 * differs from endHour and lies after startHour becomes endHour. lineToEdit is always cleared
	 * at the end.
	 */
	private void updateIfOneEndChanged(float hour) {
		
		if (lineToEdit.isFirstChanged() && hour != startHour && (hour < endHour)) {

			if (reminderType == ScheduleGroup.REMINDER_TYPE_INTERVAL) {
				
				// Example: start 8, end 20, interval 4, new first time 18. Since 20 − 18 = 2 is
				// below 4 and 22 is not past 24, endHour becomes 22, and the list becomes 18 and
				// 22.
				float fillEndInterval = hour + frequencyIntervalNumber;
				
				/* if the end hour minus the start hour is smaller than the interval*/
				/* you will not be able to set an all interval day fit the length between end and start hours.*/
				
				if (endHour - hour < frequencyIntervalNumber) {
					
					Toast toast;
					
					/* If the end hour would pass the end of the day, the start hour is kept.*/
					/* Otherwise the end hour is moved to fit the interval.*/
					
					if (fillEndInterval > 24) {
						
						hour = startHour;
						toast = Toast.makeText(getContext(), R.string.cant_set_hour_for_end_interval, Toast.LENGTH_LONG);
					}
					else {
						endHour = fillEndInterval;
						toast = Toast.makeText(getContext(), R.string.new_end_hour_be_aware, Toast.LENGTH_LONG);
					}					
					toast.show();
				}
				
				startHour = hour;
				createIntervalRemindersList();
			}

			else {
				// In frequency mode only the bound moves; the list keeps its times.
				startHour = hour;
			}

		}

		else if (hour != endHour && hour > startHour) {

			if (reminderType == ScheduleGroup.REMINDER_TYPE_INTERVAL) {
				
				// Example: start 8, interval 4, new last time 10. Since 10 − 8 = 2 is below 4 and
				// 6 is not below 0, startHour becomes 6, and the list becomes 6 and 10.
				float fillStartInterval = hour - frequencyIntervalNumber;
				
				/* if the end hour minus the start hour is smaller than the interval*/
				/* you will not be able to set an all interval day fit the length between end and start hours.*/

				if (hour - startHour < frequencyIntervalNumber) {

					Toast toast;
					
					/* If the start hour would go before the start of the day, the end hour is kept.*/
					/* Otherwise the start hour is moved to fit the interval.*/

					if (fillStartInterval < 0) {

						hour = endHour;
						toast = Toast.makeText(getContext(), R.string.cant_set_hour_for_start_interval, Toast.LENGTH_LONG);
					} 
					else {
						
						startHour = fillStartInterval;
						toast = Toast.makeText(getContext(), R.string.new_start_hour_be_aware, Toast.LENGTH_LONG);
					}
					toast.show();
				}

				endHour = hour;
				createIntervalRemindersList();
			} 
			
			else {
				endHour = hour;
			}
		}

		lineToEdit = null;
	}


	/**
	 * Returns the first row whose type code and number both equal the arguments, using exact float
	 * equality, or 1 when none does.
	 */
	private int reminderTyp2SpinnerIndex(int type, float number) {
		int i = 0;
		for(i = 0; i < freqIntervalArray.size(); i++) {
			ReminderTypeObject rtObj = freqIntervalArray.get(i);
			if(type == rtObj.getType() && number == rtObj.getNumber())
				return i;
		}
		    			
		return 1;
	}
	
    /**
     * Handles a spinner pick. A frequency or interval row switches the mode, resetting the bounds
     * to 8 to 20 when the kind changes. It then stores the type and number in the group,
     * regenerates the list, shows or hides the start/end instructions and refreshes.
     */
    final void onSpinnerStateChanged(int index) {
    	
    	ReminderTypeObject selectedView = freqIntervalArray.get(index);
    	
    	AloomaWrapper aloomaWrapper = new AloomaWrapper();
    	
    	switch (selectedView.getType()) {
    	
    	case SPINNER_TYPE_FREQ:
    		
    		if (!firstTimeLaunched) {
    			aloomaWrapper.trackEventAndDescription("addmed user action", "spinner select frequency");
    		}
    		
    		if(reminderType == ScheduleGroup.REMINDER_TYPE_INTERVAL) {
    			
    			reminderType = ScheduleGroup.REMINDER_TYPE_FREQUENCY;
        		resetStartEndHourToDefault();
    		}
    		
    		frequencyIntervalNumber = selectedView.getNumber();
    		
    		getGroup().setReminderType(reminderType);
    		getGroup().setReminderNumber(frequencyIntervalNumber);
    		
    		createFreqRemindersList();
    		
    		startEndInstructions.setVisibility(View.GONE);
    		
    		refreshHoursList();
    		
    		break;
    		
    	case SPINNER_TYPE_INTERVAL:

    		if (!firstTimeLaunched) {
    			aloomaWrapper.trackEventAndDescription("addmed user action", "spinner select interval");
    		}
    		
    		if (reminderType == ScheduleGroup.REMINDER_TYPE_FREQUENCY) {
    			
    			reminderType = ScheduleGroup.REMINDER_TYPE_INTERVAL;
    			resetStartEndHourToDefault();
    		}
    		
    		frequencyIntervalNumber = selectedView.getNumber();
    		
    		getGroup().setReminderType(reminderType);
    		getGroup().setReminderNumber(frequencyIntervalNumber);

    		createIntervalRemindersList();
    		startEndInstructions.setVisibility(View.VISIBLE);
    		
    		refreshHoursList();

    		break;
    		
    	case SPINNER_TYPE_HEADER:
    		// A header is not a choice: the values of the row after it are taken and the selection
    		// moves there, which can fire the listener again for that row.
    		ReminderTypeObject nextView = freqIntervalArray.get(index + 1);
    		frequencyIntervalNumber = nextView.getNumber();
    		
    		switch (nextView.getType()) {
    		
    		case SPINNER_TYPE_FREQ:
    			reminderType = ScheduleGroup.REMINDER_TYPE_FREQUENCY;
    			break;
    		case SPINNER_TYPE_INTERVAL:
    			reminderType = ScheduleGroup.REMINDER_TYPE_INTERVAL;
    			break;
    		default:
    			;
    		}
    		
    		updateSpinner();
    		
    		break;
    		    		
    	case SPINNER_TYPE_DOTS_FREQ:

    		// Expands the section, rebuilds the model, and reloads the adapter through clear and
    		// addAll. It then reselects the current row and reopens the dropdown so the new rows
    		// are visible.
    		freqExpand = true;
    		loadFrequencyIntervalArray();
    		freqIntervalAdapter.clear();
    		freqIntervalAdapter.addAll(freqIntervalArray);
    		freqIntervalAdapter.notifyDataSetChanged();
    		updateSpinner();
    		frequencyIntervalSpinner.performClick();
    		
    		break;

    	case SPINNER_TYPE_DOTS_INTERVAL:
    		
    		intervalExpand = true;
    		loadFrequencyIntervalArray();
    		freqIntervalAdapter.clear();
    		freqIntervalAdapter.addAll(freqIntervalArray);
    		freqIntervalAdapter.notifyDataSetChanged();
    		updateSpinner();
    		frequencyIntervalSpinner.performClick();
    		break;
    		    		
    	default:
    		
    		break;
    	}
    	
    }
    
    
    /**
     * Choice rows get the primary text colour and normal weight, while headers and "..." rows get
     * faint bold text. Returns the same TextView it was given.
     */
    final TextView updateView(ReminderTypeObject itemToSpin, TextView textView, View list) {
    	
    	textView.setText(itemToSpin.getText());
    	
    	switch (itemToSpin.getType()) {
    	
    	case SPINNER_TYPE_FREQ:
    	case SPINNER_TYPE_INTERVAL:
    				
    		textView.setTextColor(getResources().getColor(R.color.palette_text_primary));
			textView.setTypeface(Typeface.DEFAULT);
    		break;
    		
    	case SPINNER_TYPE_HEADER:
    	case SPINNER_TYPE_DOTS_FREQ:
			
    	case SPINNER_TYPE_DOTS_INTERVAL:
    	
			textView.setTextColor(0x44000000);
			textView.setTypeface(Typeface.DEFAULT_BOLD);
    		break;
    		
    	}
		
    	return textView;
    }
    
	// This function is called when the hour time picker is opened and you choose out of the list, before or after one of the end hours.
	// And that change should be set for all day regardless the interval
	public void expandRemindersTime(boolean isStartHour, float hourToCompare) {
		
		// A start change always moves startHour, while any other change moves endHour only when it
		// lies beyond it. In interval mode the list is then regenerated from the new bounds.
		if (isStartHour) {
			startHour = hourToCompare;
		}

		else if (hourToCompare > endHour) {
			endHour = hourToCompare;
		}
		
		else {
			return;
		}
			
		if (reminderType == ScheduleGroup.REMINDER_TYPE_INTERVAL)
			createIntervalRemindersList();
	}
	
	private void resetStartEndHourToDefault() {
		
		// Default range from 08:00 to 20:00, used when switching modes or when the current range
		// cannot fit a schedule.
		startHour = 8;
		endHour = 20;
	}

	/**
	 * Snapshot of the line being edited and whether it was the first or last entry when the picker
	 * opened.
	 */
	public class EditedHourLineObject {

		private HoursLineHolder line;
		private boolean firstChanged;
		private boolean lastChanged;
		
		public EditedHourLineObject(HoursLineHolder line, boolean firstChanged, boolean lastChanged) {
			
			this.line = line;
			this.firstChanged = firstChanged;
			this.lastChanged = lastChanged;
		}

		public boolean isFirstChanged() {
			return firstChanged;
		}
		
		public boolean isLastChanged() {
			return lastChanged;
		}
		
		public HoursLineHolder getEditedLine() {
			return line;
		}
		
	}

	public static class HoursComparator implements Comparator<HoursLineHolder> {

		/**
		 * Orders lines by their Date; a null line or null time compares as equal to anything.
		 */
		@Override
		public int compare(HoursLineHolder lhs, HoursLineHolder rhs) {
			int retval = 0;
			
			if (lhs != null && rhs != null && lhs.time != null && rhs.time != null) {
				retval = lhs.time.compareTo(rhs.time);
			}
			
			return retval;
		}

	}

	/**
	 * One spinner row: a SPINNER_TYPE_* code, its number (-1 for headers and "..." rows) and its
	 * caption.
	 */
	public class ReminderTypeObject {
		
		private int type;
		private float number;
		private String text;
		
		public ReminderTypeObject(int type, float number, String text) {
			
			this.type = type;
			this.number = number;
			this.text = text;
		}

		public int getType() {
			
			return type;
		}

		public float getNumber() {
			
			return number;
		}
		
		public String getText() {
			
			return text;
		}

	}

	/**
	 * Both the closed spinner and its dropdown reuse convertView, inflate the given row layout
	 * when needed, and style each row through updateView.
	 */
	public class RemindersTypesAdapter extends ArrayAdapter<ReminderTypeObject>{
		
		private int resourceId;

		public RemindersTypesAdapter(Context context, int resource,
				List<ReminderTypeObject> objects) {
			super(context, resource, objects);
			this.resourceId = resource;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
						
			TextView textView;
			View list = convertView;
			ReminderTypeObject item;
			
			if (list == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				list = inflater.inflate(resourceId, null);
			}
			
			textView = (TextView) list.findViewById(R.id.freq_spinner_line_text);
			item = getItem(position);
			
			AddMedHoursCard.this.updateView(item, textView, list);
					
			return list;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
						
			TextView textView;
			View list = convertView;
			ReminderTypeObject item;
			
			if (list == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				list = inflater.inflate(resourceId, null);
			}
			
			textView = (TextView) list.findViewById(R.id.freq_spinner_line_text);
			item = getItem(position);
			
			AddMedHoursCard.this.updateView(item, textView, list);
					
			return list;
		}
	}

}
