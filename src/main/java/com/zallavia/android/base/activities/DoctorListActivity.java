/*
 * The side-drawer screen that lists the default user's doctors, sorted by name. Tapping a doctor
 * opens DoctorDetailsActivity; the floating button opens EditDoctorActivity to add one. The list is
 * reloaded from the database on every start, so doctors added or edited elsewhere show up.
 */
package com.zallavia.android.base.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.zallavia.android.base.client.views.fab.FabButton;
import com.zallavia.android.base.dataobjects.Doctor;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.UserUpdatedEvent;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.util.Collections;
import java.util.List;

public class DoctorListActivity extends DefaultActivitySideDrawer {

	private ListView doctorsList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doctors_list_screen);
		setMaterialTransitions();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.doctors_title));

		initNavigationDrawer(toolbar, DefaultActivitySideDrawer.DrawerNavigationScreen.DOCTORS);

		doctorsList = (ListView) findViewById(R.id.doctors_list);
		doctorsList.setEmptyView(findViewById(R.id.doctors_list_empty));
		doctorsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(DoctorListActivity.this, DoctorDetailsActivity.class);
				intent.putExtra(DoctorDetailsActivity.EXIST_DOCTOR, (Doctor) parent.getItemAtPosition(position));
				startActivity(intent);
			}
		});

		FabButton fab = (FabButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(DoctorListActivity.this, EditDoctorActivity.class));
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		List<Doctor> doctors = DatabaseManager.getInstance().getAllUserDoctors(getApplicationContext().getDefaultUser());
		Collections.sort(doctors, new Doctor.DoctorsComparator());
		doctorsList.setAdapter(new DoctorsAdapter(this, doctors));
	}

	@Override
	@Subscribe
	public void onUserUpdated(UserUpdatedEvent event) {
		super.onUserUpdated(event);
	}

	static class DoctorsAdapter extends ArrayAdapter<Doctor> {

		DoctorsAdapter(Context context, List<Doctor> doctors) {
			super(context, R.layout.simple_doctor_line, doctors);
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			if (row == null) {
				row = LayoutInflater.from(getContext()).inflate(R.layout.simple_doctor_line, parent, false);
			}
			Doctor doctor = getItem(position);
			((TextView) row.findViewById(R.id.simple_doctor_spinner_text)).setText(doctor.getName());
			((ImageView) row.findViewById(R.id.simple_doctor_spinner_avatar))
					.setImageDrawable(UIHelper.getAvatarDrawable(doctor.getImageName(), getContext()));
			return row;
		}
	}
}
