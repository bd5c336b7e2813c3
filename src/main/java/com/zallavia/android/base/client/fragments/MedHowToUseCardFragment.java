/*
 * Card that edits the group's free-text instructions. The stored text fills both the collapsed
 * summary and the editor. Each change is written back to the group as it is typed and copied into
 * the summary, so the group holds the latest text without any separate save step. The card starts
 * collapsed. A header tap reports operation 0 to the host activity before the card toggles, and
 * each finished toggle animation reports operation 1. The host must implement
 * OnMedBaseFragmentActivityListener, which supplies the group.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.helpers.TextWatcherAdapter;
import com.zallavia.android.pain.R;

/**
 * Collapsible card with the group's free-text instructions; what is typed goes into the group.
 */
public class MedHowToUseCardFragment extends MedBaseCardFragment implements
		MedBaseCardFragment.OnMedBaseFragmentInteractionListener {

	public static final String FRAGMENT_TAG = "MedHowToUseCardFragment";

	/**
	 * Points at the host activity from onAttach until onDetach; getGroup and both reports depend
	 * on it.
	 */
	OnMedBaseFragmentActivityListener mListener;

	public static MedHowToUseCardFragment newInstance() {
		return new MedHowToUseCardFragment();
	}

	public MedHowToUseCardFragment() {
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
		final View view = inflater.inflate(R.layout.fragment_med_how_to_use_card, container, false);
		setLayoutsView(this, view, R.id.header_layout, R.id.body_layout, R.id.textViewHeader, R.id.layoutSubHeader);
		// Hidden here so the card opens collapsed, with its summary showing.
		view.findViewById(R.id.body_layout).setVisibility(View.GONE);

		final TextView subHeader = (TextView) view.findViewById(R.id.layoutSubHeader);
		subHeader.setText(getGroup().getFreeInstructions());
		EditText instructions = (EditText) view.findViewById(R.id.med_card_instructions);
		instructions.setText(getGroup().getFreeInstructions());
		instructions.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable s) {
				// Stored untrimmed, unlike the medicine name card, so leading and trailing spaces
				// and line breaks are kept exactly as typed.
				getGroup().setFreeInstructions(s.toString());
				subHeader.setText(s.toString());
			}
		});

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
