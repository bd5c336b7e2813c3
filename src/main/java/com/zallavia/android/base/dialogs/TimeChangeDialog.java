/*
 * Shows a TimePicker from the timechange_input layout, preset to the given hour and minute, with a
 * 24-hour view when the AM/PM preference is off.
 */
package com.zallavia.android.base.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Window;
import android.widget.TimePicker;

import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.pain.R;

public class TimeChangeDialog extends AlertDialog {
	
	int hour;
	int minutes;
	TimePicker timePicker;
	Context context;
	
	public TimeChangeDialog(Context context, int hour, int minutes) {
		super(context);
		setCanceledOnTouchOutside(true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.timechange_input);
		this.hour = hour;
		this.minutes = minutes;
		this.context = context;
		// Runs after hour, minutes and context are stored, since it reads all three.
		setupViews();
		
	}

	private void setupViews() {
		timePicker = (TimePicker) findViewById(R.id.picker);
		if (Config.loadAMPMPref(context) == false)
			timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minutes);
	}

}
