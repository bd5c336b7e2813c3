/*
 * The side-drawer status-report screen: the default user's doses of the chosen period (7, 14 or
 * 30 days back) and medication (or all of them), listed day by day by ReportItemsListFragment,
 * with the adherence the fragment posts as a ReportAdherenceChangeEvent. The send button opens
 * SendReportActivity, which sends the report as a PDF by email; the export button sends the listed
 * doses as a CSV file.
 */
package com.zallavia.android.base.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.zallavia.android.base.client.adapters.SimpleSpinnerTextAdapterReportScreen;
import com.zallavia.android.base.client.fragments.ReportItemsListFragment;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.UserUpdatedEvent;
import com.zallavia.android.base.helpers.ExcelHelper;
import com.zallavia.android.pain.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReportScreen extends DefaultActivitySideDrawer implements AdapterView.OnItemSelectedListener {

	private static final String LIST_FRAGMENT_TAG = "report_items";

	private Spinner periodSpinner;
	private Spinner medicineSpinner;
	private TextView adherenceText;
	private int[] periodDays;
	/**
	 * Parallel to the medicine spinner: null at 0 ("all medications"), then one medicine per name.
	 */
	private List<Medicine> medicines;
	private ReportItemsListFragment listFragment;

	/**
	 * Posted by ReportItemsListFragment after each load: the adherence in percent, or -1 when there
	 * was no dose to count.
	 */
	public static class ReportAdherenceChangeEvent {
		public int percent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_screen);
		setMaterialTransitions();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.report_title));

		initNavigationDrawer(toolbar, DefaultActivitySideDrawer.DrawerNavigationScreen.REPORT);

		adherenceText = (TextView) findViewById(R.id.report_adherence);

		periodDays = getResources().getIntArray(R.array.report_period_days);
		periodSpinner = (Spinner) findViewById(R.id.report_period_spinner);
		periodSpinner.setAdapter(new SimpleSpinnerTextAdapterReportScreen(this,
				Arrays.asList(getResources().getStringArray(R.array.report_period_names))));
		periodSpinner.setOnItemSelectedListener(this);

		User user = getApplicationContext().getDefaultUser();
		medicines = new ArrayList<Medicine>();
		medicines.add(null);
		List<String> names = new ArrayList<String>();
		names.add(getString(R.string.report_all_medications));
		// the fragment filters by name, so a medicine used by two groups is offered once
		for (Medicine medicine : DatabaseManager.getInstance().getAllMedicinesNames(user)) {
			if (!names.contains(medicine.getName())) {
				names.add(medicine.getName());
				medicines.add(medicine);
			}
		}
		medicineSpinner = (Spinner) findViewById(R.id.report_medicine_spinner);
		medicineSpinner.setAdapter(new SimpleSpinnerTextAdapterReportScreen(this, names));
		medicineSpinner.setOnItemSelectedListener(this);

		findViewById(R.id.report_send_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ReportScreen.this, SendReportActivity.class);
				intent.putExtra(SendReportActivity.SENT_FROM, SendReportActivity.REPORT);
				startActivity(intent);
			}
		});

		findViewById(R.id.report_export_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exportReport();
			}
		});

		if (savedInstanceState == null) {
			listFragment = new ReportItemsListFragment();
			getFragmentManager().beginTransaction().add(R.id.report_list_container, listFragment, LIST_FRAGMENT_TAG).commit();
		} else {
			listFragment = (ReportItemsListFragment) getFragmentManager().findFragmentByTag(LIST_FRAGMENT_TAG);
		}
	}

	final void reloadReport() {
		listFragment.reloadData(getApplicationContext().getDefaultUser(),
				periodDays[periodSpinner.getSelectedItemPosition()],
				medicines.get(medicineSpinner.getSelectedItemPosition()));
	}

	/** The listed doses as a CSV file (ExcelHelper), sent as an email attachment. */
	final void exportReport() {
		int days = periodDays[periodSpinner.getSelectedItemPosition()];
		Calendar from = Calendar.getInstance();
		from.add(Calendar.DATE, -days);
		DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
		File file = new ExcelHelper(this).createExcelReport(listFragment.getLoadedReportItems(), getApplicationContext().getDefaultUser(),
				format.format(from.getTime()) + "-" + format.format(new Date()), days);
		if (file == null) {
			Toast.makeText(this, R.string.toast_error_tryagain, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("text/csv");
		email.putExtra(Intent.EXTRA_SUBJECT, file.getName());
		email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		startActivity(Intent.createChooser(email, getString(R.string.report_export_button)));
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		reloadReport();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Subscribe
	public void onAdherenceChanged(ReportAdherenceChangeEvent event) {
		if (event.percent < 0) {
			adherenceText.setText(R.string.report_adherence_none);
		} else {
			adherenceText.setText(getString(R.string.report_adherence, event.percent));
		}
	}

	@Override
	@Subscribe
	public void onUserUpdated(UserUpdatedEvent event) {
		super.onUserUpdated(event);
	}
}
