package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zallavia.android.pain.R;

/**
 * Asks to confirm a delete with a title (none when null) and a message; the host activity gets the
 * answer.
 */
public class ConfirmationDeleteDialogFragment extends DialogFragment {

	ConfirmDeleteDialogListener listener;

	public static ConfirmationDeleteDialogFragment newInstance(String title, String message) {
		ConfirmationDeleteDialogFragment dialog = new ConfirmationDeleteDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (getArguments().getString("title") != null) {
			builder.setTitle(getArguments().getString("title"));
		}
		builder.setMessage(getArguments().getString("message"));
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onConfirmCancelClicked();
			}
		});
		builder.setPositiveButton(R.string.label_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onConfirmDeleteClicked();
			}
		});
		return builder.create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement the callback interface
		listener = (ConfirmDeleteDialogListener) activity;
	}

	public interface ConfirmDeleteDialogListener {
		public void onConfirmDeleteClicked();

		public void onConfirmCancelClicked();
	}
}
