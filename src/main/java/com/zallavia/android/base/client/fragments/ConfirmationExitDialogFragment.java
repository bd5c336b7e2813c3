package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zallavia.android.pain.R;

/**
 * Asks whether to leave a screen and drop its unsaved changes; the host activity is told when the
 * user confirms.
 */
public class ConfirmationExitDialogFragment extends DialogFragment {

	DialogListener listener;

	public static ConfirmationExitDialogFragment newInstance() {
		return new ConfirmationExitDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.exit_dialog_title);
		builder.setMessage(R.string.exit_dialog_notification);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.btn_discard, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onConfirmExitClicked();
			}
		});
		return builder.create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement the callback interface
		listener = (DialogListener) activity;
	}

	public interface DialogListener {
		public void onConfirmExitClicked();
	}
}
