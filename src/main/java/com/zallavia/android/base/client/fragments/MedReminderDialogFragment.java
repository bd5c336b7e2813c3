package com.zallavia.android.base.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zallavia.android.pain.R;

/**
 * Options dialog that reports the chosen option to the fragment whose tag it was given.
 */
public class MedReminderDialogFragment extends DialogFragment {

	private static final String ARG_CURRENT_FRAGMENT_TAG = "currentFragmentTag";

	DialogListener mListener;

	private String tag;
	
	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @return A new instance of fragment MedReminderDialogFragment.
	 */
	public static MedReminderDialogFragment newInstance(String currentFragmentTag) {
		MedReminderDialogFragment fragment = new MedReminderDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_CURRENT_FRAGMENT_TAG, currentFragmentTag);
		fragment.setArguments(args);
		return fragment;
	}

	public MedReminderDialogFragment() {
		// Required empty public constructor
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The target is looked up by tag each time the dialog is created, so it is found again
		// after recreation.
		tag = getArguments().getString(ARG_CURRENT_FRAGMENT_TAG);
		Fragment frag = getActivity().getFragmentManager().findFragmentByTag(
				tag);

		// The tagged fragment must exist and implement DialogListener; a missing fragment leaves
		// mListener null and a click then throws.
		mListener = (DialogListener) frag;

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(R.array.reminder_options_array,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the index of the tapped entry in reminder_options_array.
						mListener.onReminderOptionClick(which);
					}
				});

		// Create the AlertDialog object and return it
		return builder.create();
	}

	public interface DialogListener {
		void onReminderOptionClick(int which);
	}

}
