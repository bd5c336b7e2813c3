/*
 * Offers the user a choice between reviewing the treatment actions now or later. Review starts
 * ProtocolReviewActivity. Later has no handler, so that button only closes the dialog. The class
 * is built on the support-library DialogFragment, so it has to be shown through a support
 * FragmentManager.
 */
package com.zallavia.android.base.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zallavia.android.base.activities.ProtocolReviewActivity;
import com.zallavia.android.pain.R;

/**
 * Tells the user that the clinic sent treatment actions; Review opens ProtocolReviewActivity,
 * which loads the actions and clears PREF_KEY_SHOW_PROTOCOL_ACTION once they are received.
 */
public class ProtocolActionDialog extends DialogFragment {

    public static ProtocolActionDialog newInstance() {
        return new ProtocolActionDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.protocol_action_dialog_title)
                .setMessage(R.string.protocol_action_dialog_msg)
                .setPositiveButton(R.string.protocol_action_dialog_review, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The review screen is launched from the host activity's context; the
                        // dialog closes by itself once either button is pressed.
                        startActivity(new Intent(getActivity(), ProtocolReviewActivity.class));
                    }
                })
                .setNegativeButton(R.string.protocol_action_dialog_later, null)
                .create();
    }
}
