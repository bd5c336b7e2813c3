/*
 * Shows a dialog that asks the user to accept or decline the platform terms, with an optional
 * national ID field. Either button saves the choice in Config, updates the default user in the
 * database and in MyApplication, and queues a join-platform web request carrying the choice.
 * Accept then starts ProtocolSyncService. Decline marks the main instructions as shown. idText is
 * set in onCreateDialog and read by handleJoinPlatformResponse, so the dialog has to be built
 * before either button can run.
 */
package com.zallavia.android.base.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.base.service.ProtocolSyncService;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;

public class AcceptPlatformTermsFragment extends DialogFragment {

    /**
     * Bound in onCreateDialog and read only on the accept path of handleJoinPlatformResponse.
     */
    private EditText idText;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View termsView = inflater.inflate(R.layout.accept_plaform_terms, null);
		idText = (EditText) termsView.findViewById(R.id.terms_national_id);
		builder.setTitle(R.string.title_accept_terms);
		builder.setView(termsView);

		builder.setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int i) {
				// The user record and ID are written before the sync service is started.
				handleJoinPlatformResponse(true);
				doProtocolSync();
			}
		});
		builder.setNegativeButton(R.string.button_decline, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int i) {
				handleJoinPlatformResponse(false);
				// Only the decline path sets this preference.
				Config.saveIsMainInstructionsShownPref(true, getActivity());
			}
		});

		return builder.create();
	}

	/**
	 * On decline, the platform id is set to 0 and the national ID fields are left as they are. On
	 * accept, the field text is trimmed: "  123 " is stored as "123" with country "IL", and a
	 * blank or spaces-only field sets both fields to null. The database update, the application
	 * default user and the web request share one try block, so if the update throws, the other two
	 * are skipped and the error is only logged.
	 */
	final void handleJoinPlatformResponse(boolean value) {
		MyApplication app = (MyApplication)getActivity().getApplication();

		// This sits outside the try block, so the flag is kept even when the database update
		// fails.
		Config.setAcceptedPlatformTerms(value, getActivity());

		User myUser = app.getDefaultUser();
		if (value == false) {
			myUser.setPlatformId(0);
		} else {
			String nationalId = idText.getText().toString().trim();
			if (!TextUtils.isEmpty(nationalId)) {
				myUser.setNationalIdCountry("IL");
				myUser.setNationalId(nationalId);
			} else {
				myUser.setNationalIdCountry(null);
				myUser.setNationalId(null);
			}
		}
		try {
			DatabaseManager.getInstance().updateUser(myUser);
			app.setDefaultUser(myUser);
			// The request carries only the accept or decline flag, not the national ID.
			WebServiceHelper.createProtocolJoinPlatformRequest(value, getActivity()).enqueueAndRun(getActivity());
		} catch (Exception e) {
			Mlog.e("", "handleJoinPlatformResponse", e);
		}
	}

	final void doProtocolSync() {
		Intent i = new Intent(getActivity(), ProtocolSyncService.class);
		getActivity().startService(i);
	}
}
