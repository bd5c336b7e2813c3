/*
 * One-button message dialog whose title, message and button label all come from newInstance's
 * arguments, so a recreated fragment shows the same text. Both the button press and a cancellation
 * are reported to the host activity, which must implement DialogListener.
 */
package com.zallavia.android.base.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Message dialog of the medication import: a title, a subtitle and one action button. The button
 * calls the host activity's onWeldeNorDialogOk; cancelling calls onWeldeNorDialogCancel.
 */
public class WeldeNorDialog extends DialogFragment {

    /**
     * Keys of the arguments Bundle; newInstance writes them and onCreateDialog reads them.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_SUBTITLE = "subtitle";
    private static final String ARG_BUTTON = "button";

    public interface DialogListener {
        void onWeldeNorDialogOk();

        void onWeldeNorDialogCancel();
    }

    public static WeldeNorDialog newInstance(String title, String subtitle, String button) {
        WeldeNorDialog f = new WeldeNorDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_SUBTITLE, subtitle);
        args.putString(ARG_BUTTON, button);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString(ARG_TITLE));
        builder.setMessage(getArguments().getString(ARG_SUBTITLE));
        // Pressing the button dismisses the dialog without cancelling it, so for one showing the
        // host receives either the OK call or the cancel call, never both.
        builder.setPositiveButton(getArguments().getString(ARG_BUTTON), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((DialogListener) getActivity()).onWeldeNorDialogOk();
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling, for example with Back, ends up here; the host is cast at call time, so a
        // host without DialogListener fails only when the button or a cancel fires.
        super.onCancel(dialog);
        ((DialogListener) getActivity()).onWeldeNorDialogCancel();
    }
}
