/*
 * Shows one stored appointment read-only and lets the user open its doctor, view its location on a
 * map, send a status report, edit it or delete it. onCreate reloads the appointment from the
 * database by id, and setViewsData fills the toolbar title and the doctor, date, reminder,
 * location and notes rows from it. Each return from the doctor or edit screen reloads and redraws
 * through onActivityResult. Delete goes from the menu to a confirmation dialog, then to a server
 * request with a progress indicator. The result arrives in onAppointmentUpdated, which either
 * shows a retry message or finishes with RESULT_OK.
 */
package com.zallavia.android.base.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.zallavia.android.base.client.fragments.ConfirmationDeleteDialogFragment;
import com.zallavia.android.base.client.views.TextViewLayout;
import com.zallavia.android.base.dataobjects.Appointment;
import com.zallavia.android.base.dataobjects.Doctor;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.AppointmentUpdatedEvent;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.base.managerobjects.AppointmentsManager;
import com.zallavia.android.pain.R;

import java.util.Locale;

public class AppointmentDetailsActivity extends DefaultFragmentActivityActionBar implements ConfirmationDeleteDialogFragment.ConfirmDeleteDialogListener {

	/**
	 * The appointment on screen. Each reload replaces it, and the click listeners read it when
	 * clicked, so they always use the latest loaded copy.
	 */
	Appointment appointment;

	private static final String TAG = "AppointmentDetailsInfoActivity";

	private LinearLayout doctorLayout;
	private TextView doctor;
	private ImageView doctorImage;
	TextViewLayout locationLayout;
	private TextViewLayout dateLayout;
	private TextViewLayout notesLayout;
	private TextViewLayout reminderLayout;
	private Button sendReportButton;

	public static final int DATE_WITH_DAY_NAME = 0;
	public static final int DATE_WITHOUT_DAY_NAME = 1;
	public static final int DATE_WITH_YEAR = 2;
	private TextView toolbarHeader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appointment_details);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_action_back_white);

		// The launching intent must carry a Serializable Appointment under "appointment". Without
		// it, getId() on the next line throws.
		appointment = (Appointment) this.getIntent().getSerializableExtra("appointment");
		// reload the appointment so the stored version is shown
		appointment = DatabaseManager.getInstance().getAppointmentById(appointment.getId());
		dateLayout = (TextViewLayout) findViewById(R.id.linearLayoutDateTime);
		reminderLayout = (TextViewLayout) findViewById(R.id.linearLayoutReminder);
		locationLayout = (TextViewLayout) findViewById(R.id.linearLayoutLocation);
		notesLayout = (TextViewLayout) findViewById(R.id.linearLayoutNotes);
		doctor = (TextView) findViewById(R.id.textViewDoctor);
		doctorLayout = (LinearLayout) findViewById(R.id.linearLayoutDoctor);
		doctorImage = (ImageView) findViewById(R.id.imageViewDoctor);
		setViewsData();
		

		doctorLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row is hidden when there is no doctor, but this check still keeps a null
				// doctor from being passed on.
				if (appointment.getDoctor() != null) {
					Intent intent = new Intent(getApplicationContext(), DoctorDetailsActivity.class);
					intent.putExtra("existDoctor", appointment.getDoctor());
					startActivityForResult(intent, 1);
				}
			}
		});

		locationLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String location = locationLayout.getText().toString();
				// The map opens only when the stored location is non-empty. The rows filled with
				// the no_location text is hidden in that case.
				if (!TextUtils.isEmpty(appointment.getLocation())) {
					OpenLocationOnMap(location);
				}
			}
		});

		sendReportButton = (Button) findViewById(R.id.buttonSendStatusReport);
		sendReportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AloomaWrapper().trackEvent("open send report screen", "appointment screen");
				AnalyticsHelper.sendGA("App usage", "Status report", "open report (from appointment)");
				// The doctor may be null here; it is passed to SendReportActivity either way.
				Doctor doctor = appointment.getDoctor();
				Intent intent = new Intent(getApplicationContext(), SendReportActivity.class);
				intent.putExtra("doctor", doctor);
				intent.putExtra("sentFrom", "appointment");
				startActivity(intent);
			}
		});
	}

	private void setViewsData() {
		// clear the title first, then show the appointment title if there is one
		getSupportActionBar().setTitle(""); 
		if (!TextUtils.isEmpty(appointment.getTitle())) {
			getSupportActionBar().setTitle(appointment.getTitle());
		} 
		
		// With no doctor, placeholder text and the default icon are still set before the row is
		// hidden, so the views never keep stale data from an earlier load.
		if (appointment.getDoctor() != null) {
			doctor.setText(appointment.getDoctor().getName().toString());
			doctorImage.setImageDrawable(UIHelper.getAvatarDrawable(appointment.getDoctor().getImageName(), this));
			doctorLayout.setVisibility(View.VISIBLE);
		} else {
			doctor.setText(this.getString(R.string.appointment_spinner_none));
			doctorImage.setImageResource(R.drawable.ic_doctor);
			doctorLayout.setVisibility(View.GONE);
		}

		
		dateLayout.setText(appointment.getDateFormat(this));
		
		// With no reminder, the row gets the first entry of reminder_options_array and is then
		// hidden. Location and notes below follow the same pattern with their placeholder strings.
		if(appointment.getReminder()!=null) {
			reminderLayout.setText(appointment.formatReminderToString(this));
			reminderLayout.setVisibility(View.VISIBLE);
		}
		else {
			String[] reminderOptions = getResources().getStringArray(R.array.reminder_options_array);
			reminderLayout.setText(reminderOptions[0]);
			reminderLayout.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(appointment.getLocation())) {
			locationLayout.setText(appointment.getLocation());
			locationLayout.setVisibility(View.VISIBLE);
		} else {
			locationLayout.setText(getString(R.string.no_location));
			locationLayout.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(appointment.getNotes())) {
			notesLayout.setText(appointment.getNotes());
			notesLayout.setVisibility(View.VISIBLE);
		} else {
			notesLayout.setText(this.getString(R.string.no_notes));
			notesLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.appointments_details_info_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every branch returns true, so menu items this switch does not handle are consumed as
		// well.
		switch (item.getItemId()) {

		case android.R.id.home:
		    super.onBackPressed();
			break;
		case R.id.delete:
			AnalyticsHelper.sendGA("App usage", "Appointment", "delete");
			onDeleteClicked();
			break;
		case R.id.edit:
			Intent intent = new Intent(this, EditAppointmentActivity.class);
			intent.putExtra("appointment", appointment);
			// Request code 1 is shared with the doctor screen. onActivityResult does not tell them
			// apart.
			startActivityForResult(intent, 1);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The request and result codes are ignored. Any return, including a cancelled edit,
		// reloads the appointment by id and redraws every row.
		appointment = DatabaseManager.getInstance().getAppointmentById(appointment.getId());
		setViewsData();
		
		
	}

	private void onDeleteClicked() {
		// The dialog calls back onConfirmDeleteClicked or onConfirmCancelClicked, through the
		// listener interface this activity implements.
		ConfirmationDeleteDialogFragment alertDialog = ConfirmationDeleteDialogFragment.newInstance(null,
				this.getString(R.string.msg_delete_appointment_sure));
		alertDialog.show(getFragmentManager(), "confirm_delete");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("restoreProgress", hideProgress());
		outState.putSerializable("appointment", appointment);
		super.onSaveInstanceState(outState);
		
	}

	// Called through the event bus when the appointment update has finished
	@Subscribe
	public void onAppointmentUpdated(AppointmentUpdatedEvent e) {
		Mlog.v("alarmservice.", "got AppointmentUpdatedEvent");
		hideProgress();
		// On success, the appointment held at that moment goes back to the caller in the result
		// intent under "appointment", and the screen closes.
		if (!e.successs) {
			Toast.makeText(this, R.string.message_pleasetryagain, Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent();
			intent.putExtra("appointment", appointment);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	final void OpenLocationOnMap(String location) {
		// Splits the address on single spaces and joins the parts with "+" onto the maps query
		// string. For example, "12 Main St" builds the query 12+Main+St.
		String[] parts = location.split(" ");
		String geoUri = "http://maps.google.com/maps?q=";
		for (int i = 0; i < parts.length; i++) {
			if (i == parts.length - 1) {
				geoUri += Uri.encode(parts[i]);
			} else {
				geoUri += Uri.encode(parts[i]) + "+";
			}
		}
		// Formatting with "%s" returns the string unchanged.
		geoUri = String.format(Locale.getDefault(), "%s", geoUri);
		Intent mapCall = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
		startActivity(mapCall);

	}

	@Override
	public void onConfirmDeleteClicked() {
		// The request is sent first, then progress is shown. onAppointmentUpdated hides the
		// progress again when the result arrives.
		AppointmentsManager.sendDeleteRequestToServer(this, appointment);
		showProgress();
	}

	@Override
	public void onConfirmCancelClicked() {
	}

}
