/*
 * Builds the schedule page: one line per selected day with an editable dose quantity and note,
 * plus an optional continue-treatment section behind a checkbox with interval, quantity and notes.
 * Note edits write straight into the shared DayInfo and ContinueTreatInfo objects. Quantity and
 * interval changes go through dialogs, and their results come back via the activity. refreshViews
 * rebuilds the day lines and refills the continue fields from humiraData, and it runs after every
 * change to the continue state.
 */
package com.zallavia.android.base.client.views.humira;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zallavia.android.base.activities.HumiraWizard;
import com.zallavia.android.base.client.fragments.DaysIntervalDialog;
import com.zallavia.android.base.client.views.PlusMinusView;
import com.zallavia.android.base.helpers.HumiraData;
import com.zallavia.android.base.helpers.HumiraData.ContinueTreatInfo;
import com.zallavia.android.base.helpers.HumiraData.DayInfo;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.TextWatcherAdapter;
import com.zallavia.android.pain.R;

import java.text.DateFormat;

public class ScheduleView extends HumiraWizardView{
	
	/**
	 * All view fields are assigned only in inflateLayout, so the other methods must run after it.
	 */
	private ViewGroup daysContainer;
	private TextView nodaysText;
	private CheckBox continueChk;
	private EditText continueNotes;
	private ViewGroup continueContainer;
	private ViewGroup continueValuesContainer;
	private TextView continueDaysText;
	private TextView continueQuantText;
	
	@Override
	public View inflateLayout(ViewGroup container) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		View viewSlot = inflater.inflate(getLayoutResId(), null);
		container.addView(viewSlot);
		
		daysContainer = (ViewGroup) viewSlot.findViewById(R.id.humira_shcedule_days_container);
		nodaysText = (TextView) viewSlot.findViewById(R.id.humira_shcedule_txt_selectdays);
		continueContainer = (ViewGroup) viewSlot.findViewById(R.id.humira_shcedule_continue_container);
		continueValuesContainer = (ViewGroup) viewSlot.findViewById(R.id.humira_shcedule_continue_values);
		continueChk = (CheckBox) viewSlot.findViewById(R.id.humira_shcedule_continue_chk);
		continueDaysText = (TextView) viewSlot.findViewById(R.id.humira_shcedule_continue_days);
		continueQuantText = (TextView) viewSlot.findViewById(R.id.humira_shcedule_continue_quantity);
		continueNotes = (EditText) viewSlot.findViewById(R.id.humira_shcedule_continue_notes);

		continueDaysText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is seeded with the current start date and interval. The chosen
				// interval is not written back here.
				if (humiraData.continueTreatInfo == null){
					continueChk.setChecked(true);
				}
				DaysIntervalDialog.newInstance(-1, humiraData.continueTreatInfo.startDate.getTime(), humiraData.continueTreatInfo.everyXdays).show(activity.getFragmentManager(), DaysIntervalDialog.class.getSimpleName());
			} 
		 });
		
		continueQuantText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openContinueQuantityPicker();
			} 
		 });
		
		continueNotes.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable s) {
				// Empty or whitespace-only notes are stored as null rather than as an empty
				// string.
				String noteTxt = s.toString().trim();
				if (TextUtils.isEmpty(noteTxt)){
					noteTxt = null;
				}
				setContinueDataNotes(noteTxt);
			}
		});
		// The checkbox is set before its listener is attached below. So this initial state does
		// not run enableContinueTreatment, and the values container keeps the visibility given by
		// the layout.
		initContinueCheckboxValue();
		
		refreshViews();
		
		continueChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				enableContinueTreatment(isChecked);
			}
		});
		
		return viewSlot;
	}
	
	final void setContinueDataNotes(String txt) {
		if (humiraData.continueTreatInfo != null){
			humiraData.continueTreatInfo.instructions = txt;
		}
	}

	final void openContinueQuantityPicker(){
		if (humiraData.continueTreatInfo == null){
			// Checking the box fires the listener, which creates continueTreatInfo with defaults.
			// That is why the reads below see non-null data.
			continueChk.setChecked(true);
		}
		// A temporary DayInfo carries the continue quantity and start date, so the same picker
		// serves both cases. The picker writes its result into this object, not into
		// continueTreatInfo.
		DayInfo d = new DayInfo();
		d.quantity = humiraData.continueTreatInfo.quantity;
		d.dateTime = humiraData.continueTreatInfo.startDate;
		QuantityPicker.newInstance(d)
		.show(activity.getFragmentManager(), QuantityPicker.class.getSimpleName());
	}

	final void enableContinueTreatment(boolean enable){
		if (enable){
			// Only a missing info is created, so calling this with true again keeps the current
			// values. Unchecking below drops the interval, quantity and notes entirely.
			if (humiraData.continueTreatInfo == null){
				humiraData.continueTreatInfo = new ContinueTreatInfo();
				humiraData.continueTreatInfo.setDefaults(humiraData);
			}
			continueValuesContainer.setVisibility(View.VISIBLE);
		}
		else{
			humiraData.continueTreatInfo = null;
			continueValuesContainer.setVisibility(View.GONE);
		}
		refreshViews();
	}
	
	public void refreshViews() {
		// Day lines are rebuilt from scratch on every call, so any widget state not stored in
		// DayInfo is lost.
		daysContainer.removeAllViews();
		if (humiraData.selectedDays.isEmpty()){
			nodaysText.setVisibility(View.VISIBLE);
			continueContainer.setVisibility(View.GONE);
		}
		else{
			nodaysText.setVisibility(View.GONE);
			continueContainer.setVisibility(View.VISIBLE);
			
			for (DayInfo d : humiraData.selectedDays){
				infalteDayLine(d, daysContainer);
			}
		}
		// When continueTreatInfo is null, the continue fields keep whatever text they last showed.
		if (humiraData.continueTreatInfo != null){
			ContinueTreatInfo c = humiraData.continueTreatInfo;
			int interval = c.everyXdays;
			// For example, everyXdays 14 fills the format argument with "14".
			continueDaysText.setText(continueChk.getResources().getString(R.string.addmed_dayspicker_everyXdays, String.valueOf(interval)));
			String txt = activity.getString(R.string.take_dose_quant, StringHelper.roundFloatIfNeeded(c.quantity));
			continueQuantText.setText(txt);
			// This setText fires the notes TextWatcher, which writes the trimmed text back. So "
			// rest  " becomes "rest", and blank notes become null.
			continueNotes.setText(c.instructions);
		}		
	}

	private void initContinueCheckboxValue() {
		if (humiraData.continueTreatInfo != null){
			continueChk.setChecked(true);
		}
		else{
			continueChk.setChecked(false);
		}
	}

	/**
	 * Each line is bound to its DayInfo object: tapping the quantity opens the picker on it, and
	 * note edits write into it directly.
	 */
	private void infalteDayLine(final DayInfo d, ViewGroup container){
		LayoutInflater inflater = LayoutInflater.from(activity);
		ViewGroup entryView = (ViewGroup) inflater.inflate(R.layout.humira_schedule_day_line, null);
		
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		TextView dateText = (TextView) entryView.findViewById(R.id.humira_shcedule_day_line_date);
		dateText.setText(df.format(d.dateTime.getTime()));
	
		TextView quantText = (TextView) entryView.findViewById(R.id.humira_shcedule_day_line_quant);
		String txt = activity.getString(R.string.take_dose_quant, StringHelper.roundFloatIfNeeded(d.quantity));
		quantText.setText(txt);
		quantText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QuantityPicker.newInstance(d)
				.show(activity.getFragmentManager(), QuantityPicker.class.getSimpleName());
			} 
		 });
		
		EditText noteEditText = (EditText) entryView.findViewById(R.id.humira_shcedule_day_line_note_text);
		// The text is set before the watcher is added, so filling the field does not write back.
		// Trimming on every change means typing "a " stores "a" while the field still shows the
		// space.
		noteEditText.setText(d.instructions);
		noteEditText.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable s) {
				d.instructions = s.toString().trim();
			}
		});
		container.addView(entryView);
	}

	@Override
	public int getLayoutResId() {
		return R.layout.humira_wizard_schedule;
	}

	public ScheduleView(HumiraData data, HumiraWizard activity){
		super(data, activity);
	}

	@Override
	public String getPageName() {
		return activity.getString(R.string.humira_page_title_schedule);
	}
	
	/**
	 * Dialog that edits one DayInfo's quantity with a PlusMinusView. It hands the updated DayInfo
	 * to the host activity if that activity implements QuantityPickerCallback.
	 */
	public static class QuantityPicker extends DialogFragment{
		private PlusMinusView numberWidget;
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final DayInfo dayInfo = (DayInfo) getArguments().getSerializable("dayInfo");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.label_quantity);

			builder.setPositiveButton(R.string.button_set,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					onSetClicked(dayInfo);
				}
			});
			
			View content = LayoutInflater.from(getActivity()).inflate(R.layout.quantity_picker, null);
			builder.setView(content);
			
			numberWidget = (PlusMinusView) content.findViewById(R.id.quantity_picker_widget);
			numberWidget.setValue(dayInfo.quantity);
			if (savedInstanceState != null && savedInstanceState.containsKey("quantity")){
				numberWidget.setValue(savedInstanceState.getFloat("quantity"));
			}
			return builder.create();
		}
		
		final void onSetClicked(DayInfo dayInfo){
			// If the host activity does not implement the callback, the chosen value is dropped
			// and dayInfo is left unchanged.
			if (getActivity() instanceof QuantityPickerCallback) {
				QuantityPickerCallback callback = (QuantityPickerCallback) getActivity();
				float quant = numberWidget.getValue();
				dayInfo.quantity = quant;
				callback.onQuantitySet(dayInfo);
			}
		}

		public static QuantityPicker newInstance(DayInfo dayInfo) {
			QuantityPicker f = new QuantityPicker();

			// Supply the day info as an argument.
			Bundle args = new Bundle();
			args.putSerializable("dayInfo", dayInfo);
			f.setArguments(args);

			return f;
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			// Storing the current widget value in the saved state lets a recreated dialog open with
			// the unconfirmed value instead of the original one. This relies on onCreateDialog
			// having already set numberWidget.
			outState.putFloat("quantity", numberWidget.getValue());
			super.onSaveInstanceState(outState);
		}
		
		public interface QuantityPickerCallback {
			void onQuantitySet(DayInfo dayInfo);

		}
	}
}
