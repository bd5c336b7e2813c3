/*
 * Compares the server's listing of groups and their items with the default user's local schedule
 * data, then re-uploads whatever the server lacks. handleResponse parses the reply and reconciles
 * groups before items. Each missing group is sent as its own request with an empty "[]" item list,
 * and the missing items are batched into one upload per local group. These requests are enqueued
 * and started, not awaited. A "BROADCAST_SELFSYNC_END" broadcast goes out on both the success and
 * the failure path.
 */
package com.zallavia.android.base.client.net.response.handlers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.zallavia.android.base.client.net.response.Response;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.ScheduleHelper;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.client.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckMissingItems extends DefaultResponseHandler {

	public static final String tag = "queueService.CheckMissingItems";

	public CheckMissingItems() {
	}

	@Override
	public WebServiceHelper.REQUEST_RESULT handleResponse(WebServiceQueueItem requestItem, String response, Context context) {

		Mlog.v(tag, getClass().getSimpleName()+".handleResponse()");
		WebServiceHelper.REQUEST_RESULT result = WebServiceHelper.REQUEST_RESULT.FAILED_INCREMENT_COUNTER;
		// The cast requires the application context to be MyApplication, because the default user
		// comes from it.
		MyApplication app = (MyApplication)context.getApplicationContext();
		Response jsonResponse = null;
		try {
			// If parsing fails here, jsonResponse stays null and the catch block skips setResultCode.
			jsonResponse = Response.fromJson(response);

			// The reply is parsed a second time as a plain JSONObject to reach the "groupItems"
			// array that both reconciliation steps read.
			JSONObject groupsWithMedicines = new JSONObject(response);

			User defaultUser = app.getDefaultUser();

			checkMissingGroupsAndUpload(groupsWithMedicines, defaultUser, context);
			checkMissingItemsAndUpload(groupsWithMedicines, defaultUser, context);

			// SUCCESS needs both steps to return without throwing. JSON errors inside them are
			// caught and logged there, so one malformed entry does not fail the whole reply.
			result = WebServiceHelper.REQUEST_RESULT.SUCCESS;
			
			AnalyticsHelper.sendGA("Development", "Sync missing items", "success");
			
		} catch (Exception e) {
			Mlog.e(tag, requestItem.getRequestType()+" handleResponse error", e);
			if (jsonResponse != null) {
				jsonResponse.setResultCode(Response.RESULTCODE_ERROR);
			}
		}
		
		// Sent outside the try block so listeners learn the self-sync ended even when handling
		// threw.
		context.sendBroadcast(new Intent("BROADCAST_SELFSYNC_END"));

		// jsonResponse is still null here if Response.fromJson threw, and that null is what gets
		// attached as the details.
		result.setResponseDetails(jsonResponse);

		Mlog.v(tag, getClass().getSimpleName()+".handleResponse() done: "+result);

		return returnResultCheckAuthError(response, result);
	}

	//region check/upload missing groups
	private void checkMissingGroupsAndUpload(JSONObject groupsWithMedicines, User defaultUser, Context context) {
		// Every returned group is recreated on the server with an empty "[]" item list. Its items
		// are uploaded separately by checkMissingItemsAndUpload.
		List<ScheduleGroup> missingGroups = getMissingGroups(groupsWithMedicines, defaultUser, context);

		int count = missingGroups == null? 0 : missingGroups.size();
		for (int i = 0; i < count; i++) {
			ScheduleGroup group = missingGroups.get(i);
			WebServiceHelper.createScheduleGroupAndMedicineJsonRequest(group, "[]", 0, context).enqueueAndRun(context);
		}
	}

	/**
	 * Starts from every local group of the user keyed by id, then removes each id the server
	 * lists. The leftovers are the missing groups. Example: local ids {3, 5, 8} and server ids 3
	 * and 8 return group 5. A local group whose getGroupData lookup throws is left out and so is
	 * never reported as missing.
	 */
	@SuppressLint("UseSparseArrays")
	private static List<ScheduleGroup> getMissingGroups(JSONObject groupsWithMedicines, User defaultUser, Context context) {
		Map<Integer, ScheduleGroup> localGroupsMap = new HashMap<>();

		List<ScheduleGroup> localGroups = DatabaseManager.getInstance().getAllUserGroups(defaultUser);
		if (localGroups != null) {
			for (ScheduleGroup scheduleGroup : localGroups) {
				try {
					ScheduleGroup scheduleGroupByID = DatabaseManager.getInstance().getGroupData(scheduleGroup);
					localGroupsMap.put(scheduleGroupByID.getId(), scheduleGroupByID);
				} catch (Exception e) {
					Mlog.e(tag, "cannot get group data", e);
				}
			}
		}

		JSONArray groups = groupsWithMedicines.optJSONArray("groupItems");
		for (int i = 0; groups != null && i < groups.length(); i++) {
			try {
				JSONObject groupJson = groups.getJSONObject(i);
				int groupClientId = groupJson.optInt("groupClientId", -1);
				// Entries without "groupClientId" default to -1, and zero or negative ids are
				// skipped, so they never remove a local group.
				if (groupClientId > 0) {
					localGroupsMap.remove(groupClientId);
				}
			} catch (JSONException e) {
				Mlog.e(tag, "Error parsing group", e);
			}
		}
		// The order follows HashMap iteration, so the groups are uploaded in no defined order.
		return new ArrayList<>(localGroupsMap.values());
	}
	//endregion

	//region check/upload missing items
	@SuppressLint("UseSparseArrays")
	private void checkMissingItemsAndUpload(JSONObject groupsWithMedicines, User defaultUser, Context context) {
		//loading data
		Map<Integer, Map<Integer, ScheduleItem>> allLocalGroupsItems = loadAllLocalGroupsItems(defaultUser);

		// Keyed by groupClientId. For duplicate ids the first entry wins, and entries lacking the
		// id are collected under -1.
		Map<Integer, JSONObject> receivedGroupsWithMedicines = mapReceivedJsonGroups(groupsWithMedicines);

		//diff the two hierarchies. After this the first hierarchy (allLocalGroupsItems) will have the missing items on the server
		for (Map.Entry<Integer, Map<Integer, ScheduleItem>> group : allLocalGroupsItems.entrySet()) {
			int groupClientId = group.getKey();
			Map<Integer, ScheduleItem> groupItems = group.getValue();
			// When the server does not list this group, jsonGroupItems is null, nothing is
			// removed, and every local item of the group counts as missing. Example: local group 5
			// with items {10, 11} and a server group 5 listing clientId 10 leaves only item 11 to
			// upload.
			JSONObject jsonGroupItems = receivedGroupsWithMedicines.get(groupClientId);
			removeJsonItemsFromLocalGroup(groupItems, jsonGroupItems);
			// A group with no remaining items sends no request, so at most one upload is made per
			// local group.
			if (!groupItems.isEmpty()) {
				uploadMissingItemsForGroup(defaultUser, groupItems, context);
			}
		}
	}

	/**
	 * Builds a two-level map, group id to item id to item, from all the user's schedule items.
	 * Each item must have a non-null group. If two items in a group share an id, the later one
	 * replaces the earlier.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, Map<Integer, ScheduleItem>> loadAllLocalGroupsItems(User defaultUser) {
		Map<Integer, Map<Integer, ScheduleItem>> groupList = new HashMap<>();
		List<ScheduleItem> allScheduleByUser = DatabaseManager.getInstance().getAllScheduleByUser(defaultUser);
		if (allScheduleByUser != null) {
			for (ScheduleItem itm : allScheduleByUser) {
				int groupClientId = itm.getGroup().getId();
				Map<Integer, ScheduleItem> currentGroupItems = groupList.get(groupClientId);
				if (currentGroupItems == null) {
					currentGroupItems = new HashMap<>();
					groupList.put(groupClientId, currentGroupItems);
				}
				currentGroupItems.put(itm.getId(), itm);
			}
		}
		return groupList;
	}

	/**
	 * A JSONException stops the loop early but keeps the groups mapped up to that point, and it is
	 * logged and reported to Crashlytics.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, JSONObject> mapReceivedJsonGroups(JSONObject groupsWithMedicines) {
		Map<Integer, JSONObject> groupList = new HashMap<>();
		try {
			JSONArray groups = groupsWithMedicines.optJSONArray("groupItems");
			int gSize = 0;
			if (groups != null) {
				gSize = groups.length();
				for (int i = 0; i < gSize; i++) {
					JSONObject group = groups.getJSONObject(i);
					int groupClientId = group.optInt("groupClientId", -1);
					JSONObject existingGroup = groupList.get(groupClientId);
					if (existingGroup == null) {
						groupList.put(groupClientId, group);
					}
				}
			}
		} catch (JSONException e) {
			Mlog.e(tag, "mapJsonGroups()", e);
			Crashlytics.logException(e);
		}
		return groupList;
	}

	/**
	 * Removes each server-listed "clientId" from the local group map, defaulting to -1 when the
	 * key is absent. If a JSONException interrupts the loop, earlier removals stand and the
	 * remaining items are still treated as missing.
	 */
	private void removeJsonItemsFromLocalGroup(Map<Integer, ScheduleItem> groupItems, JSONObject jsonGroupItems) {
		if (jsonGroupItems != null) {
			try {
				JSONArray items = jsonGroupItems.optJSONArray("items");
				if (items != null) {
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);
						int iCId = item.optInt("clientId", -1);
						groupItems.remove(iCId);
					}
				}
			} catch (JSONException e) {
				Mlog.e(tag, "removeJsonItemsFromLocalGroup()", e);
				Crashlytics.logException(e);
			}
		}
	}

	/**
	 * Converts all remaining items of one group to JSON through ScheduleHelper and enqueues a
	 * single upload request for the default user.
	 */
	private void uploadMissingItemsForGroup(User defaultUser, Map<Integer, ScheduleItem> missingItemsMap, Context context) {
		if (missingItemsMap != null && !missingItemsMap.isEmpty()) {
			ScheduleHelper scheduleHelper = new ScheduleHelper(((MyApplication)context.getApplicationContext()));
			List<ScheduleItem> scheduleItemsList = new ArrayList<>();
			scheduleItemsList.addAll(missingItemsMap.values());
			String jsonForItems = scheduleHelper.createJsonFromItemsList(scheduleItemsList);
			WebServiceHelper.createUploadMissingItemsRequest(jsonForItems, defaultUser).enqueueAndRun(context);
		}
	}
	//endregion
}
