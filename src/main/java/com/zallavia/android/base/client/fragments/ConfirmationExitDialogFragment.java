package com.zallavia.android.base.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zallavia.android.pain.R;

/**
 * Asks whether to leave a screen and drop its unsaved changes. "Discard" calls the host activity's
 * onConfirmExitClicked; "keep editing" only closes the dialog.
 */
public class ConfirmationExitDialogFragment extends DialogFragment {

    public interface DialogListener {
        void onConfirmExitClicked();
    }

    public static ConfirmationExitDialogFragment newInstance() {
        return new ConfirmationExitDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.exit_dialog_title);
        builder.setMessage(R.string.exit_dialog_notification);
        builder.setPositiveButton(R.string.btn_discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((DialogListener) getActivity()).onConfirmExitClicked();
            }
        });
        builder.setNegativeButton(R.string.btn_keep_editing, null);
        return builder.create();
    }
}
