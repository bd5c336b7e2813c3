package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.pain.R;

/**
 * Card fragment shown when adding a medicine is done. Activities that contain this fragment
 * must implement the {@link MedBaseCardFragment.OnMedBaseFragmentActivityListener}
 * interface to handle interaction events. Use the
 * {@link MedSuccessCardFragment#newInstance} factory method to create an
 * instance of this fragment.
 */

public class MedSuccessCardFragment extends MedBaseCardFragment implements
		MedBaseCardFragment.OnMedBaseFragmentInteractionListener {

	OnMedBaseFragmentActivityListener mListener;
	
	/**
	 * Use this factory method to create a new instance of this fragment.
	 * 
	 * @return A new instance of fragment MedSuccessCardFragment.
	 */
	public static MedSuccessCardFragment newInstance() {
		return new MedSuccessCardFragment();
	}
	
	public static final String FRAGMENT_TAG = "MedSuccessCardFragment";

	/* (non-Javadoc)
	 * @see com.zallavia.android.base.client.fragments.MedBaseCardFragment#getFragmentTag()
	 */
	@Override
	public String getFragmentTag() {
		return MedSuccessCardFragment.FRAGMENT_TAG;
	}
	
	/* (non-Javadoc)
	 * @see com.zallavia.android.base.client.fragments.MedBaseCardFragment#getGroup()
	 */
	@Override
	protected ScheduleGroup getGroup() {
		return mListener.getGroup();
	}
	
	/* (non-Javadoc)
	 * @see com.zallavia.android.base.client.fragments.MedBaseCardFragment#switchCollapseExpandViewMode(android.view.View)
	 */
	@Override
	public void switchCollapseExpandViewMode(View fragmentView) {
		// Sends event 1 to the listener before the base class switches the view mode.
		mListener.OnMedBaseListener(getFragmentTag(), 1);
		super.switchCollapseExpandViewMode(fragmentView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View cardView = inflater.inflate(R.layout.fragment_med_success_card, container, false);
		
		setLayoutsView(this, cardView, R.id.header_layout, R.id.body_layout, R.id.textViewHeader, R.id.layoutSubHeader);
		cardView.findViewById(R.id.body_layout).setVisibility(View.GONE);
		
		final Button btnDone = (Button)cardView.findViewById(R.id.buttonDone); 
		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Done only shows a toast; nothing is sent to the listener.
				Toast.makeText(getActivity(), "DONE", Toast.LENGTH_SHORT).show();
			}
		});
		
		final Button btnMore = (Button)cardView.findViewById(R.id.buttonMore);
		btnMore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// More sends event 3, so the host can react to a request to add another medicine.
				mListener.OnMedBaseListener(getFragmentTag(), 3);
			}
		});
		
		return cardView;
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
			// Failing here makes a host activity without the listener interface fail when the
			// fragment is attached.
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
		// Like the other card listeners, this assumes the fragment is still attached, since
		// mListener is null after onDetach.
		mListener.OnMedBaseListener(getFragmentTag(), 1);
	}

}
