/*
 * Shows an indeterminate, cancelable spinner dialog whose title includes the invite code given to
 * newInstance. The code is kept in the fragment arguments under the key "code", so it is still
 * there when the fragment is re-created.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.zallavia.android.pain.R;

public class ConnectUserProgressDialog extends DialogFragment {

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog pgd = new ProgressDialog(getActivity());
	    // Requires the arguments set by newInstance; the "code" string is formatted into the title
	    // resource.
	    pgd.setTitle(getString(R.string.sending_invite_code, getArguments().getString("code")));
	    pgd.setMessage(getString(R.string.message_pleasewait));
	    pgd.setIndeterminate(true);
	    pgd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    pgd.setCancelable(true);
	    return pgd;
    }
	
	public static ConnectUserProgressDialog newInstance(String inviteCode) {
        ConnectUserProgressDialog dlg = new ConnectUserProgressDialog();
        Bundle args = new Bundle();
        args.putString("code", inviteCode);
        dlg.setArguments(args);
        return dlg;
    }
}
