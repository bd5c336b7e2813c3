package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallavia.android.pain.R;

/**
 * Dialog asking to confirm a medication delete; the host activity receives the answer, with
 * whether history is kept.
 */
public class ConfirmDeleteMedDetailsDialog extends DialogFragment {

	// Use this instance of the interface to deliver action events
	DeleteMedDetailsListener callback;
	/**
	 * Kept as a field so the positive-button listener can read its state when the dialog is
	 * confirmed.
	 */
	CheckBox chkBoxKeepHistory;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.med_details_delete_dialog, null);
		TextView textViewMessage = (TextView) dialogView.findViewById(R.id.textViewMessage);
		textViewMessage.setText(R.string.med_details_delete_msg);

		chkBoxKeepHistory = (CheckBox) dialogView
				.findViewById(R.id.checkBoxKeepHistory);
		chkBoxKeepHistory.setText(R.string.label_savehistory);
		// Keeping history is opt-in: the box always starts unchecked.
		chkBoxKeepHistory.setChecked(false);
		
		builder.setView(dialogView);
		builder.setTitle(R.string.med_details_delete_title);

		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.label_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel never reaches the callback; only the delete button reports, passing the
				// checkbox state as keepHistory.
				if (chkBoxKeepHistory.isChecked()) {
					callback.onDeleteCondifmed(true);
				} else {
					callback.onDeleteCondifmed(false);
				}
			}
		});

		return builder.create();
	}

	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. */
	public interface DeleteMedDetailsListener {
		public void onDeleteCondifmed(boolean keepHistory);
	}


	// Override the Fragment.onAttach() method to instantiate the DeleteMedDetailsListener
	@Override
	public void onAttach(Activity activity) {
		// The cast throws ClassCastException at attach time if the host activity does not
		// implement DeleteMedDetailsListener.
		super.onAttach(activity);
		// The host activity must implement the callback interface
		callback = (DeleteMedDetailsListener) activity;
	}
}
