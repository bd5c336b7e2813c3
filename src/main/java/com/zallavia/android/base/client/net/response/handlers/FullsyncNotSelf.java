/*
 * Applies a full-sync response about the user's connections. It stores internal, not-mine and
 * med-friend users, deletes local ones the server no longer lists, reconciles pending invites,
 * saves synced groups and their sync accounts, and updates the feed, tag and data-status
 * preferences. handleResponse runs every step in a fixed order, and each writes straight to the
 * shared DatabaseManager and Config stores, so steps that finished before a failure stay written.
 * The application's session-sync flag and this handler's bus registration are held for the call
 * and released in finally. FullsyncSelf also calls the static helpers saveUserTags and
 * handleWeldeNorDataStatus.
 */
package com.zallavia.android.base.client.net.response.handlers;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.otto.Bus;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.zallavia.android.base.activities.WeldeNorImportMedsActivity;
import com.zallavia.android.base.client.fragments.ConnectedToUserDialog;
import com.zallavia.android.base.client.net.response.Response;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.ConnectedToUserEvent;
import com.zallavia.android.base.eventbus.WeldeNorEvent;
import com.zallavia.android.base.eventbus.RefreshPillboxEvent;
import com.zallavia.android.base.eventbus.ReloadFeedEvent;
import com.zallavia.android.base.feed.cards.WeldeNorCard;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.JsonHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.client.MyApplication;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullsyncNotSelf extends DefaultResponseHandler {

	public static final String tag = "queueService.FullsyncNotSelf";

	/**
	 * Gson target for each element of "myGroupsSyncStatusList", so the field names must match the
	 * JSON keys. groupClientId is a local group id, and syncedUsers holds the server ids of the
	 * accounts that group is synced with.
	 */
	public static class GroupSyncData {
		public int groupClientId;
		public List<Integer> syncedUsers;
	}
	
	@Override
	public long getConnectionTimeout() {
		// 60000 is the same value FullsyncSelf uses for both timeouts, written there as 60 * 1000.
		return 60000;
	}

	@Override
	public long getSoReadTimeout() {
		return 60000;
	}

	@Override
	public WebServiceHelper.REQUEST_RESULT handleResponse(
			final WebServiceQueueItem item, final String result,
			final Context context) {
		Mlog.v(tag, this.getClass().getSimpleName()+".handleResponse()");
		// Stays FAILED_INCREMENT_COUNTER unless the whole isOk branch completes; a non-ok response
		// or any exception leaves it unchanged.
		WebServiceHelper.REQUEST_RESULT thisResult = WebServiceHelper.REQUEST_RESULT.FAILED_INCREMENT_COUNTER;
		
		MyApplication myapp = (MyApplication)context.getApplicationContext();

		Response response = null;
		// The registration lasts only for this call, and finally unregisters on every path,
		// including exceptions.
		BusProvider.getInstance().register(this);
		try {
			Mlog.v("queueService", item.getRequestType() + " response: "
					+ result);
			
			// Set inside try so that the finally block clears it even when parsing fails.
			myapp.setSessionSyncProgressRunning(true);
			
			// If fromJson throws, response stays null and null is what gets attached as the result
			// details.
			response = Response.fromJson(result);
			if(response.isOk()){
				JSONObject json = new JSONObject(result);

				JSONArray internalTemp = json.optJSONArray("internalUsersList");
				JsonHelper.addInternalUsersFromJson(context, internalTemp);
				// Read after internal users are saved but before the not-mine and med-friend lists
				// are applied, so it holds the local rows that the server lists are compared
				// against.
				List <User> allUsers = DatabaseManager.getInstance().getAllUsers();

				JSONArray internalNotmineTemp = json
						.optJSONArray("internalNotmineUsersList");
				
				// Keyed by server id and merges both lists; if a server id appears in both, the
				// med-friend entry wins because it is put last.
				Map<Integer, User>usersMap = new HashMap<Integer, User>();
				usersMap.putAll(JsonHelper.addInternalNotmineFromJson(context,
						internalNotmineTemp));

				JSONArray medFriendTemp = json.optJSONArray("medFriendsList");
				usersMap.putAll(JsonHelper.addMedFriendsFromJson(context,
						medFriendTemp));
				
				// Removes local med-friend and not-mine users whose server id the server no longer
				// returned. Example: local friends 5 and 7, server lists only 5, so 7 is deleted.
				// Internal users are never removed here.
				for(User user:allUsers) {
					if((user.getRelationType() == User.RELATION_TYPE.MED_FRIEND || 
							user.getRelationType() == User.RELATION_TYPE.INTERNAL_NOT_MINE) &&
							!usersMap.containsKey(user.getServerId())) {
						DatabaseManager.getInstance().deleteUser(user);
					}
				}

				// get a list of all other side's pending users (still not registered)
				JSONArray pendingInvitesTemp = json.optJSONArray("pendingInvitesList");
				List<User> pendingUsersFromServer = JsonHelper.addPendingUsersFromJson(context, pendingInvitesTemp);
				
				// get all pending users from database
				Map<String, User> allPendingUsers = DatabaseManager.getInstance().getAllPendingUsers();
				
				// keep pending users in client database that are confirmed to be pending on server
				for(final User userFromServer:pendingUsersFromServer) {
					if(allPendingUsers.containsKey(userFromServer.getInviteCode())) {
						allPendingUsers.remove(userFromServer.getInviteCode());
					}
				}
				
				// delete the remaining pending users
				for(final User userToDelete:allPendingUsers.values()) {
					Mlog.v(tag, "removing pending user for code: "+userToDelete.getInviteCode());
					DatabaseManager.getInstance().deleteUser(userToDelete);
					// After the pending row is deleted, a user still found under the same invite
					// code counts as connected: the hooray dialog is flagged for that user's
					// server id, and a ConnectedToUserEvent is posted with this side as inviter.
					String code = userToDelete.getInviteCode();
					User user = DatabaseManager.getInstance().getUserByInviteCode(code);
					if (user != null) {
						ConnectedToUserEvent connectedToUserEvent = new ConnectedToUserEvent();
						connectedToUserEvent.successs = true;
						connectedToUserEvent.user = user;
						connectedToUserEvent.isInviter = true;
						
						Config.setShowHorrayDialogForUser(ConnectedToUserDialog.mfToString(user.getServerId(), true), context);
						
						BusProvider.getInstance().post(connectedToUserEvent);
					}
				}

				// get synced groups
				JSONArray syncedGroupsList = json.optJSONArray("syncedGroupsList");
				JsonHelper.addGroupsFromJsonAndSave(syncedGroupsList, context);

				// detach all med-friends from groups
				if(syncedGroupsList == null) {
					unsyncAllMedFriendsGroups(allUsers);
				}
				
				// check synced groups state
				checkSyncedGroupsState(json);
			
				// ReloadFeedEvent is posted only on a false-to-true change. A missing "isFeedUser"
				// counts as false, so it also overwrites the stored flag with false.
				boolean wasFeedUser = Config.loadBooleanPref("is_feed_user", context);

				boolean isCurrentlyFeedUser = json.optBoolean("isFeedUser", false);
				
				Config.saveBooleanPref("is_feed_user", isCurrentlyFeedUser, context);
				
				Mlog.v(tag, "is feed user = " + isCurrentlyFeedUser);
				
				if (!wasFeedUser && isCurrentlyFeedUser) {
					BusProvider.getInstance().post(new ReloadFeedEvent(ReloadFeedEvent.TYPE.ALL));
				}
				
				saveUserTags(json, context);
				
				// Throws JSONException when "weldeNorDataStatus" is absent, which turns the whole
				// response into a failure after the earlier steps were already written.
				handleWeldeNorDataStatus(json, BusProvider.getInstance(), context);
				
	            //refresh the pill box
				BusProvider.getInstance().post(new RefreshPillboxEvent());

				thisResult = WebServiceHelper.REQUEST_RESULT.SUCCESS;
			}
		} catch (Exception e) {
			Mlog.e(tag, item.getRequestType() + " handleResponse error", e);
			if (response != null) {
				response.setResultCode(Response.RESULTCODE_ERROR);
			}
		} finally {
			myapp.setSessionSyncProgressRunning(false);
			BusProvider.getInstance().unregister(this);
		}

		thisResult.setResponseDetails(response);
		Mlog.v(tag, this.getClass().getSimpleName()+".handleResponse() done: "+thisResult);
		return returnResultCheckAuthError(result, thisResult);
	}
	
	public static void handleWeldeNorDataStatus(JSONObject json, Bus bus, Context context) throws JSONException {
		// getInt throws JSONException when the key is missing or not numeric. Only the available
		// status is acted on: it is stored and, when a bus is given, posted. Any other status
		// leaves the stored preference as it was.
		int dataStatus = json.getInt("weldeNorDataStatus");
		
		if (WeldeNorImportMedsActivity.WELDENOR_DATA_STATUS_AVAILABLE == dataStatus) {
			Config.saveIntPref("human_api_data_available", dataStatus, context);
			
			if (null != bus) {
				bus.post(new WeldeNorEvent(dataStatus));
			}
		}
	}

	/**
	 * Deletes every schedule group, along with its items, that belongs to a med-friend or not-mine
	 * user in the given list; internal users' groups are left alone.
	 */
	private void unsyncAllMedFriendsGroups(List<User> allUsers) throws SQLException {
		Mlog.i(tag, "sync groups were not found, remove all previous sync groups");
		for (User user : allUsers) {
			if(user.getRelationType() == User.RELATION_TYPE.MED_FRIEND || 
					user.getRelationType() == User.RELATION_TYPE.INTERNAL_NOT_MINE) {
				List<ScheduleGroup> allGroups = DatabaseManager.getInstance().getAllUserGroups(user);
				for(ScheduleGroup group : allGroups){
					DatabaseManager.getInstance().deleteScheduleGroupAndItems(group);
				}	
			}
		}
	}
	
	/**
	 * Empty or missing tags leave the stored value unchanged rather than clearing it. Errors are
	 * logged and never fail the sync. A user tagged "humanapi" gets the Human API feed card until
	 * the card has been drawn once.
	 */
	public static void saveUserTags(JSONObject json, Context context) {
		try {
			String tags = json.optString("tags", null);
			if (!TextUtils.isEmpty(tags)) {
				Config.saveStringPref("PREF_KEY_USER_TAGS_FROM_SERVER", tags, context);
				Mlog.i(tag, "Saved user tags: " + tags);
				// The card is added only when both Config checks pass, and only in a call that
				// just saved non-empty tags.
				if (Config.isWeldeNor(context) && Config.isShowWeldeNorFeedCard(context)) {
					WeldeNorCard.addWeldeNorCard();
				}
			}
		} catch (Exception e) {
			Mlog.e(tag, "Error parsing user tags", e);
		}
	}
	
	/**
	 * The whole body sits in a catch-all, so nothing here fails the sync; errors are logged and
	 * reported to Crashlytics.
	 */
	private void checkSyncedGroupsState(JSONObject json) {
		try {
			JSONArray myGroupsSyncStatusListJson = json.optJSONArray("myGroupsSyncStatusList");
			GroupSyncData[] myGroupsSyncArr = null;
			
			// There are two branches. With a status list, each listed group gets its sync accounts
			// rewritten, and every other group is handled by removeSyncDataFromAllGroups. Without
			// one, sync accounts are cleared on all groups, but only when medFriendsList is
			// non-empty.
			if(myGroupsSyncStatusListJson != null) {
				Gson gson = new Gson();
				String myGroupsSyncList = myGroupsSyncStatusListJson.toString();
				myGroupsSyncArr = gson.fromJson(myGroupsSyncList, GroupSyncData[].class);
				Mlog.d(tag, "myGRoupsSyncArr = "+myGroupsSyncArr.toString());
			}

			Set<Integer> validGroups = new HashSet<Integer>();
			
			if (myGroupsSyncArr != null) {
				// update group sync accounts according to fullsync
				for(int i=0; i < myGroupsSyncArr.length; i++){
					GroupSyncData syncData = myGroupsSyncArr[i];
					//note: syncData.groupClientId is the group internal id, we need to look it by internal ID locally
					try{
						// Example: syncedUsers [12, 40] with only 12 stored locally gives accounts
						// {user 12}, and 40 is logged and reported. If no id resolves, idsString
						// stays null and the group's sync accounts are cleared.
						Set<User> accounts = new HashSet<User>();
						for(Integer userServerId : syncData.syncedUsers){
							User account = DatabaseManager.getInstance().getUserByServerId(userServerId);
							if(account != null){
								accounts.add(account);
							}
							else{
								Mlog.w(tag, "Synced user "+userServerId+" not found on client");
								Crashlytics.logException(new Exception("Synced user not found on client"));
							}
						}
						String idsString = null;
						if(!accounts.isEmpty()){
							idsString = StringHelper.getUserIdsString(accounts);
						}
						//update schedule group
						ScheduleGroup syncedGroup = DatabaseManager.getInstance().getScheduleGroupById(syncData.groupClientId);
						syncedGroup.setSyncAccounts(idsString);
						DatabaseManager.getInstance().updateScheduleGroup(syncedGroup);
						
						validGroups.add(syncedGroup.getId());
					}
					catch (Exception e) {
						Mlog.e(tag, "error handling sync data for group: "+syncData.groupClientId, e);
					}
				}
				
				// deal with all other groups that might have invalid synced accounts
				DatabaseManager.getInstance().removeSyncDataFromAllGroups(validGroups);
			}
			else {
				JSONArray medFriendsListJson = json.optJSONArray("medFriendsList");
				// An absent or empty medFriendsList leaves every group unchanged.
				if(medFriendsListJson != null && medFriendsListJson.length() > 0){
					//detach all schedule groups from med-friends
					List<ScheduleGroup> allGroupsList = DatabaseManager.getInstance().getAllGroups();
					for(ScheduleGroup group : allGroupsList){
						group.setSyncAccounts(null);
						DatabaseManager.getInstance().updateScheduleGroup(group);
					}
					Mlog.d(tag, "Detach all schedule groups from med-friends");
				}
			}
		} catch (Exception e) {
			Mlog.e(tag, "Error handling my synced groups", e);
			Crashlytics.logException(new Exception("Error handling my synced groups FSnS", e));
		}
	}
}
