/*
 * Builds a cancel/delete alert from the title and message arguments and passes each button to the
 * host activity, which onAttach casts to ConfirmDeleteDialogListener. Both answers are reported,
 * not only delete.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zallavia.android.pain.R;

/**
 * Asks to confirm a delete; the host activity gets the answer through ConfirmDeleteDialogListener.
 * A null title shows the message alone.
 */
public class ConfirmationDeleteDialogFragment extends DialogFragment {

	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";

	/**
	 * Set in onAttach from the host activity; both button handlers call it without a null check.
	 */
	ConfirmDeleteDialogListener callback;

	public interface ConfirmDeleteDialogListener {
		void onConfirmDeleteClicked();

		void onConfirmCancelClicked();
	}

	/**
	 * The arguments keep the title and message when the dialog is recreated.
	 */
	public static ConfirmationDeleteDialogFragment newInstance(String title, String message) {
		ConfirmationDeleteDialogFragment fragment = new ConfirmationDeleteDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String title = getArguments().getString(ARG_TITLE);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(getArguments().getString(ARG_MESSAGE));
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.onConfirmCancelClicked();
			}
		});
		builder.setPositiveButton(R.string.label_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.onConfirmDeleteClicked();
			}
		});
		return builder.create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Attaching to an activity that does not implement the listener throws ClassCastException
		// here, before any dialog is built.
		callback = (ConfirmDeleteDialogListener) activity;
	}
}
