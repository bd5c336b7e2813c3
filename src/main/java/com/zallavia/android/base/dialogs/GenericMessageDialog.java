package com.zallavia.android.base.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.zallavia.android.pain.R;

/**
 * A message with a title and one OK button that closes it.
 */
public class GenericMessageDialog extends DialogFragment {

    /**
     * The texts are kept in the arguments so they survive the fragment being recreated.
     */
    public static GenericMessageDialog newInstance(String title, String msg) {
        GenericMessageDialog dialog = new GenericMessageDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("msg", msg);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("msg"))
                .setPositiveButton(R.string.button_ok, null)
                .create();
    }
}
