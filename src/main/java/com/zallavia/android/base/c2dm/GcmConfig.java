/*
 * Holds the string constants shared by the push-message code, with no logic of its own.
 * GcmRegisterTask passes C2DM_SENDER to GoogleCloudMessaging.register when no usable token is
 * stored. GcmBroadcastReceiver reads the extra named by GCM_MESSAGE_TYPE from each incoming intent
 * and logs it before it starts GcmIntentService. The other constants are extra keys and their
 * expected values, so a changed string must match what the sender puts in each message.
 */
package com.zallavia.android.base.c2dm;

public class GcmConfig
{
	/**
	 * Sender ID given to GCM registration; the token that is stored and uploaded comes from
	 * registering with this ID.
	 */
	public static final String C2DM_SENDER = "YOUR_GCM_SENDER_ID";
	/**
	 * Sync Types
	 */
	public static final String TYPE_SYNC = "sync";
	public static final String TYPE_FREE_TEXT = "freeText";
	public static final String TYPE_HUMAN_API = "weldenor";
	public static final String TYPE_CROSS_ALARM = "crossAlarm";
	
	public static final String TYPE_SELF_SYNC = "selfSync";
	
	public static final String C2DM_PROTOCOL_ACTION_TYPE = "protocolActionType";
	public static final String C2DM_PROTOCOL_DOCTOR_NAME = "doctorName";
	
	/**
	 * add (complete medicine)
	 */
	public static final String TYPE_ADD = "add";
	/**
	 * add user
	 */
	public static final String TYPE_ADD_USER = "createUser";
	
	public static final String TYPE_CHECK_DUPLICATES = "checkDuplicates";
	/**
	 * remove (cancel complete medicine)
	 */
	public static final String TYPE_REMOVE = "remove";
	/**
	 * reset
	 */
	public static final String TYPE_RESET = "reset";
	public static final String TYPE_REQUEST_TOKEN = "requestAuthToken";
	/**
	 * Extra key read from every push intent by GcmBroadcastReceiver for its log line.
	 */
	public static final String GCM_MESSAGE_TYPE = "type";
	public static final String C2DM_VERSION = "version";
	public static final String C2DM_USER_FIELD_ID = "id";
	/**
	 * Same value as C2DM_USER_FIELD_ID, so both names read the one extra "id".
	 */
	public static final String C2DM_ADD_SERVERID_EXTRA = C2DM_USER_FIELD_ID;
	public static final String C2DM_ADD_ACCOUNT_EXTRA = "account";
	public static final String C2DM_ADD_FIRST_NAME_EXTRA = "firstname";
	public static final String C2DM_ADD_LAST_NAME_EXTRA = "lastname";
	public static final String C2DM_ADD_AVATAR_EXTRA = "avatar";
	public static final String C2DM_ADD_PHONE_EXTRA = "phone";
	public static final String C2DM_ADD_INVITE_CODE_EXTRA = "inviteCode";
	public static final String C2DM_ADD_GROUP_SERVER_ID = "groupServerId";
	public static final String C2DM_ADD_GROUP_CLIENT_ID = "groupClientId";
	
	public static final String C2DM_SYNC_ITEM_FIELD_SERVER_ID = "serverId";
	public static final String C2DM_SYNC_ITEM_STATUS_FIELD_ID = "status";
	public static final String C2DM_SYNC_ITEM_ACTUALTIME_FIELD_ID = "actualDateTime";
	public static final String C2DM_SYNC_ITEM_SNOOZECOUNTER_FIELD_ID = "snoozeCounter";
	/**
	 * Same key string as C2DM_SYNC_ITEM_ACTUALTIME_FIELD_ID, so both names refer to one
	 * "actualDateTime" extra.
	 */
	public static final String C2DM_MANUAL_ALARM_TIME = "actualDateTime";
	
	/**
	 * manual alarm
	 */
	public static final String TYPE_MANUAL_ALARM = "manualAlarm";
	
	public static final String TYPE_REFRESH_FEED = "refreshFeed";
	public static final String TYPE_MISSING_ITEM = "missingItem";
	public static final String TYPE_PROTOCOL = "protocolMessage";
	public static final String TYPE_NEW_VERSION = "newVersion";
	public static final String TYPE_REQUEST_DEV_LOG = "requestDevLog";
	public static final String TYPE_INVITE_USER = "inviteUser";
	public static final String TYPE_GROUP_SERVER_CREATED = "groupServerCreated";

	
}
