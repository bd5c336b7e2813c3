package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zallavia.android.pain.R;

/**
 * Tells the result of a medications import: a title, a subtitle and an action button. The host
 * activity implements DialogListener and is told whether the action or cancel closed the dialog.
 */
public class WeldeNorDialog extends DialogFragment {

    DialogListener mListener;

    public interface DialogListener {
        void onWeldeNorDialogOk();

        void onWeldeNorDialogCancel();
    }

    public static WeldeNorDialog newInstance(String title, String subtitle, String buttonText) {
        WeldeNorDialog dialog = new WeldeNorDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("subtitle", subtitle);
        args.putString("buttonText", buttonText);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (DialogListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("subtitle"))
                .setPositiveButton(getArguments().getString("buttonText"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onWeldeNorDialogOk();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onWeldeNorDialogCancel();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onWeldeNorDialogCancel();
        }
    }
}
