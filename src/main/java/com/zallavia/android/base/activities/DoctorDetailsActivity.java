/*
 * Shows one doctor: avatar, name and speciality on top, and three pages below it: the contact
 * details with call, email, map and "send report" (DoctorInfoFragment), the medications linked to
 * the doctor (DoctorMedlistFragment) and the doctor's appointments (AppointmentsListFragment in
 * doctor mode). The fragments read the doctor through DoctorCallback. The edit menu opens
 * EditDoctorActivity; a saved edit replaces the doctor here and is passed back to the caller.
 */
package com.zallavia.android.base.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallavia.android.base.client.fragments.AppointmentsListFragment;
import com.zallavia.android.base.client.fragments.DoctorInfoFragment;
import com.zallavia.android.base.client.fragments.DoctorMedlistFragment;
import com.zallavia.android.base.dataobjects.Doctor;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

public class DoctorDetailsActivity extends DefaultFragmentActivityActionBar implements DoctorInfoFragment.DoctorCallback {

	public static final String EXIST_DOCTOR = "existDoctor";
	private static final int EDIT_DOCTOR = 1;

	Doctor doctor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doctor_details_screen);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_action_back_white);

		if (savedInstanceState != null) {
			doctor = (Doctor) savedInstanceState.getSerializable(EXIST_DOCTOR);
		} else {
			doctor = (Doctor) getIntent().getSerializableExtra(EXIST_DOCTOR);
		}
		refreshHeader();

		final String[] titles = new String[]{getString(R.string.doctor_details_tab_info),
				getString(R.string.doctor_details_tab_medications), getString(R.string.appointments_title)};
		ViewPager pager = (ViewPager) findViewById(R.id.doctor_details_pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0:
					return DoctorInfoFragment.newInstance();
				case 1:
					return DoctorMedlistFragment.newInstance();
				default:
					return AppointmentsListFragment.newInstance(AppointmentsListFragment.DOCTOR_ACTIVITY, doctor.getId());
				}
			}

			@Override
			public int getCount() {
				return titles.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return titles[position];
			}
		});
	}

	private void refreshHeader() {
		getSupportActionBar().setTitle(doctor.getName());
		((ImageView) findViewById(R.id.doctor_details_avatar))
				.setImageDrawable(UIHelper.getAvatarDrawable(doctor.getImageName(), this));
		((TextView) findViewById(R.id.doctor_details_name)).setText(doctor.getName());
		TextView speciality = (TextView) findViewById(R.id.doctor_details_speciality);
		speciality.setText(doctor.getSpeciality());
		speciality.setVisibility(TextUtils.isEmpty(doctor.getSpeciality()) ? View.GONE : View.VISIBLE);
	}

	@Override
	public Doctor getDoctor() {
		return doctor;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.doctor_details_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.edit:
			Intent intent = new Intent(this, EditDoctorActivity.class);
			intent.putExtra(EXIST_DOCTOR, doctor);
			startActivityForResult(intent, EDIT_DOCTOR);
			break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == EDIT_DOCTOR && resultCode == RESULT_OK) {
			// the fragments read the new doctor through getDoctor when they resume
			doctor = (Doctor) data.getSerializableExtra("doctor");
			refreshHeader();
			Intent result = new Intent();
			result.putExtra("doctor", doctor);
			setResult(RESULT_OK, result);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(EXIST_DOCTOR, doctor);
		super.onSaveInstanceState(outState);
	}
}
