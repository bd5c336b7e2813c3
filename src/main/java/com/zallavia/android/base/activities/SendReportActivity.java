/*
 * Lets the user pick a report recipient and a date range, then asks a background service to build
 * a PDF report and launches the email intent that comes back. A spinner drives which doctor and
 * email are current. Its list has a placeholder at the front and an add-doctor entry at the end,
 * and picking the last entry opens a doctor editor whose result reloads the list. Two date
 * listeners keep from at midnight and to at the end of a day, both in the past and in order.
 * Sending validates the email and asks for the user's name if it is missing, then starts the
 * add/update-doctor and generate_pdf_report service actions. A ReportGeneratedEvent later hides
 * the progress dialog and starts the returned intent, and its return closes the screen.
 */
package com.zallavia.android.base.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.apptimize.Apptimize;
import com.squareup.otto.Subscribe;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.fragments.AddMyNameFragment;
import com.zallavia.android.base.client.fragments.AddMyNameFragment.OnNameInputListener;
import com.zallavia.android.base.dataobjects.Doctor;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.ReportGeneratedEvent;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.TextWatcherAdapter;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * this activity is used to choose the doctor and the date to send the report 
 */
public class SendReportActivity extends DefaultFragmentActivityActionBar implements OnItemSelectedListener, OnNameInputListener{

	/**
	 * Intent extra keys and the sentFrom values; sentFrom is compared case-insensitively to choose
	 * the analytics label.
	 */
	public static final String SENT_FROM = "sentFrom", DOCTOR = "doctor", REPORT = "report", APPOINTMENT="appointment",
				MEASUREMENTS = "measurements";
	public static final String APPOINTMENT_REMINDER = "appointment reminder";
	public static final String REPORT_FROM = "report_from";
	public static final String REPORT_TO = "report_to";
	public static final String SENDER_NAME = "sender_name";
	public static final String INCLUDE_MEASUREMENTS = "include_measurements";
	private static final String tag = "SendReportActivity";
	private EditText recipientEmailText;
	private User user;
	private CheckBox addMeasurementsCheckBox;
	private TextView fromText, toText;
	/**
	 * Report range, shared with the date dialogs and listeners; from starts at 00:00:00 and a
	 * picked end is stored as 23:59:59.
	 */
	Calendar from, to;
	private ProgressDialog progressDialog;
	private Spinner doctorSpinner;
	private Doctor doctor;
	private String sentFrom;
	/**
	 * Index 0 and the last index are placeholders, not real doctors; DoctorsSpinnerAdapter reads
	 * this field's size to recognise them.
	 */
	List<Doctor> allDoctors;
	DatePickerDialog.OnDateSetListener from_dateListener;
	DatePickerDialog.OnDateSetListener to_dateListener;
	/**
	 * mail follows the trimmed text of the email field; saveMail chooses whether refreshViews
	 * writes back mail or the savedDoctorMail restored from state.
	 */
	public String mail, savedDoctorMail;
	public boolean saveMail;
	/**
	 * Request codes that onActivityResult uses to tell the doctor editor's return from the email
	 * intent's return.
	 */
	private static final int LAUNCH_ADD_DOCTOR = 1 ;  
	private static final int SEND_EMAIL_REQUEST_CODE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.send_report_screen);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_action_cancel_white);
		getSupportActionBar().setTitle(R.string.send_report_title);

		user = getApplicationContext().getDefaultUser();
		addMeasurementsCheckBox = (CheckBox)findViewById(R.id.add_measurements_to_report);
		doctorSpinner = (Spinner)findViewById(R.id.send_report_doctor_spinner);
		// Must be loaded before the adapter is built, because the adapter reads
		// activity.allDoctors to find the last entry.
		allDoctors = loadDoctorsList();

		DoctorsSpinnerAdapter adapter = new DoctorsSpinnerAdapter(this, this, allDoctors);

		//Set spinner adapter
		doctorSpinner.setOnItemSelectedListener(this);
		doctorSpinner.setAdapter(adapter);
		recipientEmailText = (EditText)findViewById(R.id.send_report_recipient_email);
		recipientEmailText.addTextChangedListener(new TextWatcherAdapter () {

			public void afterTextChanged(Editable text) {
				// Kept current on every edit, including edits made by setText, so mail always
				// mirrors the field.
				mail = text.toString().trim();

			}
		});
		doctor = (Doctor)getIntent().getSerializableExtra(DOCTOR);
		sentFrom = getIntent().getStringExtra(SENT_FROM);
		if (doctor != null){
			// Matched with equals, because the doctor from the intent is a deserialized copy
			// rather than the list's own object.
			int position = allDoctors.indexOf(doctor);
			doctorSpinner.setSelection(position, true);
		}
		//to select as default
		else{
			// Position 0 is the placeholder, so no doctor is preselected.
			doctorSpinner.setSelection(0,false);
		}
		// On restore, saveMail true makes refreshViews keep the restored email instead of mail.
		if (savedInstanceState != null){
			saveMail = true;
			savedDoctorMail = savedInstanceState.getString("mail");
			recipientEmailText.setText(savedDoctorMail);
			doctor = (Doctor) savedInstanceState.getSerializable("doctor");
			from = (Calendar) savedInstanceState.getSerializable("fromDate");
			to = (Calendar)savedInstanceState.getSerializable("toDate");

		}
		else{
			// Default range runs from 30 days ago at 00:00:00 to now; for example, opened on March
			// 31 at 14:20, the range is March 1 00:00:00 to March 31 14:20.
			from = Calendar.getInstance();
			from.set(Calendar.SECOND, 0);
			from.set(Calendar.MINUTE, 0);
			from.set(Calendar.HOUR_OF_DAY, 0);
			from.add(Calendar.DATE, -30);
			to = Calendar.getInstance();
		}

		fromText = (TextView)findViewById(R.id.send_report_doctor_from_date);

		fromText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener field is assigned further down, but it is only read on click, after
				// onCreate has finished.
				showDatePicker(from_dateListener, from);
			}
		});

		toText = (TextView)findViewById(R.id.send_report_doctor_to_date);

		from_dateListener = new DatePickerDialog.OnDateSetListener() {  

			// when dialog box is closed, below method will be called.  
			public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {  
				// The chosen day at midnight is compared with now, so today is accepted and any
				// later day is rejected.
				Calendar tmp = Calendar.getInstance();
				tmp.set(selectedYear, selectedMonth, selectedDay, 0, 0, 0);
				if (tmp.before(Calendar.getInstance())){
					from.set(selectedYear, selectedMonth, selectedDay, 0, 0, 0);
					// If the new start falls after the end, the end moves to 23:59:59 of that same
					// day, giving a one-day range.
					if (from.after(to)){								
						to.set(selectedYear, selectedMonth, selectedDay, 23, 59, 59);
						Toast.makeText(SendReportActivity.this.getApplicationContext(), R.string.send_report_toast_end_before_start, Toast.LENGTH_LONG).show();
					}

					refreshViews();
				}
				else{
					Toast.makeText(SendReportActivity.this.getApplicationContext(), R.string.send_report_toast_date_in_future, Toast.LENGTH_LONG).show();
				}
			} 
		};  

		toText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker(to_dateListener, to);
			}
		});

		to_dateListener = new DatePickerDialog.OnDateSetListener() {  

			// when dialog box is closed, below method will be called.  
			public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {  
				Calendar tmp = Calendar.getInstance();
				tmp.set(selectedYear, selectedMonth, selectedDay, 0, 0, 0);
				tmp.set(Calendar.MILLISECOND, 0);
				if (tmp.before(Calendar.getInstance())){
					// The end's midnight must fall after from or on the same day; the end is then
					// stored as 23:59:59 so the whole chosen day is included.
					if (tmp.after(from) || GeneralHelper.isSameDay(tmp, from)){
						to.set(selectedYear, selectedMonth, selectedDay, 23, 59, 59);
						refreshViews();
					}
					else{
						Toast.makeText(SendReportActivity.this.getApplicationContext(), R.string.send_report_toast_end_before_start, Toast.LENGTH_LONG).show();
					}
				}
				else{
					Toast.makeText(SendReportActivity.this.getApplicationContext(), R.string.send_report_toast_date_in_future, Toast.LENGTH_LONG).show();
				}
			}  
		};

		// Draws the initial dates and email once both listeners exist.
		refreshViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.send_report_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes without sending, and send starts the send flow; both cases still fall
		// through to the superclass.
		switch(item.getItemId()) {

		case android.R.id.home:
			this.finish();
			break;

		case R.id.send:
			onSendReportClicked();
			break;		
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The dialog opens on the calendar's current date; the listener then writes the choice back
	 * into that same shared Calendar.
	 */
	final void showDatePicker(DatePickerDialog.OnDateSetListener listener, Calendar calendar) {  
		// create datepickerdialog
		DatePickerDialog datePickerDialog = new DatePickerDialog(this, listener,  
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 
				calendar.get(Calendar.DATE));  
		datePickerDialog.show();  
	}  

	final void refreshViews(){
		final DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);  
		fromText.setText(dateFormatter.format(from.getTime()));
		toText.setText(dateFormatter.format(to.getTime()));
		// saveMail false writes mail back; true writes the email restored from saved state.
		if(saveMail == false){
			recipientEmailText.setText(mail);
		}
		else{
			recipientEmailText.setText(savedDoctorMail);
		}
	}

	private void onSendReportClicked() {

		AloomaWrapper aloomaWrapper = new AloomaWrapper();
		aloomaWrapper.trackEvent("send status report", "send report screen");

		// analytics
		if(DOCTOR.equalsIgnoreCase(sentFrom)){
			AnalyticsHelper.sendGA("App usage", "Status report", "send report (from doctor)");
		}else if(APPOINTMENT.equalsIgnoreCase(sentFrom)){
			AnalyticsHelper.sendGA("App usage", "Status report", "send report (from appointment)");
		}else if(APPOINTMENT_REMINDER.equalsIgnoreCase(sentFrom)){
			AnalyticsHelper.sendGA("App usage", "Status report", "send report (from appointment reminder)");
		}else if(MEASUREMENTS.equalsIgnoreCase(sentFrom)){
			AnalyticsHelper.sendGA("App usage", "Status report", "send report (from measurements)");
		}else if(REPORT.equalsIgnoreCase(sentFrom)){
			AnalyticsHelper.sendGA("App usage", "Status report", "send report (from report)");
		}
		
		UIHelper.hideKeyboard(this);
		String recipientEmail = recipientEmailText.getText().toString().trim();
		
		// check if there is a recipient's email and it is valid
		if (validateRecipientEmail(recipientEmail)) {
			
			Apptimize.track("send status report - send");

			// If the user has no name, the name dialog opens and onNameInput resumes the flow;
			// sending stops here.
			if (TextUtils.isEmpty(user.getName())) { /* first edit of my name */
				AddMyNameFragment.newInstance(false).show(getFragmentManager(), AddMyNameFragment.class.getSimpleName());
			} else {
				// The progress dialog stays up until onReportGenerated hides it.
				showProgress();			

				// Runs first because it may create the doctor or change its email, and
				// generateReport then puts that same object in its intent.
				updateDetails(recipientEmail);

				generateReport(user.getName());
			}
						
		}
	}
	
	/**
	 * An empty or malformed address sets an error on the field and returns false; nothing else
	 * changes.
	 */
	private boolean validateRecipientEmail(String email) {
		boolean ret = true;	
		if (TextUtils.isEmpty(email) || !StringHelper.validateEmail(email)) {
			ret = false;
			recipientEmailText.setError(getString(R.string.err_invalid_email));
		}
		return ret;
	}

	/*
	 * call alarm service action to add a new doctor or update the selected one with the given email
	 */
	private void updateDetails(String path){
		Intent alarm = new Intent(this, AlarmService.class);
		// The action is chosen before any doctor is created below, so a new doctor always travels
		// with add_doctor.
		String action = (doctor == null) ? "add_doctor" : "update_doctor";        
		
		if(doctor != null) {
			// The email is rewritten only when it differs, ignoring case.
			if (!path.equalsIgnoreCase(doctor.getEmail()))
			    doctor.setEmail(path);
		} else {
			// The new doctor is named from the email and stays in the field, so the later report
			// intent carries it.
			doctor = new Doctor(true);
			doctor.setName(StringHelper.getInitialFromEmail(path));
			doctor.setEmail(path);
		}
				
		alarm.setAction(action);
		alarm.putExtra("doctor", doctor);
		this.startService(alarm);
	}

	private void generateReport(String senderName) {
		Mlog.d(tag, "send report to doctor");
		Intent alarm = new Intent(this, AlarmService.class);

		String action = "generate_pdf_report";		
		
		alarm.setAction(action);
		alarm.putExtra("doctor", doctor);
		// Both Calendars travel as serializable extras, together with the sender name and the
		// checkbox state.
		alarm.putExtra(REPORT_FROM, from);
		alarm.putExtra(REPORT_TO, to);
		alarm.putExtra(SENDER_NAME, senderName);
		alarm.putExtra(INCLUDE_MEASUREMENTS, addMeasurementsCheckBox.isChecked());
		this.startService(alarm);
	}

	/**
	 * Hides the progress dialog. On success it starts the event's intent for a result, so its
	 * return reaches onActivityResult and closes the screen. A failure to launch, or a failed
	 * event, shows a toast instead.
	 */
	@Subscribe
	public void onReportGenerated(ReportGeneratedEvent event) {
		Mlog.d(tag, "generate report");
		hideProgress();
		Intent intent = event.getIntent();
		if (event.isSuccess()){
			try {
				startActivityForResult(intent, SEND_EMAIL_REQUEST_CODE);
			}catch(Exception e) {
				Toast.makeText(this, R.string.error_generating_email, Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(this, R.string.toast_error_tryagain, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void showProgress(){
		// Indeterminate and not cancelable by the user.
		progressDialog = ProgressDialog.show(this, null,
				getString(R.string.message_pleasewait_send_report), true, false);
	}

	@Override
	protected boolean hideProgress(){
		// Returns true only when a showing dialog was dismissed; the field is cleared so it is not
		// dismissed twice.
		if (progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
			progressDialog = null;
			return true;
		}
		else{
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		/* send report request returned, close the activity */
		if (requestCode == SEND_EMAIL_REQUEST_CODE) {
			this.finish();
		}
		else if(requestCode == LAUNCH_ADD_DOCTOR) {
			if(resultCode == Activity.RESULT_OK) {
				UIHelper.hideKeyboard(SendReportActivity.this);

				// The list is reloaded so it includes the new doctor, and a new adapter is set
				// because the old adapter holds the old list.
				allDoctors = loadDoctorsList();
				//Create new adapter that holds the new doctor and set pointer to it
				DoctorsSpinnerAdapter adapter = new DoctorsSpinnerAdapter(this, this, allDoctors);
				doctorSpinner.setAdapter(adapter);

				doctor = (Doctor)intent.getSerializableExtra(SendReportActivity.DOCTOR);
				saveMail = false;

				//Set current spinner item as newly added one
				int position = allDoctors.indexOf(doctor);
				// The returned doctor is found by equals in the reloaded list.
				doctorSpinner.setSelection(position);
			} else {
				// A cancelled add moves back to the placeholder, so the add entry does not stay
				// selected.
				doctorSpinner.setSelection(0);
			}
			refreshViews();
		}	
	}

	/**
	 * Sorts the user's doctors, then pads the list; for example, 2 doctors give size 4, with real
	 * doctors at 1 and 2 and the add entry at 3.
	 */
	private List<Doctor> loadDoctorsList() {
		User currentUser = this.getApplicationContext().getDefaultUser();
		List<Doctor> doctors = DatabaseManager.getInstance().getAllUserDoctors(currentUser);
		Collections.sort(doctors, new Doctor.DoctorsComparator());
		// placeholder entries for "select recipient" at the top and "add doctor" at the bottom
		doctors.add(0, new Doctor());
		Doctor addDoctor = new Doctor();
		doctors.add(doctors.size(), addDoctor);		
		return doctors;
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int position,long arg3) {
		// Position 0 clears the doctor and email, the last position opens the editor, and any
		// other position loads that doctor and its email.
		if (position == 0) {// choose
			if(doctor != null){
				// Moving off a doctor to the placeholder stops refreshViews from writing back the
				// restored email.
				saveMail = false;
			}
			doctor = null;			
			// Clearing the field also sets mail to an empty string through the watcher.
			recipientEmailText.setText(null);
			refreshViews();
		} else if (position == allDoctors.size() - 1) { //add 
			// Cleared so that a later send goes through add_doctor, unless the editor's result
			// selects a doctor.
			doctor = null;
			addNewDoctor();

		}// other = choose doctor that set data
		else {
			Doctor selected = (Doctor)doctorSpinner.getAdapter().getItem(position);
			if(doctor == null || !doctor.equals(selected)){
				saveMail = false;
			}
			doctor = selected;
			// The watcher copies this email into mail, which refreshViews then writes back unless
			// saveMail is set.
			recipientEmailText.setText(doctor.getEmail());
			refreshViews();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	private void addNewDoctor() {
		AloomaWrapper aloomaWrapper = new AloomaWrapper();
		aloomaWrapper.trackEvent("add doctor", "send report screen");

		Intent intent = new Intent(this, EditDoctorActivity.class);
		intent.putExtra("sentFrom", "report");
		startActivityForResult(intent, LAUNCH_ADD_DOCTOR);
	}

	@Override
	public void onNameInput(String firstName, String lastName) {

		// Both names are required; if either is empty, nothing happens and the report is not sent.
		if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
			User user = this.getApplicationContext().getDefaultUser();
			user.setFirstName(firstName);
			user.setLastName(lastName);
			// A failure to save is only logged, and the report is still generated below.
			try {
				DatabaseManager.getInstance().updateUser(user);
				Intent alarm = new Intent(this, AlarmService.class);
				alarm.putExtra("handledUser", user);
				alarm.setAction("update_my_user");
				this.startService(alarm);

			} catch (Exception e) {
				Mlog.e("adduser", "onNameInput", e);
			}
			
			showProgress();
			
			// mail holds the field's current trimmed text, checked when send was pressed.
			updateDetails(mail);
			generateReport(user.getName());
		}
	}

	@Override
	public void onNameInputCancelled() {
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the keys that onCreate reads back on restore.
		outState.putSerializable("fromDate", from);
		outState.putSerializable("toDate", to);
		outState.putSerializable("mail", mail);
		outState.putSerializable("doctor", doctor);
		super.onSaveInstanceState(outState);
	}
}
