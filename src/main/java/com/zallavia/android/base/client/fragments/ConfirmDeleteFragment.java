/*
 * Shows a cancel/delete alert and reports only the delete choice, to the fragment set with
 * setTargetFragment; cancel just closes the dialog.
 */
package com.zallavia.android.base.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zallavia.android.pain.R;

/**
 * Asks to confirm deleting a dose; on delete the target fragment gets onActivityResult with
 * result code 2 (the take dialogs' DELETE_DOSE).
 */
public class ConfirmDeleteFragment extends DialogFragment {

    public static final int RESULT_DELETE = 2;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.msg_delete_dose_sure);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.label_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A target fragment must be set before the dialog is shown. Its request code is
                // echoed back, and no data intent is sent.
                getTargetFragment().onActivityResult(getTargetRequestCode(), RESULT_DELETE, null);
            }
        });
        return builder.create();
    }
}
