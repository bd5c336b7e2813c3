/*
 * Lets the user log an extra dose for a schedule group outside its regular schedule, choosing
 * date, time, quantity and notes. onCreate reads the group from the launching intent's "group"
 * extra, colours the screen by its medicine, and fills the header and a "last taken" line from the
 * database. The calendar field holds the chosen moment: the picker callbacks change it,
 * onSaveInstanceState keeps it across recreation, and onDoneClicked sends it with the other inputs
 * to AlarmService as an "add_item_to_scheduled_group" command before finishing with RESULT_OK.
 */
package com.zallavia.android.base.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.views.EditTextLayout;
import com.zallavia.android.base.client.views.TextViewDoubleLayout;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AddDoseActivity extends DefaultFragmentActivityActionBar implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
	public static final int SHOW_SNACK_BAR = 0;

	/**
	 * The date and time being edited. It starts at the current moment, or at the saved copy after
	 * recreation, and onDateSet and onTimeSet change it in place.
	 */
	Calendar calendar;
	private ScheduleGroup group;
	private ScheduleItem item;

	private TextViewDoubleLayout dateTimeLayout;
	private EditText quantity;
	private EditTextLayout notesLayout;

	private SimpleDateFormat timeFormat;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		group = (ScheduleGroup)getIntent().getExtras().getSerializable("group");
		item = DatabaseManager.getInstance().getLastGroupItem(group);
		// The theme is applied before setContentView so the inflated views pick up the medicine's
		// colours.
		setTheme(group.getMedicine().getThemeByColor(this));
		setStatusBarColorCompat(group.getMedicine().getColorValueForStatusBar(this));
		setContentView(R.layout.activity_add_dose);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_action_cancel_white);

		getSupportActionBar().setTitle(getString(R.string.add_dose_btn));

		View barShadow = findViewById(R.id.barShadow);
		// On API 21 and above the shadow strip takes the medicine's header colour; older versions
		// use the fixed shadow colour resource.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			barShadow.setBackgroundColor(group.getMedicine().getColorValueForHeader(this));
		} else {
			barShadow.setBackgroundColor(getResources().getColor(R.color.sgShadowColor));
		}

		setNameAndDosage();

		dateTimeLayout = (TextViewDoubleLayout) findViewById(R.id.dateTimeLayout);
		quantity = (EditText) findViewById(R.id.quantity);
        quantity.setSelection(quantity.getText().toString().length());

		notesLayout = (EditTextLayout) findViewById(R.id.notesLayout);

		// A fresh launch starts at the current time. After recreation, the calendar that
		// onSaveInstanceState stored under "calendar" is restored, so earlier picks are kept.
		if (savedInstanceState == null) {
			calendar = Calendar.getInstance();
		} else {
			calendar = (Calendar) savedInstanceState.getSerializable("calendar");
		}
		timeFormat = UIHelper.createTimeFormat(this, null);

		dateTimeLayout.setTextRight(timeFormat.format(calendar.getTime()));
		dateTimeLayout.setTextLeft(StringHelper.getDateFormatNoTime(this, calendar));

		// Both pickers open at the same calendar, so each shows the current selection.
		dateTimeLayout.getRightTextView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSetTimeClicked(calendar);
			}
		});
		dateTimeLayout.getLeftTextView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSetDateClicked(calendar);
			}
		});

        // Finds the latest handled item of this group relative to now. If there is none, both the
        // label and its value are hidden rather than left empty.
        ScheduleItem lastHandledGroupItemByDate = DatabaseManager.getInstance().getLastHandledGroupItemByDate(group, new Date());


		if (lastHandledGroupItemByDate!= null){
			TextView lastTakenTime = (TextView) findViewById(R.id.last_taken_time);
			Calendar scheduledCal = Calendar.getInstance();
			Calendar nowCal = Calendar.getInstance();
			scheduledCal.setTime(lastHandledGroupItemByDate.getActualDateTime());
			lastTakenTime.setText(StringHelper.getExtendedDateFormat(this, scheduledCal, nowCal));
		} else {
			findViewById(R.id.last_taken).setVisibility(View.GONE);
			findViewById(R.id.last_taken_time).setVisibility(View.GONE);
		}

	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.add_dose_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				super.onBackPressed();
				setResult(RESULT_CANCELED);
				break;
			case R.id.done:
				onDoneClicked();
				break;
		}
		return true;
	}


	private void setNameAndDosage(){
		TextView medNameTextView = (TextView) findViewById(R.id.add_dose_med_name);
		TextView dosageTextView = (TextView) findViewById(R.id.add_dose_med_dosage);

		medNameTextView.setText(group.getMedicine().getName());
		// With no dosage text the row is made INVISIBLE, not GONE, so it still takes up its space
		// in the layout.
		String dosageText = group.getDosageText(this);
		if (!TextUtils.isEmpty(dosageText)){
			dosageTextView.setText(dosageText);
			dosageTextView.setVisibility(View.VISIBLE);
		} else {
			dosageTextView.setVisibility(View.INVISIBLE);
		}

	}


	final void onSetTimeClicked(Calendar timeCal)
	{
		// The picker uses 24-hour mode unless the stored AM/PM preference is set, and its result
		// comes back to onTimeSet.
		TimePickerDialog d = new TimePickerDialog(this, this,
				   timeCal.get(Calendar.HOUR_OF_DAY),
				   timeCal.get(Calendar.MINUTE),
				   !Config.loadAMPMPref(this));
		d.setTitle(getString(R.string.title_timedialog));
		d.show();
	}

	final void onSetDateClicked(Calendar dateCal)
	{
		// Calendar.MONTH is zero-based, as DatePickerDialog expects, so the month passes through
		// with no conversion.
		new DatePickerDialog(this, this,
							 dateCal.get(Calendar.YEAR),
							 dateCal.get(Calendar.MONTH),
							 dateCal.get(Calendar.DAY_OF_MONTH)).show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		// Only the date fields change; the hour and minute chosen earlier are kept.
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, monthOfYear);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

		dateTimeLayout.setTextLeft(StringHelper.getDateFormatNoTime(this, calendar));
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute)
	{
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		dateTimeLayout.setTextRight(timeFormat.format(calendar.getTime()));
	}



	public void onDoneClicked() {


		// An empty quantity shows an inline error and returns, so nothing is sent and the screen
		// stays open.
		String quantityText = quantity.getText().toString();
		if (TextUtils.isEmpty(quantityText)) {
			quantity.setError(getString(R.string.err_quantity_not_empty));
			return;
		}

		Intent i = new Intent(this, AlarmService.class);

		String notes = notesLayout.getText().toString();

		float quantityNumber = StringHelper.getFloatFromString(quantityText);

		Bundle bundle = new Bundle();

		// Clears seconds and milliseconds so the logged time falls exactly on the chosen minute,
		// e.g. 09:30:47.512 becomes 09:30:00.000.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		bundle.putFloat("quantity", quantityNumber);
		bundle.putSerializable("calendar", calendar);
		bundle.putSerializable("handledScheduledGroup", group);
		bundle.putSerializable("time", calendar.getTime());
		bundle.putString("notes", notes);

		Calendar now = Calendar.getInstance();

		// A time after now is recorded as "pending" and any other time as "taken".
		String status = calendar.after(now)? "pending" : "taken";
		bundle.putString("status", status);
		final String medName = group.getMedicine().getName();
		String toastText = getString(R.string.snack_unschedule_dose_added, medName);
		if (calendar.after(now)){
			String dateText;
			// For a future dose, the message shows only the time if the dose falls today, and the
			// full default date otherwise.
			if (GeneralHelper.isSameDay(now, calendar)){
				dateText = UIHelper.createTimeFormat(this, null).format(calendar.getTime());
			} else {
				dateText = StringHelper.formatDateDefault(calendar.getTime(), this);
			}
			toastText = getString(R.string.snack_unschedule_dose_reminder, medName, dateText);
		}
		// The "medName" extra holds the finished message text, not the bare medicine name.
		bundle.putString("medName", toastText);
		i.putExtras(bundle);
		i.setAction("add_item_to_scheduled_group");
		startService(i);

		setResult(RESULT_OK, i);
		finish();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same "calendar" key that onCreate reads back.
		outState.putSerializable("calendar", calendar);
		super.onSaveInstanceState(outState);

	}
}
