/*
 * Shows a prompt that offers to invite a med friend, using the layout's own cancel and invite
 * buttons instead of dialog buttons. Each outcome (shown, later, invite) sends an analytics event
 * under the same category and action. Invite opens AddMedFriendActivity with
 * FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.zallavia.android.base.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.zallavia.android.base.activities.AddMedFriendActivity;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.pain.R;

public class AddMedFriendFragment extends DialogFragment {

	public static AddMedFriendFragment newInstance() {
		return new AddMedFriendFragment();
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MaterialTheme_Dialog);
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.add_medfriend, null);
		builder.setView(view);
		// Together with setCanceledOnTouchOutside below, this leaves the two buttons as the only
		// way to close the prompt.
		setCancelable(false);

		ImageButton cancelBtn = (ImageButton) view.findViewById(R.id.add_med_friend_dialog_cancel_btn);
		Button inviteBtn = (Button) view.findViewById(R.id.add_med_friend_dialog_invite_btn);
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsHelper.sendGA(
						"App usage", "add medfriend dialog", "later"); 
				dismiss();
			}
		});
		inviteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsHelper.sendGA(
						"App usage", "add medfriend dialog", "invite"); 
				Intent i = new Intent(getActivity().getApplicationContext(), AddMedFriendActivity.class);
				// If AddMedFriendActivity is already in the task, the activities above it are
				// finished instead of a second copy being stacked.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// startActivity is called on the fragment, so the application context only names
				// the target class.
				startActivity(i);
				dismiss();
			}
		});

		AlertDialog d = builder.create();
		d.setCanceledOnTouchOutside(false);
		return d;
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsHelper.sendGA(
				"App usage", "add medfriend dialog", "show dialog"); 
	}
}
