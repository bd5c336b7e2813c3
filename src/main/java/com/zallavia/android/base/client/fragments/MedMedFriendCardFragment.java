/*
 * Card fragment whose body starts collapsed and expands or collapses when its header is tapped.
 * The hosting activity must implement OnMedBaseFragmentActivityListener. onAttach stores it, the
 * card reads its ScheduleGroup from it, and header taps, button presses and animation ends are
 * reported to it with the card's tag and a code of 0, 4 or 1.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.pain.R;

public class MedMedFriendCardFragment extends MedBaseCardFragment implements
		MedBaseCardFragment.OnMedBaseFragmentInteractionListener {

	public static final String FRAGMENT_TAG = "MedMedFriendCardFragment";
	
	OnMedBaseFragmentActivityListener mListener;
	
	public static MedMedFriendCardFragment newInstance() {
		return new MedMedFriendCardFragment();
	}

	public MedMedFriendCardFragment() {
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
		
		final View view = inflater.inflate(R.layout.fragment_med_med_friend_card, container, false);
		setLayoutsView(this, view, R.id.header_layout, R.id.body_layout, R.id.textViewHeader, R.id.layoutSubHeader);				
		
		
		View contentLayout = view.findViewById(R.id.body_layout);
		// The body begins hidden; switchCollapseExpandViewMode toggles it after each header tap.
		contentLayout.setVisibility(View.GONE);
		
		// header layout
		View headerLayout = view.findViewById(R.id.header_layout);
		headerLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clicked) {				
				// The listener hears the tap before the card toggles.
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
		// Attach fails with a ClassCastException when the activity lacks the interface.
		try {
			mListener = (OnMedBaseFragmentActivityListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// After this, only onButtonPressed checks mListener for null before using it.
		mListener = null;
	}

	@Override
	public void onAnimationEndListener() {		
		mListener.OnMedBaseListener(getFragmentTag(), 1);
	}
}
