/*
 * Card that displays the name of the group's doctor, or a placeholder string when the group has no
 * doctor. The same text fills both the collapsed summary and the body, so the name is visible in
 * either state. The group comes from the host activity through OnMedBaseFragmentActivityListener,
 * which the host must implement. A header tap reports operation 0, and the end of each toggle
 * animation reports operation 1.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.pain.R;

/**
 * Collapsible card that shows the doctor of the group; it starts collapsed and toggles from its
 * header.
 */
public class MedDoctorCardFragment extends MedBaseCardFragment implements
		MedBaseCardFragment.OnMedBaseFragmentInteractionListener {

	public static final String FRAGMENT_TAG = "MedDoctorCardFragment";

	/**
	 * Set in onAttach and cleared in onDetach; getGroup goes through it, so the card can read its
	 * group only while it is attached.
	 */
	OnMedBaseFragmentActivityListener mListener;

	public static MedDoctorCardFragment newInstance() {
		return new MedDoctorCardFragment();
	}

	public MedDoctorCardFragment() {
	}

	@Override
	public String getFragmentTag() {
		return FRAGMENT_TAG;
	}

	@Override
	protected ScheduleGroup getGroup() {
		return mListener.getGroup();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_med_doctor_card, container, false);
		setLayoutsView(this, view, R.id.header_layout, R.id.body_layout, R.id.textViewHeader, R.id.layoutSubHeader);
		// Hidden at creation so the card starts collapsed; isCollapsed in the base class then
		// reports true until the header is tapped.
		view.findViewById(R.id.body_layout).setVisibility(View.GONE);

		String doctorName = getGroup().getDoctor() != null ? getGroup().getDoctor().getName() : getString(R.string.med_card_no_doctor);
		((TextView) view.findViewById(R.id.layoutSubHeader)).setText(doctorName);
		((TextView) view.findViewById(R.id.med_card_doctor_name)).setText(doctorName);

		view.findViewById(R.id.header_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnMedBaseListener(getFragmentTag(), 0);
				switchCollapseExpandViewMode(view);
			}
		});
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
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
	public void onAnimationEndListener() {
		mListener.OnMedBaseListener(getFragmentTag(), 1);
	}
}
