/*
 * Reminder card with a collapsible body holding a how-often spinner; each choice swaps in a
 * matching sub-card. Position 0 builds an EveryDayReminderSubCard and position 1 an
 * AsNeededSubCard, each inflated into subCardContainer. The card is the callback target for the
 * date, end-date, hours, reminder-type and reminder-option dialogs, and it forwards each result to
 * the current sub-card. A sub-card must therefore exist, through a spinner selection, before those
 * dialogs report back. The activity supplies the ScheduleGroup and receives header, button and
 * animation events through OnMedBaseFragmentActivityListener.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.Spinner;

import com.zallavia.android.base.client.adapters.HoursLineHolder;
import com.zallavia.android.base.client.adapters.ReminderSubCardsSpinnerAdapter;
import com.zallavia.android.base.client.views.addmed.AsNeededSubCard;
import com.zallavia.android.base.client.views.addmed.BaseReminderSubCard;
import com.zallavia.android.base.client.views.addmed.EveryDayReminderSubCard;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.List;

public class MedReminderCardFragment extends MedBaseCardFragment implements
		DatePickerDialog.OnDateSetListener,
		GroupEndDateDialog.GroupEndDateDialogCAllback, HoursPickerDialog.HoursPickerCallback,
		MedBaseCardFragment.OnMedBaseFragmentInteractionListener, MedReminderDialogFragment.DialogListener,
		ReminderTypeDialog.ReminderTypeDialogCallback  {

	private static final String TAG = "MedReminderCardFragment";

	public static final String FRAGMENT_TAG = "MedReminderCardFragment";
	
	ViewGroup subCardContainer;
	private Spinner spinnerHowOften;

	public static MedReminderCardFragment newInstance() {
		return new MedReminderCardFragment();
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public MedReminderCardFragment() {
	}

	private ReminderSubCardsSpinnerAdapter subCardsSpinnerAdapter;

	/**
	 * The current sub-card, replaced on each spinner selection; every dialog callback below is
	 * routed to it.
	 */
	BaseReminderSubCard subCard;

	private View headerLayout;

	private View bodyLayout;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_med_reminder_card, container, false);
		setLayoutsView(this, v, R.id.header_layout, R.id.body_layout, R.id.textViewHeader, R.id.layoutSubHeader);				

		
		 // The body stays hidden until the header is tapped; switchCollapseExpandViewMode then
		 // toggles it.
		 bodyLayout = v.findViewById(R.id.body_layout);
		// set the body layout to not visible at first
		bodyLayout.setVisibility(View.GONE);
		// set layout on click listener
		 headerLayout = v.findViewById(R.id.header_layout);
		headerLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Mlog.d(TAG, "on collapse expand button click");
				mListener.OnMedBaseListener(getFragmentTag(), 0);
				switchCollapseExpandViewMode(v);
			}
		});

		subCardContainer = (ViewGroup) v.findViewById(R.id.subCardContainer);

		spinnerHowOften = (Spinner) v.findViewById(R.id.spinnerReminderHowOften);
		// The spinner entries come from a string array resource, and their order must match the
		// switch in onItemSelected: 0 for every day, 1 for as needed.
		String[] subCardsArray = getResources().getStringArray(R.array.reminder_subcards_array);
		List<String> subCardsList = new ArrayList<String>();

		for (int i = 0; i < subCardsArray.length; i++) {
			subCardsList.add(subCardsArray[i]);
		}

		subCardsSpinnerAdapter = new ReminderSubCardsSpinnerAdapter(getActivity(), subCardsList);
		spinnerHowOften.setAdapter(subCardsSpinnerAdapter);
		spinnerHowOften.setSelection(0);
		
		spinnerHowOften.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Removes the previous sub-card's view so only the newly chosen one is shown.
                subCardContainer.removeAllViews(); // issue with android spinner
                switch (position) {
                    case 0:
                        subCard = new EveryDayReminderSubCard(MedReminderCardFragment.this);
                        break;
                    case 1:
                        subCard = new AsNeededSubCard(MedReminderCardFragment.this);
                        break;
                }
                // The sub-card was given this fragment in its constructor and builds its own view
                // with the inflater captured from onCreateView.
                View subCardView = subCard.inflate(inflater);
                subCardContainer.addView(subCardView);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
		
		return v;
	}

	public void onButtonPressed() {
		if (mListener != null) {
			mListener.OnMedBaseListener(getFragmentTag(), 4);
		}
	}

	OnMedBaseFragmentActivityListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Attach fails with a ClassCastException when the activity lacks the interface.
			mListener = (OnMedBaseFragmentActivityListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnMedBaseFragmentActivityListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	
	@Override
	public String getFragmentTag() {
		return FRAGMENT_TAG;
	}
	
	/**
	 * Reads the group from the activity, so it works only while the fragment is attached.
	 */
	public ScheduleGroup getGroup(){
		return mListener.getGroup();
	}

	@Override
	public void onReminderOptionClick(int which) {
		// Forwards the index picked in MedReminderDialogFragment's option list to the current
		// sub-card.
		subCard.onReminderOptionsSet(which);
	}

	
	
	@Override
	public void onAnimationEndListener() {
		mListener.OnMedBaseListener(getFragmentTag(), 1);
	}

	@Override
	public void onReminderTypeSelected(EveryDayReminderSubCard.ReminderTypeObject typeObject) {
		subCard.onReminderTypeSelected(typeObject);		
	}

	@Override
	public boolean onHourSet(HoursLineHolder hourLine) {
		subCard.onHourSet(hourLine);
		// The hour line goes to the current sub-card; the fragment itself keeps no hour state.
		return false;
	}

	@Override
	public boolean onHourSetCancel() {
		return false;
	}

	@Override
	public void onDateSet(DatePicker picker, int year, int month, int day) {
		// The month is passed on as DatePickerDialog delivers it, zero-based.
		subCard.onDateSet(picker, year, month, day);		
	}

	@Override
	public void onGroupEndDateSet(String selectedDate) {
		// The end date arrives as a string and is handed to the sub-card unchanged.
		subCard.onGroupEndDateSet(selectedDate);		
	}

}
