/*
 * Shows the reminder time from the shared data as tappable text. A tap opens an hours picker
 * dialog to change it.
 */
package com.zallavia.android.base.client.views.humira;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallavia.android.base.activities.HumiraWizard;
import com.zallavia.android.base.client.fragments.HoursPickerDialog;
import com.zallavia.android.base.helpers.HumiraData;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.text.SimpleDateFormat;

public class ReminderView extends HumiraWizardView{
	private SimpleDateFormat timeFormat;
	private TextView timeText;
	
	@Override
	public View inflateLayout(ViewGroup container) {
		LayoutInflater inflater = LayoutInflater.from(container.getContext());
		View viewSlot = inflater.inflate(getLayoutResId(), null);
		container.addView(viewSlot);
		
		// timeFormat and timeText are set only here, so refreshViews must not run before
		// inflateLayout.
		timeFormat = UIHelper.createTimeFormat(activity, null);
		timeText = (TextView) viewSlot.findViewById(R.id.humira_shcedule_day_line_reminder_tap);
		timeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHoursPicker();
			}
		});
		
		refreshViews();
		return viewSlot;
	}
	
	public void refreshViews() {
		timeText.setText(timeFormat.format(humiraData.reminderTime.getTime()));
	}

	final void openHoursPicker(){
		// Nothing here writes the picked time back. The dialog starts from the current
		// reminderTime and is tagged with its class name, and refreshViews has to run again before
		// a new time appears.
		HoursPickerDialog.newInstance(-1, humiraData.reminderTime.getTime(), 1f, false)
		.show(activity.getFragmentManager(), HoursPickerDialog.class.getSimpleName());
	}
	
	@Override
	public int getLayoutResId() {
		return R.layout.humira_wizard_reminder;
	}

	@Override
	public String getPageName() {
		return activity.getString(R.string.humira_page_title_schedule);
	}

	public ReminderView(HumiraData data, HumiraWizard activity){
		super(data, activity);
	}
}
