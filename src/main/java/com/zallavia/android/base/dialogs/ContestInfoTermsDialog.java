/*
 * Shows the contest terms as a fixed title and text from resources with one OK button; newInstance
 * needs no arguments because nothing varies between shows.
 */
package com.zallavia.android.base.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.zallavia.android.pain.R;

/**
 * The contest's terms, shown from ContestInfoActivity.
 */
public class ContestInfoTermsDialog extends DialogFragment {

    public static ContestInfoTermsDialog newInstance() {
        return new ContestInfoTermsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null listener is enough: AlertDialog closes itself on the positive button.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.contest_terms_title)
                .setMessage(R.string.contest_terms_text)
                .setPositiveButton(R.string.button_ok, null)
                .create();
    }
}
