/*
 * Builds a two-button alert from a title and two labels kept in the arguments, so they survive
 * recreation. The tapped button is reported to a listener set through setConfirmListener. The
 * listener lives only in a field and not in the arguments, so after the dialog is recreated it is
 * absent and both clicks are ignored.
 */
package com.zallavia.android.base.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * A yes/no question: the options are the labels of the OK and the cancel button.
 */
public class ConfirmFragmentDialog extends DialogFragment {

    private static final String TITLE = "title";
    private static final String OPTIONS = "options";

    private onDialogConfirmListener confirmListener;

    public interface onDialogConfirmListener {
        void onOkClicked();

        void onCancelClicked();
    }

    /**
     * options needs at least two entries: index 0 labels OK and index 1 labels cancel; any further
     * entries are never read.
     */
    public static ConfirmFragmentDialog newInstance(String title, ArrayList<String> options) {
        ConfirmFragmentDialog dialog = new ConfirmFragmentDialog();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putStringArrayList(OPTIONS, options);
        dialog.setArguments(args);
        return dialog;
    }

    public void setConfirmListener(onDialogConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<String> options = getArguments().getStringArrayList(OPTIONS);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString(TITLE));
        builder.setPositiveButton(options.get(0), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null listener is allowed; the dialog still closes, with no callback.
                if (confirmListener != null) {
                    confirmListener.onOkClicked();
                }
            }
        });
        builder.setNegativeButton(options.get(1), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (confirmListener != null) {
                    confirmListener.onCancelClicked();
                }
            }
        });
        return builder.create();
    }
}
