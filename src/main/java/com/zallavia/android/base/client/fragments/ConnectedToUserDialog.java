/*
 * Shows a dialog confirming that the current user is now connected to another user, with both
 * avatars and, for the invited side only, a switch to sync all medications to that friend. The
 * friend is loaded from the database by id on first creation and restored from the saved state on
 * re-creation. Building the dialog also deletes any stored pending invite code and cancels the
 * notification with id 7. Pressing OK may start AlarmService with a sync-all action. The fragment
 * registers with the event bus when the dialog is built and unregisters in onStop, where it also
 * stores a JSON MedFriendObject with id -1 through Config.setShowHorrayDialogForUser.
 */
package com.zallavia.android.base.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;

public class ConnectedToUserDialog extends DialogFragment {

	/**
	 * Same key that newInstance writes and that onCreateDialog reads through the literal
	 * "isInviter".
	 */
	private static final String IS_INVITER = "isInviter";
	private User friend;
	private SwitchCompat syncAllChk;
	private boolean isInviter;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		                BusProvider.getInstance().register(this);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MaterialTheme_Dialog);
				View v = LayoutInflater.from(getActivity()).inflate(R.layout.connect_to_user, null);
				builder.setView(v);
				
				User me = ((MyApplication)getActivity().getApplicationContext()).getDefaultUser();				
				int friendId = getArguments().getInt("userId");
				isInviter = getArguments().getBoolean("isInviter");
				// On re-creation the friend comes from onSaveInstanceState under "medFriend"
				// instead of a new database lookup by id.
				if (savedInstanceState == null) {
					friend = DatabaseManager.getInstance().getUserById(friendId);
				} else {
					friend = (User)savedInstanceState.getSerializable("medFriend");
				}
				TextView connectTo = (TextView) v.findViewById(R.id.connect_to_user_text);
				connectTo.setText(getString(R.string.message_connected, friend.getName()));
				
				((ImageView) v.findViewById(R.id.connect_to_user_img_me)).setImageDrawable(UIHelper.getAvatar(me, getActivity()));
				((ImageView) v.findViewById(R.id.connect_to_user_img_friend)).setImageDrawable(UIHelper.getAvatar(friend, getActivity()));

				syncAllChk = (SwitchCompat) v.findViewById(R.id.connect_to_user_chck_sync);
				// The inviter never sees the switch, and onOkClicked checks isInviter as well, so
				// the inviter side never starts the sync.
				if (isInviter) {
					syncAllChk.setVisibility(View.GONE);
				}
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					    onOkClicked();
					}
				});
				
				// A stored pending invite code is deleted here; an empty or missing value is
				// skipped.
				String inviteCode = Config.loadStringPref("pending_invite_code", getActivity());
				if (!TextUtils.isEmpty(inviteCode)){
					Config.deletePref("pending_invite_code", getActivity());
				}
				
				NotificationManager mNotificationManager =
						    (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.cancel(7);			
				return builder.create();
	}

	final void onOkClicked() {		
            User me = ((MyApplication)getActivity().getApplicationContext()).getDefaultUser();
            // Starts the sync only for the invited side with the switch on; the friend is passed
            // as the Serializable "medFriend" extra, the same way it is saved in
            // onSaveInstanceState.
            if (syncAllChk.isChecked() && !isInviter) {
			Intent service = new Intent(getActivity(), AlarmService.class);
			service.setAction("ACTION_SYNC_ALL_MEDS_TO_MEDFRIEND");
			service.putExtra("medFriend", friend);
			getActivity().startService(service);
		}		
	}

	public static ConnectedToUserDialog newInstance(int userId, boolean isInviter) {
		ConnectedToUserDialog dlg = new ConnectedToUserDialog();
		Bundle args = new Bundle();
		args.putInt("userId", userId);
		args.putBoolean(IS_INVITER, isInviter);
		dlg.setArguments(args);
		return dlg;
	}
	
	/**
	 * Serializes a MedFriendObject with Gson, e.g. (-1, false) gives
	 * {"userServerId":-1,"isInviter":false}, the value written in onStop.
	 */
	public static String mfToString(int id, boolean isInviter) {
		MedFriendObject medFriend = new MedFriendObject(id, isInviter);
		Gson converter = new Gson();
		return converter.toJson(medFriend);
	}
	
	public static class MedFriendObject {		
		public int userServerId;
		public boolean isInviter;

		public MedFriendObject(int id, boolean isInviter) {
			userServerId = id;
			this.isInviter = isInviter;
		}		
	}
	
	 @Override
    public void onStop() {
        super.onStop();
        // Balances the register call made in onCreateDialog.
        BusProvider.getInstance().unregister(this);
        Config.setShowHorrayDialogForUser(mfToString(-1, false), getActivity());
     }
	 
	 @Override
	 public void onSaveInstanceState(Bundle outState) {
		 super.onSaveInstanceState(outState);		
		 outState.putSerializable("medFriend", friend);
	 }
}
