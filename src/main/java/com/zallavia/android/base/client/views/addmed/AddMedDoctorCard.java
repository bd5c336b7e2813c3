/*
 * Lets the user pick at most one doctor for the medication group being edited, from the default
 * user's doctors as loaded by DatabaseManager and sorted with DoctorsComparator. initOnCreate
 * fills a single-choice ListView through DoctorsSpinnerAdapter and sizes it to fit every row. It
 * also wires a tap handler that toggles the selection, writes it to the group through
 * saveDataToGroup and reports the change to listener. refreshViews, which collapse also calls,
 * reloads and re-sorts the doctors, rereads the group's doctor and updates the summary.
 */
package com.zallavia.android.base.client.views.addmed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zallavia.android.base.client.adapters.DoctorsSpinnerAdapter;
import com.zallavia.android.base.dataobjects.Doctor;
import com.zallavia.android.base.dataobjects.Doctor.DoctorsComparator;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.pain.R;

import java.util.Collections;
import java.util.List;

public class AddMedDoctorCard extends ViewCard
{
    /**
     * Read once when the class is initialized, so every instance lists doctors for the user who
     * was default at that moment.
     */
    private static final User defaultUser = DatabaseManager.getInstance().getDefaultUser();
	private List<Doctor> allDoctors;
	/**
	 * Stays true until the first tap, so that first tap always selects, even when it hits the
	 * doctor the group already had; refreshDoctors does not reset it.
	 */
	boolean isFirstTime;
	Doctor selectedDoctor;
	DoctorsSpinnerAdapter adapter;
	private ListView listView;

	@Override
	protected void initOnCreate()
	{
		super.initOnCreate();

		// In the layout editor preview, stop before touching the database or the group.
		if (isInEditMode())
			return;

		((TextView) getTitleView().findViewById(R.id.card_title_text)).setText(R.string.doctor);
		getHintView().setText(R.string.addmed_doctor_hint);
		setSummaryText(getContext().getString(R.string.no_doctors_chosen));

		((LinearLayout) findViewById(R.id.cardview_doctors_btn_add)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                new AloomaWrapper().trackEvent("add doctor", "add med");
				listener.addNewDoctor();
			}
		});

		allDoctors = DatabaseManager.getInstance().getAllUserDoctors(defaultUser);
		// Sorted here and again in refreshDoctors after each reload.
		Collections.sort(allDoctors, new Doctor.DoctorsComparator());

		// May be null, meaning the group has no doctor yet.
		selectedDoctor = getGroup().getDoctor();
		isFirstTime = true;

		adapter = new DoctorsSpinnerAdapter(getContext(), allDoctors, R.layout.addmed_doctor_line, selectedDoctor);

		listView = (ListView) findViewById(R.id.cardview_doctors_list);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Must run after listView is assigned, since it resizes that view.
		setListViewHeight();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Doctor newItem = adapter.getItem(position);

				// first call or a different doctor
				if (selectedDoctor == null || !newItem.getId().equalsIgnoreCase(selectedDoctor.getId()) || isFirstTime)
				{
					selectedDoctor = newItem;
					AnalyticsHelper.sendGA("App usage", "Doctor", "sync to group");
				}
				else
					selectedDoctor = null;

				adapter.notifyDataSetChanged();
				adapter.setSelectedDoctor(selectedDoctor);

				// Writes the selection, possibly null, straight to the group, so the group never
				// lags behind the list.
				saveDataToGroup();

				listener.onDataChangedByUser(true, "9.doctor");
				isFirstTime = false;
			}
		});

		adapter.setSelectedDoctor(selectedDoctor);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void setLayoutResources()
	{
		setContentLayoutId(R.layout.cardview_doctor);
	}

	private void setListViewHeight()
	{
		float density = getResources().getDisplayMetrics().density;
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Assumes each row is 56dp tall and converts that to pixels, so all rows show at once. For
		// example, 3 doctors at density 2.0 give 3 × 56 × 2 = 336 px, and no doctors give a height
		// of 0.
		params.height = (int) (allDoctors.size() * 56 * density);
		listView.setLayoutParams(params);
	}

	/**
	 * Always passes, because the card also accepts having no doctor.
	 */
	@Override
	public boolean validate(boolean ignorePreviousValid)
	{
		// there is no validation here, no doctor is alright
		return true;
	}

	final void saveDataToGroup()
	{
		getGroup().setDoctor(selectedDoctor);
	}

	public AddMedDoctorCard(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AddMedDoctorCard(Context context)
	{
		super(context);
	}

	@Override
	public void refreshViews()
	{
		// Reloads the list before the summary is set, because the summary reads the selectedDoctor
		// that refreshDoctors rereads from the group.
		refreshDoctors();
		setSummaryText();
	}

	private void refreshDoctors()
	{
		// The reload is sorted the same way as in initOnCreate, so the order stays the same.
		allDoctors = DatabaseManager.getInstance().getAllUserDoctors(defaultUser);
		// Doctors added since the last load show up here, in the same order as the first load.
		Collections.sort(allDoctors, new Doctor.DoctorsComparator());
		adapter.clear();
		adapter.addAll(allDoctors);
		selectedDoctor = getGroup().getDoctor();
		adapter.setSelectedDoctor(selectedDoctor);
		adapter.notifyDataSetChanged();
		// Recomputed because the number of doctors may have changed since the last sizing.
		setListViewHeight();
	}

	private void setSummaryText()
	{
		// Passes null when no doctor is chosen, otherwise the doctor's name.
		if (selectedDoctor == null)
			setSummaryText(null);
		else
			setSummaryText(selectedDoctor.getName());

	}

	@Override
	public void expand()
	{
        // Logs the open in two analytics services before the card expands.
        new AloomaWrapper().trackEventAndDescription("addmed user action", "open doctors");
        listener.addMixpanelProperty("_Open Doctor", "true");

		super.expand();
	}

	@Override
	public void collapse()
	{
		// Brings the list and the summary up to date with the database and the group before the
		// card closes.
		refreshViews();
		super.collapse();
	}

	@Override
	public String getValidationFailedMessage()
	{
		return null;
	}
}
