/*
 * Card fragment that edits the name of the medicine held in the host's ScheduleGroup. Each edit is
 * trimmed, written straight into the group's medicine and copied to the sub-header that shows
 * while the card is collapsed. When the name field loses focus, the typed name goes to
 * PreDefinedMedBase; if that returns a match with a configuration available for this activity, the
 * host shows its schedule dialog. A header tap reports operation 0 to the host before the card
 * toggles, and the end of each toggle animation reports operation 1. The host activity must
 * implement both listener interfaces, because the group and both reports go through them.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zallavia.android.base.dataobjects.PreDefinedMedBase;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.helpers.TextWatcherAdapter;
import com.zallavia.android.pain.R;

/**
 * First card of MedsActivity: the medicine's name. A name that matches a predefined medicine with
 * a configuration is offered to the host for auto-configuration when the field loses focus.
 */
public class MedAddMedCardFragment extends MedBaseCardFragment implements
		MedBaseCardFragment.OnMedBaseFragmentInteractionListener {

	public static final String FRAGMENT_TAG = "MedAddMedCardFragment";
	private static final String ARG_MODE_NEW = "modeNew";

	public interface OnAddMedActivityListener {
		void showPredefinedScheduleDialog(PreDefinedMedBase predefinedMed);

		boolean isEditMedicineMode();

		ScheduleGroup getGroup();
	}

	/**
	 * Both fields point at the host activity; onAttach sets them and onDetach clears them, so
	 * getGroup and the header callbacks work only while the fragment is attached.
	 */
	OnAddMedActivityListener mAddMedListener;
	OnMedBaseFragmentActivityListener mListener;
	private View headerLayout;
	private TextView subHeaderText;

	public static MedAddMedCardFragment newInstance(boolean modeNew) {
		MedAddMedCardFragment fragment = new MedAddMedCardFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_MODE_NEW, modeNew);
		fragment.setArguments(args);
		return fragment;
	}

	public MedAddMedCardFragment() {
	}

	@Override
	public String getFragmentTag() {
		return FRAGMENT_TAG;
	}

	@Override
	protected ScheduleGroup getGroup() {
		return mAddMedListener.getGroup();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_med_add_med_card, container, false);
		// Binds the body and sub-header in the base class and registers this card to hear when a
		// toggle animation ends.
		setLayoutsView(this, view, R.id.header_layout, R.id.body_layout, R.id.textViewHeader, R.id.layoutSubHeader);

		subHeaderText = (TextView) view.findViewById(R.id.layoutSubHeader);
		// Fills the collapsed summary with the stored name, so an edited medicine shows its name
		// while the card is collapsed.
		subHeaderText.setText(getGroup().getMedicine().getName());
		// A new medicine starts with its name open; an edited one starts collapsed.
		boolean modeNew = getArguments().getBoolean(ARG_MODE_NEW, true);
		view.findViewById(R.id.body_layout).setVisibility(modeNew ? View.VISIBLE : View.GONE);
		subHeaderText.setVisibility(modeNew ? View.GONE : View.VISIBLE);

		final EditText nameEdit = (EditText) view.findViewById(R.id.med_card_name);
		nameEdit.setText(getGroup().getMedicine().getName());
		nameEdit.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable s) {
				// Trimmed before storing, so "  Aspirin " is saved and shown as "Aspirin"; the
				// field itself keeps the spaces the user typed.
				getGroup().getMedicine().setName(s.toString().trim());
				subHeaderText.setText(s.toString().trim());
			}
		});
		nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only the loss of focus starts the lookup, so typing never opens the dialog
				// partway through a word.
				if (!hasFocus) {
					PreDefinedMedBase predefined = PreDefinedMedBase.interceptMedName(nameEdit.getText().toString());
					if (predefined != null && predefined.isConfigAvailable(getActivity())) {
						mAddMedListener.showPredefinedScheduleDialog(predefined);
					}
				}
			}
		});

		headerLayout = view.findViewById(R.id.header_layout);
		headerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host hears of the tap before the animation starts.
				mListener.OnMedBaseListener(getFragmentTag(), 0);
				switchCollapseExpandViewMode(view);
			}
		});
		changeHeaderColor();
		return view;
	}

	/**
	 * Paints the header in the colour of the medicine's pill.
	 */
	public void changeHeaderColor() {
		// Guards calls made before onCreateView has found the header; because the colour comes
		// from the medicine, calling this again after the pill colour changes repaints the header.
		if (headerLayout != null) {
			headerLayout.setBackgroundDrawable(new ColorDrawable(getGroup().getMedicine().getColorValueForHeader(getActivity())));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mAddMedListener = (OnAddMedActivityListener) activity;
			mListener = (OnMedBaseFragmentActivityListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message that names both interfaces, since a host that implements
			// only one would otherwise fail with a bare cast error.
			throw new ClassCastException(activity.toString()
					+ " must implement OnAddMedActivityListener and OnMedBaseFragmentActivityListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
		mAddMedListener = null;
	}

	@Override
	public void onAnimationEndListener() {
		mListener.OnMedBaseListener(getFragmentTag(), 1);
	}
}
