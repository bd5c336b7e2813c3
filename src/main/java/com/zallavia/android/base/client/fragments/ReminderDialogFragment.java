/*
 * Presents the appointment reminder choices as a plain list and passes the tapped position to the
 * host activity; closing the dialog without a tap reports nothing.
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
 * Lists the appointment reminder options (reminder_options_array); the host activity gets the
 * chosen position, an index into that array and reminder_options_values_array.
 */
public class ReminderDialogFragment extends DialogFragment {

	DialogListener callback;

	public interface DialogListener {
		void onReminderOptionClick(int option);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.appointment_reminder_title);
		builder.setItems(R.array.reminder_options_array, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the zero-based row, passed on unchanged.
				callback.onReminderOptionClick(which);
			}
		});
		return builder.create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement DialogListener; otherwise this cast throws a ClassCastException
		// as soon as the fragment attaches.
		callback = (DialogListener) activity;
	}
}
