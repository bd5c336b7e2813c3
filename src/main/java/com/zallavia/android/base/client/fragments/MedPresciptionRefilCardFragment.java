/*
 * Prescription-refill card with a header that toggles a body which starts hidden. It needs its
 * activity to implement OnMedBaseFragmentActivityListener, which supplies the ScheduleGroup and
 * receives the card's tag with code 0 on a header tap, 4 on a button press and 1 when the toggle
 * animation ends.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.pain.R;

public class MedPresciptionRefilCardFragment extends MedBaseCardFragment implements
		MedBaseCardFragment.OnMedBaseFragmentInteractionListener {

	public static final String FRAGMENT_TAG = "MedPresciptionRefilCardFragment";
	
	OnMedBaseFragmentActivityListener mListener;

	public static MedPresciptionRefilCardFragment newInstance() {
		return new MedPresciptionRefilCardFragment();
	}

	public MedPresciptionRefilCardFragment() {
	}

	@Override
	public String getFragmentTag() {
		return FRAGMENT_TAG;
	}

	protected ScheduleGroup getGroup(){
		return mListener.getGroup();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fragment_med_presciption_refil_card, container, false);

		setLayoutsView(this, view, R.id.header_layout, R.id.body_layout, R.id.textViewHeader, R.id.layoutSubHeader);				

		View contentLayout = view.findViewById(R.id.body_layout);
		// The body is hidden until the first header tap expands it.
		contentLayout.setVisibility(View.GONE);

		// header layout
		View headerLayout = view.findViewById(R.id.header_layout);
		headerLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The activity is told of the tap first, then the card switches between collapsed
				// and expanded.
				mListener.OnMedBaseListener(getFragmentTag(), 0);
				switchCollapseExpandViewMode(view);
			}
		});
		
		return view;		
	}

	public void onButtonPressed() {
		if (mListener != null) {
			mListener.OnMedBaseListener(getFragmentTag(), 4);
		}
	}

	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The cast throws ClassCastException with a clearer message when the activity does not
			// implement the listener.
			mListener = (OnMedBaseFragmentActivityListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Released on detach; onButtonPressed is the only caller that guards against null.
		mListener = null;
	}

	@Override
	public void onAnimationEndListener() {
		mListener.OnMedBaseListener(getFragmentTag(), 1);
	}



}
