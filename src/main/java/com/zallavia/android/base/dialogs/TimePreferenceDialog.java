/*
 * A preference that stores a time of day as a long millisecond timestamp. The calendar holds the
 * current value: it starts from Config's default morning alarm time, is replaced in
 * onSetInitialValue, and is shown in a TimePicker that uses 12-hour form when the AM/PM preference
 * is on. On a positive close the picked hour and minute go into the calendar and are persisted
 * only if the change listener accepts them. The summary is formatted by UIHelper.
 */
package com.zallavia.android.base.dialogs;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimePreferenceDialog extends DialogPreference {
	private TimePicker picker=null;
	private Calendar calendar=null;
	
	public TimePreferenceDialog(Context ctxt) {
		this(ctxt, null);
	}
	
	public TimePreferenceDialog(Context ctxt, AttributeSet attrs) {
		this(ctxt, attrs, 0);
	}
	
	public TimePreferenceDialog(Context ctxt, AttributeSet attrs, int defStyle) {
		super(ctxt, attrs, defStyle);
		
		setPositiveButtonText(R.string.button_ok);
		setNegativeButtonText(R.string.button_cancel);
		
		// Seeding the calendar here gives getSummary a value before onSetInitialValue runs.
		calendar=Calendar.getInstance();
		calendar.setTimeInMillis(Config.getDefaultMorningAlarmTimeMillis());
	}
	
	@Override
	protected View onCreateDialogView() {
		picker=new TimePicker(getContext());
		
		return(picker);
	}
	
	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		
		picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		boolean ampmEnabled = Config.loadAMPMPref(v.getContext());
		picker.setIs24HourView(!ampmEnabled);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if (positiveResult) {
			// Only the hour and minute are replaced. The date, seconds and milliseconds of the
			// previous value stay, so the persisted millis keep that date.
			calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
			calendar.set(Calendar.MINUTE, picker.getCurrentMinute());
			setSummary(getSummary());
			if (callChangeListener(calendar.getTimeInMillis())) {
				persistLong(calendar.getTimeInMillis());
				notifyChanged();
			}
		}
	}
	
	@Override 
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default is read as a String, and onSetInitialValue parses it with Long.parseLong, so
		// an XML default must be a number of milliseconds.
		return(a.getString(index));
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		long alarm_date;
		long defaultDate = Config.getDefaultMorningAlarmTimeMillis();
		if (restoreValue) {
			if (defaultValue==null) {
				alarm_date = getPersistedLong(defaultDate);
				calendar.setTimeInMillis(alarm_date);
			}
			else {
				alarm_date = Long.parseLong(getPersistedString((String)defaultValue));
				calendar.setTimeInMillis(alarm_date);
			}
		}
		else {
			// When not restoring, the given default is used, or Config's default when none is
			// given.
			if (defaultValue==null) {
				calendar.setTimeInMillis(defaultDate);
			}
			else {
				alarm_date = Long.parseLong((String)defaultValue);
				calendar.setTimeInMillis(alarm_date);
			}
		}
		setSummary(getSummary());
	}	
	
	@Override 
	public CharSequence getSummary() {
		// Returns null until the calendar has been set up.
		if (calendar == null) {
			return null;
		}

		DateFormat sdf = UIHelper.createTimeFormat(getContext(), null);		
		return sdf.format(new Date(calendar.getTimeInMillis()));
	}

}
