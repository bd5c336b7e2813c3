/*
 * Lists every stored ApiAppointment from DatabaseManager and highlights the one whose server id
 * matches the selectedAppointmentId extra. AppointmentAdapter formats each row's date with a
 * day-month pattern and its time with generateTimeFormat, which follows the saved AM/PM
 * preference. Leaving by the up arrow or the back button brings MainActivity to the front when the
 * returnToMain extra is true.
 */
package com.zallavia.android.base.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zallavia.android.base.dataobjects.ApiAppointment;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.pain.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ApiAppointmentsActivity extends FragmentActivity implements AdapterView.OnItemClickListener {

	private AppointmentAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appointments);		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Without the extra the id is -1, so no row is highlighted unless an appointment has
		// server id -1.
		Integer selectedId = getIntent().getIntExtra("selectedAppointmentId", -1);
		
		List<ApiAppointment> results = DatabaseManager.getInstance().getAllApiAppointments();
		
		ListView appointmentList = (ListView)findViewById(R.id.appointments_list);
		adapter = new AppointmentAdapter(this, R.layout.api_appointment_list_line, results, selectedId);
		appointmentList.setAdapter(adapter);
		appointmentList.setOnItemClickListener(this);
		
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}
	
	/**
	 * Picks the time pattern from the AM/PM preference: 14:05 prints as "14:05" in 24-hour mode
	 * and "02:05 PM" in 12-hour mode. A new formatter is returned on each call.
	 */
	public static DateFormat generateTimeFormat(Context context)
	{
		boolean isAMPM = Config.loadAMPMPref(context);

		if (!isAMPM) {
			return new SimpleDateFormat("HH:mm", Locale.getDefault());
		} else {
			return new SimpleDateFormat("hh:mm a", Locale.getDefault());
		}		
			
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		boolean result;
		final int itemId = item.getItemId();

		switch (itemId) {
		case android.R.id.home:
			// app icon in action bar clicked; close this screen
			finish();
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity and removes the activities
            // above it, rather than stacking a new copy.
            if(isReturnToMain())
			    startMainActivity();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		
		return result;
	}
	
	@Override
	public void onBackPressed() {
        // MainActivity is started before the default back handling finishes this screen.
        if(isReturnToMain())
		    startMainActivity();
		super.onBackPressed();
	}

    private void startMainActivity(){
        Intent intent = new Intent(this,MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private boolean isReturnToMain(){
        return getIntent().getBooleanExtra("returnToMain", false);
    }

	public class AppointmentAdapter extends ArrayAdapter<ApiAppointment> {
		
		private DateFormat dateFormat;
		private DateFormat timeFormat;
		/**
		 * Compared with each row's server id in getView to choose the highlighted background.
		 */
		private int selectedAppointmentId;
		
		@Override
		public long getItemId(int position) {
			// Row ids are server ids, the same values compared with selectedAppointmentId.
			return getItem(position).getServerId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result;
			
			ApiAppointment appointment = getItem(position);
			
			// Recycled rows keep their earlier text, visibility and background, so each of them is
			// reset below for every position.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				result = inflater.inflate(R.layout.api_appointment_list_line, null);
			} else {
				result = convertView;
			}
			
			TextView titleTV = (TextView)result.findViewById(R.id.appointments_list_line_title);
			TextView timeTV = (TextView)result.findViewById(R.id.appointments_list_line_time);
			TextView notesTV = (TextView)result.findViewById(R.id.appointments_list_line_notes);
			
			String title = dateFormat.format(appointment.getDate()) + ": " + appointment.getTitle();
			titleTV.setText(title);
			timeTV.setText(timeFormat.format(appointment.getDate()));
			notesTV.setText(appointment.getNotes());
			// The notes line is hidden when empty so it takes no space.
			if (!TextUtils.isEmpty(appointment.getNotes())) { 
				notesTV.setVisibility(View.VISIBLE);
			} else {
				notesTV.setVisibility(View.GONE);
			}
			
			if (appointment.getServerId() == selectedAppointmentId) {
				result.findViewById(R.id.appointments_list_line_container).setBackgroundResource(R.drawable.form_background_selected);
			} else {
				result.findViewById(R.id.appointments_list_line_container).setBackgroundResource(R.drawable.form_background);
			}
			
			return result;
		}
		
		@SuppressLint("SimpleDateFormat")
		public AppointmentAdapter(Context context, int resource, List objects, int selectedAppointmentId) {
			super(context, resource,  objects);
			this.selectedAppointmentId = selectedAppointmentId;
			// "d-MMMM" gives a day number and the full month name, so a row title reads like
			// "5-March: Checkup" in an English locale.
			dateFormat = new SimpleDateFormat("d-MMMM");
			timeFormat = ApiAppointmentsActivity.generateTimeFormat(context);

		}

	}
}
