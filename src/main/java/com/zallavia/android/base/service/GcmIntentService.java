/*
 * Receives push messages on the IntentService's single worker thread and routes each one by its
 * "type" extra to a handler. Depending on the type, a handler updates the local database, starts
 * AlarmService or DevLogService, runs a web request, sets a Config preference, posts a bus event,
 * or shows a notification through NotificationHelper. onHandleIntent filters on the GCM message
 * type, and handleGcmMessage keeps the service registered on the event bus while a handler runs
 * and catches whatever the handler throws. Handlers share no fields, only the DatabaseManager
 * singleton, Config preferences and the bus. Most inputs arrive as string extras parsed with
 * Integer.valueOf, so a missing or non-numeric extra throws into the nearest catch.
 */
package com.zallavia.android.base.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.apptimize.Apptimize;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.activities.CrossAlarmActivity;
import com.zallavia.android.base.activities.MainActivity;
import com.zallavia.android.base.activities.WeldeNorImportMedsActivity;
import com.zallavia.android.base.c2dm.GcmBroadcastReceiver;
import com.zallavia.android.base.client.enums.GroupState;
import com.zallavia.android.base.client.fragments.ConnectedToUserDialog;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.ConnectedToUserEvent;
import com.zallavia.android.base.eventbus.WeldeNorEvent;
import com.zallavia.android.base.feed.cards.MedfriendAlertCard;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.NotificationHelper;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.base.managerobjects.UsersManager;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;

import java.sql.SQLException;

public class GcmIntentService extends IntentService
{

    /**
     * Log tag used by every Mlog call here except the one in handleNewVersionMessage, which uses
     * its own tag.
     */
    public static final String tag = "gcm.service";


    /**
     * IntentService is created by the system through this no-arg constructor; the name passed up
     * labels its worker thread.
     */
    public GcmIntentService()
    {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The worker thread handles one intent at a time, so handlers may block, as
        // handleRefreshFeed does with runBlocking.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Only the "gcm" type carries a payload for dispatch; send errors and deleted-message
        // notices are only logged, and an intent with empty extras skips straight to completion.
        String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty())
        {
            if ("send_error".equals(messageType))
            {
                Mlog.e(tag, "GCM: MESSAGE_TYPE_SEND_ERROR");
            }
            else if ("deleted_messages".equals(messageType))
            {
                Mlog.e(tag, "GCM: MESSAGE_TYPE_DELETED");
            }
            else if ("gcm".equals(messageType))
            {
                handleGcmMessage(intent);
            }
        }
        Mlog.i(tag, "Completed GcmIntentService");
        // Tells the receiver this intent is finished so any wake lock held for it can be dropped;
        // it comes after dispatch so the device stays awake while the handler works.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    private void handleGcmMessage(Intent intent)
    {
        // Registration covers the whole dispatch and is undone at the end; the catch below takes
        // every Exception, so unregister is still reached when a handler throws one.
        BusProvider.getInstance().register(this);
        try {
            // A null or unrecognised type matches no branch, so the message is ignored apart from
            // the log line; "reset" reaches a handler with an empty body.
            String action = intent.getExtras().getString("type");
            Mlog.i(tag, "handleGcmMessage: " + action);
            if ("sync".equals(action)) {
                handleSyncMessage(this, intent);
            } else if ("add".equals(action)) {
                handleAddMessage(this, intent);
            } else if ("reset".equals(action)) {
                handleResetMessage(this, intent);
            } else if ("groupServerCreated".equals(action)) {
                handleGroupServerActivityMessage(this, intent, GroupState.SERVER);
            } else if ("crossAlarm".equals(action)) {
                handleCrossAlarmMessage(this, intent);
            } else if ("createUser".equals(action)) {
                handleAddUserMessage(this, intent);
            } else if ("remove".equals(action)) {
                handleRemoveMessage(this, intent);
            } else if ("manualAlarm".equals(action)) {
                handleManualAlarmMessage(this, intent);
            } else if ("checkDuplicates".equals(action)) {
                handleCheckDuplicatesMessage(this, intent);
            } else if ("newVersion".equals(action)) {
                handleNewVersionMessage(this, intent);
            } else if ("inviteUser".equals(action)) {
                handleInvitedUserMessage(this, intent);
            } else if ("selfSync".equals(action)) {
                handleSelfSync(this, intent);
            } else if ("protocolMessage".equals(action)) {
                handleProtocolAction(this, intent);
            } else if ("missingItem".equals(action)) {
                handleMissingItem(intent);
            } else if ("refreshFeed".equals(action)) {
                handleRefreshFeed(intent);
            } else if ("freeText".equals(action)) {
                handleFreeText(intent);
            } else if ("requestDevLog".equals(action)) {
                handleRequestDevLog(intent);
            } else if ("requestAuthToken".equals(action)) {
                handleRequestToken();
            } else if ("weldenor".equals(action)) {
                handleWeldeNor(this);
            }
        }
        catch (Exception ex) {
            // Exceptions that a handler lets escape land here, such as SQLException from
            // handleInvitedUserMessage or NumberFormatException from handleAddUserMessage. They
            // are logged and reported to Crashlytics wrapped as "GCM error", never rethrown.
            Mlog.e(tag, "handleGcmMessage()", ex);
            Crashlytics.logException(new Exception("GCM error", ex));
        }
        BusProvider.getInstance().unregister(this);
    }


    private void handleRequestDevLog(Intent intent)
    {
        try {
            // DevLogService is started only when the pushed "id" equals the server id of the
            // default user, so one broadcast request reaches just the matching device.
            String serverIdStr = intent.getStringExtra("id");
            Integer serverId = null;
            try {
                // An unparsable id leaves serverId null.
                serverId = Integer.valueOf(serverIdStr);
            }
            catch (NumberFormatException nfe) {}
            int currentUserId = ((MyApplication) getApplication()).getDefaultUser().getServerId();
            // serverId is unboxed for this int comparison, so a null from the failed parse throws
            // NullPointerException, which the outer catch logs and no service starts. Example: id
            // "42" while the default user's server id is 42 starts DevLogService; "43" does
            // nothing.
            if (currentUserId == serverId) {
                Mlog.d(tag, "Starting DevLogService");
                Intent logServiceLauncher = new Intent(this, DevLogService.class);
                startService(logServiceLauncher);
            }
        } catch (Exception e) {
            Mlog.e(tag, "Error handling dev log push request", e);
        }
    }

    private void handleFreeText(Intent intent)
    {
        try {
            String title = intent.getStringExtra("title");
            // Covers both a missing and an empty title; no default is applied to the message body.
            if (TextUtils.isEmpty(title)) {
                title = "New Message";
            }

            String message = intent.getStringExtra("message");

            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("stop_service_from_notification", true);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 8 with FLAG_UPDATE_CURRENT means a later free-text push reuses this
            // PendingIntent and replaces its extras, rather than creating a second one.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 8, i, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationHelper.showNotification(message, title, 6, R.drawable.ic_stat_icon_status_bar2, R.drawable.ic_ntf_pill, null, this, contentIntent);
        }
        catch (Exception e) {
            Mlog.e(tag, "Error handling free text message", e);
        }
    }

    private void handleRefreshFeed(Intent intent)
    {
        try {
            // runBlocking performs the feed request on this worker thread before the handler
            // returns; failures are only logged.
            WebServiceHelper.createGetFeedRequest(this).runBlocking(this);
        } catch (Exception e) {
            Mlog.e(tag, "Error handling refresh feed", e);
        }
    }

    private void handleMissingItem(Intent intent)
    {
        // This event is sent outside the try, so it is recorded even when building or running the
        // request throws.
        AnalyticsHelper.sendGA("Development", "Missing item request from server");
        try {
            Mlog.i(tag, "handle missing item push: run MISSING_ITEMS_SYNC_SELF");
            AnalyticsHelper.sendGA("Development", "Sync missing items", "start on push ntf");
            WebServiceHelper.createCheckMissingItemsRequest(this).enqueueAndRun(this);
        } catch (Exception e) {
            Mlog.e(tag, "Error handling missing item", e);
        }
    }

    private void handleGroupServerActivityMessage(Context context, Intent intent, GroupState newStatus)
    {
        ScheduleGroup group = new ScheduleGroup();
        try
        {
            Mlog.d(tag, "got group server activity, new state: " + newStatus);
            // The group is found by its local client id here, unlike handleRemoveMessage, which
            // looks groups up by server id.
            int clientId = Integer.valueOf(intent
                    .getExtras().getString("groupClientId"));
            group = DatabaseManager.getInstance().getScheduleGroupById(
                    clientId);
            // An unknown client id leaves the database untouched. Example: groupClientId "5" and
            // groupServerId "900" give local group 5 server id 900 and the passed state, which its
            // only caller sets to SERVER.
            if (group != null) {
                group.setServerId(Integer.valueOf(intent
                        .getExtras().getString("groupServerId")));
                group.setState(newStatus);
                DatabaseManager.getInstance().updateScheduleGroup(group);
            }

        }
        catch (Exception e)
        {
            Mlog.e(tag, "Error adding schedule group from server", e);
        }
    }

    private void handleCrossAlarmMessage(Context context, Intent intent)
    {
        try
        {
            Mlog.d(tag, "got cross alarm message");
	        // The user is identified by "id" and the dose item by "serverId", both server ids; a
	        // non-numeric value throws to the outer catch, which reports "fail (other)".
	        int userServerId = Integer.valueOf(intent.getStringExtra("id"));
	        int itemServerId = Integer.valueOf(intent.getStringExtra("serverId"));

	        boolean shouldRunFullSync = false;
	        User user = DatabaseManager.getInstance().getUserByServerId(userServerId);
	        ScheduleItem item = null;
	        // Only a thrown SQLException marks the item as missing and schedules a full sync; a
	        // lookup that simply returns null leaves the flag false.
	        try {
		        item = DatabaseManager.getInstance().getScheduleDataByServerId(itemServerId);
	        } catch (SQLException e) {
		        shouldRunFullSync = true;
		        Mlog.w(tag, "Item not found on cross alarm. Triggering FSnS");
	        }

	        // The notification depends only on the user being known; the feed card needs the item
	        // as well. Example: user found and item lookup throws, so the notification is shown
	        // without an item, "success (no item)" is sent, and the full sync still runs.
	        if (user != null) {
		        showCrossAlarmNotification(user, item, context);
		        if(item!=null) {
			        MedfriendAlertCard.addMedfriendCard(user, item.getGroup(), item);
			        AnalyticsHelper.sendGA("Development", "CrossAlarm push", "success");
		        } else {
			        AnalyticsHelper.sendGA("Development", "CrossAlarm push", "success (no item)");
		        }
	        } else {
		        AnalyticsHelper.sendGA("Development", "CrossAlarm push", "fail (no user)");
		        shouldRunFullSync = true;
		        Mlog.w(tag, "User not found on cross alarm. Triggering FSnS");
	        }

	        // A full sync is triggered when either the user is unknown or the item lookup failed.
	        if (shouldRunFullSync)
	        {
		        GeneralHelper.triggerFullsyncNotself(this);
	        }
        }
        catch (Exception e)
        {
	        Mlog.e(tag, "Error handling cross alarm message", e);
	        Crashlytics.logException(new Exception("Error handling CrossAlarm push", e));
	        AnalyticsHelper.sendGA("Development", "CrossAlarm push", "fail (other)");
        }
    }

	private void showCrossAlarmNotification(User user, ScheduleItem item, Context context) {
		Bundle extras = new Bundle();
		// The user and item travel as extras so CrossAlarmActivity can show the popup for that
		// person and dose; item may be null.
		Intent intent = new Intent(this, CrossAlarmActivity.class);
		intent.putExtra("like_to_show_popup", true);
		intent.putExtra("handledCrossAlarmUser", user);
		intent.putExtra("item", item);
		intent.putExtras(extras);
		// Request code 7 with FLAG_UPDATE_CURRENT: a second cross alarm replaces the user and item
		// extras, so tapping an older notification of this kind opens the latest one.
		PendingIntent pendingIntent = PendingIntent.getActivity(this,
				7, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The cast requires UIHelper.getAvatar to return a BitmapDrawable; anything else throws
		// ClassCastException into handleCrossAlarmMessage's catch.
		Bitmap avatarBitmap = ((BitmapDrawable) UIHelper.getAvatar(user, this)).getBitmap();

		String title = getResources().getString(R.string.title_medfriend_alert);
		String userName = StringHelper.getUserNameOrDefault(user, context);
		// The message embeds the user's name, or the default that StringHelper supplies when there
		// is none.
		String message = getResources().getString(R.string.medfriend_forgot_message, userName);

		NotificationHelper.showNotification(message, title, 8, R.drawable.ic_stat_icon_status_bar2, avatarBitmap, null, context, pendingIntent, false, 0);
	}


    private void handleAddMessage(Context context, Intent intent)
    {
        try
        {
            // Nothing is stored here; AlarmService receives the group's server id as an Integer
            // under "handledScheduledGroup" and acts on the "set_external_med_and_group" action.
            Intent alarmServiceIntent = new Intent(context, AlarmService.class);
            alarmServiceIntent.putExtra("handledScheduledGroup",
                    Integer.valueOf(intent.getExtras().getString("groupServerId")));
            alarmServiceIntent.putExtra("newuser", false);
            alarmServiceIntent.setAction("set_external_med_and_group");
            context.startService(alarmServiceIntent);
        }
        catch (Exception e)
        {
            Mlog.e(tag, "handleAddMessage: Error adding schedule group from server", e);
        }

    }


    private void handleManualAlarmMessage(Context context, Intent intent)
    {
        try
        {
            Intent alarmServiceIntent = new Intent(context, AlarmService.class);
            // "actualDateTime" must be a decimal long and is passed as the alarm time in
            // milliseconds; a non-numeric value throws NumberFormatException, which is logged, and
            // no service starts.
            alarmServiceIntent.putExtra("nextAlarmDateInMillis",
                    Long.valueOf(intent.getExtras().getString("actualDateTime")).longValue());
            alarmServiceIntent.setAction("launch_alarm");
            context.startService(alarmServiceIntent);
        }
        catch (Exception e)
        {
            Mlog.e(tag, "handleManualAlarmMessage: Error handling manual alarm message", e);
        }

    }

    private void handleCheckDuplicatesMessage(Context context, Intent intent)
    {
        try
        {
            Mlog.d(tag, "handleCheckDuplicatesMessage start");
            // This handler only records a true flag in Config; no duplicate check runs here.
            Config.saveCheckDuplatesPref(true, context);
        }
        catch (Exception e)
        {
            Mlog.e(tag, "handleCheckDuplicatesMessage: Error handling manual alarm message", e);
        }
    }

    /*
     *
     * check for the defined app new version and notify the user to move to the application store
     */
    private void handleNewVersionMessage(Context context, Intent intent)
    {
        Mlog.d("handleNewVersionMessage", "new version start");

        PackageInfo pInfo = null;
        // currentVersion stays 0 if the package lookup fails, so any positive pushed version then
        // triggers the notification.
        int currentVersion = 0;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String newVersionStr = intent.getExtras().getString("version");


        // Parsing sits outside any try, so a missing or non-numeric "version" throws up to
        // handleGcmMessage and is reported. Example: installed versionCode 120 with pushed "121"
        // shows the notification; "120" or lower shows nothing.
        int newVersion = Integer.parseInt(newVersionStr);

        if (newVersion > currentVersion) {
            // Tapping opens the store path built by Config through ACTION_VIEW instead of an app
            // activity.
            Intent storeIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(Config.createStoreRatePath(this)));
            storeIntent.putExtra("stop_service_from_notification", true);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 1, storeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            String title = context.getString(R.string.title_newversion, context.getString(R.string.app_inapp_name));
            String message = context.getString(R.string.message_newversion);
            String sound = Settings.System.DEFAULT_NOTIFICATION_URI.toString();

            NotificationHelper.showNotification(message, title, 6,  R.drawable.ic_stat_icon_status_bar2, R.drawable.ic_ntf_pill, sound, getApplicationContext(), contentIntent);
        }
    }


    private void handleRemoveMessage(Context context, Intent intent)
    {
        ScheduleGroup group = new ScheduleGroup();
        try
        {
            // Looked up by server id; an unknown id leaves group null and nothing is sent.
            group = DatabaseManager.getInstance().getScheduleGroupByServerId(
                    Integer.valueOf(intent.getExtras().getString("groupServerId")));
            if(group!=null) {
                Intent alarmServiceIntent = new Intent(context, AlarmService.class);
                // The same "handledScheduledGroup" key that handleAddMessage fills with an Integer
                // carries a whole ScheduleGroup here, so AlarmService must read it according to
                // the action.
                alarmServiceIntent.putExtra("handledScheduledGroup", group);
                alarmServiceIntent.setAction("remove_external_group");
                context.startService(alarmServiceIntent);
            }
        }
        catch (Exception e)
        {
            Mlog.e(tag, "handleRemoveMessage: Error adding schedule group from server", e);
        }

    }

    /**
     * Reset is not in use
     */
    @Deprecated
    private void handleResetMessage(Context context, Intent intent)
    {
    }


    private void handleSyncMessage(Context context, Intent intent)
    {
        try
        {
            Integer id = Integer.valueOf(intent.getExtras().getString("serverId"));
            // A lookup that throws skips the update, the card removal and the broadcast, and the
            // catch below only logs it.
            ScheduleItem item = DatabaseManager.getInstance().getScheduleDataByServerId(id);
            Mlog.d(tag, "handleSyncMessage: found item with server ID " + id);
            // Status, actual time and snooze count are overwritten with the pushed values;
            // string2Date decides how "actualDateTime" is parsed.
            item.setStatus(intent.getExtras().getString("status"));
            item.setActualDateTime(StringHelper.string2Date(intent.getExtras().getString("actualDateTime")));
            item.setSnoozeCounter(Integer.valueOf(intent.getExtras().getString("snoozeCounter")));
            DatabaseManager.getInstance().updateSchedule(item);
            // Card removal has its own try so that a failure there still lets the "syncupdate"
            // broadcast go out.
            try
            {
                MedfriendAlertCard.removeMedfriendCard(item.getGroup().getUser(), item.getGroup(), item);
            }
            catch (Exception ex)
            {
                Mlog.e(tag, "error removing medfriend alert feed card", ex);
            }

            Mlog.d(tag, "handleSyncMessage: Sending broadcast message of new sync");
            // Sent only after the item is saved, so receivers that reload see the new status.
            Intent completeBroadcast = new Intent("syncupdate");
            context.sendBroadcast(completeBroadcast);
            Mlog.d(tag, "handleSyncMessage: finished updating item id " + item.getId());
        }
        catch (Exception e)
        {
            Mlog.e(tag, "handleSyncMessage: Data error", e);
        }

    }



    private void handleAddUserMessage(Context context, Intent intent)
    {
        String email = intent.getExtras().getString("account");
        String phone = intent.getExtras().getString("phone");
        // Parsed outside the try, so a missing "id" throws to handleGcmMessage and no user is
        // saved or notified.
        Integer userServerId = Integer.valueOf(intent.getExtras().getString("id"));

        Mlog.d(tag, "user " + email + " has been registered");
        User user = null;
        // A server id of 0 falls back to matching by account email.
        if (userServerId != 0) {
            user = DatabaseManager.getInstance().getUserByServerId(userServerId);
        }
        else {
            user = DatabaseManager.getInstance().getUserByAccount(email);
        }

        // Only a newly created user takes name and avatar from the push; an existing user keeps
        // its own, though email, server id, phone and sync settings below are overwritten on both.
        if (user == null) {
            user = new User();
            String firstName = intent.getExtras().getString("firstname");
            String lastName = intent.getExtras().getString("lastname");
            String name = firstName + " " + lastName;
            user.setName(name);
            String imageName = intent.getExtras().getString("avatar");
            user.setImageName(imageName);
        }

        user.setEmail(email);
        user.setServerId(Integer.valueOf(intent.getExtras().getString("id")));
        user.setPhone(phone);
        user.setSyncOnly(false);
        user.setRelationType(User.RELATION_TYPE.MED_FRIEND);
        user.setDefaultSyncTo(true);
        try
        {
            // An id of 0 means the user has no local row yet; only that insert path broadcasts
            // "newuser".
            if (user.getId() == 0)
            {
                DatabaseManager.getInstance().addUserOrUpdateByEmail(user);
                Intent newUserBroadcast = new Intent("newuser");
                context.sendBroadcast(newUserBroadcast);
            }
            else
            {
                DatabaseManager.getInstance().updateUser(user);
            }

        }
        catch (DatabaseManager.UserExistsException e)
        {
            Mlog.d(tag, "adding user: user already exists");
        }
        catch (Exception e)
        {
            Mlog.e(tag, "handleAddUserMessage", e);
        }


        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intentAction = new Intent(this, MainActivity.class);


        intentAction.putExtra("stop_service_from_notification", true);
        // The whole user object is passed so MainActivity can act on the joined user.
        intentAction.putExtra("newUser", user);
        intentAction.putExtra("newUserKey", "newUser");


        intentAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1 with FLAG_UPDATE_CURRENT on a MainActivity intent matches the
        // PendingIntents built in handleInvitedUserMessage and handleWeldeNor, because extras and
        // flags are not part of that match; the latest call's extras win for all of them.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);

        // The title takes the user's name and the app name as format arguments.
        String title = getString(R.string.title_medfriend_joined, user.getName(),
                getString(R.string.app_inapp_name));

        String message = getString(R.string.notification_medfriend_action);
        String sound = Settings.System.DEFAULT_NOTIFICATION_URI.toString();

        NotificationHelper.showNotification(message, title, 6,  R.drawable.ic_stat_icon_status_bar2, R.drawable.ic_ntf_pill, sound, getApplicationContext(), contentIntent);
        AnalyticsHelper.sendGA("User", "User Has Joined dialod", "show notification");

    }


    /**
     * Handle invited user message. Create or update the user, add it to the data base and send broadcast message.
     * @throws java.sql.SQLException
     */
    private void handleInvitedUserMessage(Context context, Intent intent) throws SQLException {
        String email = intent.getExtras().getString("account");
        String inviteCode = intent.getExtras().getString("inviteCode");
        // A user found by invite code is a local placeholder whose display settings, phone and
        // medfriend email are copied onto the real user; it is deleted later, once the real user
        // is saved. The lookup's SQLException propagates to handleGcmMessage.
        User userByInviteCode = DatabaseManager.getInstance().getUserByInviteCode(inviteCode);

        Mlog.d(tag, "user " + email + " has been registered");
        User user = DatabaseManager.getInstance().getUserByAccount(email);
        // An inactive user is replaced by a fresh object, so the save below follows the id check
        // on that new object rather than updating the inactive row.
        if (user == null || !user.isActive()) {
            user = new User();
            String firstName = intent.getExtras().getString("firstname");
            String lastName = intent.getExtras().getString("lastname");
            String name = firstName + " " + lastName;
            user.setName(name);
            String imageName = intent.getExtras().getString("avatar");
            user.setImageName(imageName);
        }
        if (userByInviteCode != null) {
            user.setBackgroundId(userByInviteCode.getBackgroundId());
            user.setColorId(userByInviteCode.getColorId());
            user.setDefaultSyncTo(userByInviteCode.isDefaultSyncTo());
            user.setPhone(userByInviteCode.getPhone());
            user.setMedFriendEmail(userByInviteCode.getMedFriendEmail());
        } else {
            // Without a placeholder, one color index is used for both background and color, and
            // syncing to this user defaults to on.
            int colorId = UIHelper.getNextColorIndex(this);
            user.setBackgroundId(colorId);
            user.setColorId(colorId);
            user.setDefaultSyncTo(true);
        }
        user.setEmail(email);
        user.setServerId(Integer.valueOf(intent.getExtras().getString("id")));
        user.setSyncOnly(false);
        user.setRelationType(User.RELATION_TYPE.MED_FRIEND);
        // Marking the user active means a repeat invite finds it as active through the check
        // above.
        user.setActive(true);
        try {
            if (user.getId() == 0) {
                DatabaseManager.getInstance().addUserOrUpdateByEmail(user);
                Intent newUserBroadcast = new Intent("newuser");
                context.sendBroadcast(newUserBroadcast);
            } else {
                DatabaseManager.getInstance().updateUser(user);
            }
        } catch (DatabaseManager.UserExistsException e) {
            Mlog.w(tag, "adding user: user already exists");
            // A duplicate returns early, skipping the notification, event, placeholder deletion
            // and full sync; other exceptions are logged and return early the same way.
            return;
        } catch (Exception e) {
            Mlog.e(tag, "handleAddUserMessage", e);
            return;
        }


        Intent intentAction = new Intent(this, MainActivity.class);

        intentAction.putExtra("stop_service_from_notification", true);
        intentAction.putExtra("newUser", user);
        intentAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1,
                intentAction, PendingIntent.FLAG_UPDATE_CURRENT);
        // The title is built with String.format around the user's name.
        String title = String.format(getString(R.string.title_medfriend_added),
                user.getName());

        String message = getString(R.string.notification_medfriend_action);
        String sound = Settings.System.DEFAULT_NOTIFICATION_URI.toString();

        NotificationHelper.showNotification(message, title, 6, R.drawable.ic_stat_icon_status_bar2,
                R.drawable.ic_ntf_pill, sound, getApplicationContext(), contentIntent);

        ConnectedToUserEvent event = new ConnectedToUserEvent();
        event.successs = true;
        event.user = user;
        event.isInviter = true;

        // The key combines the user's server id with true, matching the isInviter flag set on the
        // event.
        Config.setShowHorrayDialogForUser(ConnectedToUserDialog.mfToString(user.getServerId(), true), this);

        // The placeholder is removed before the event is posted and the sync runs.
        if (userByInviteCode != null) {
            DatabaseManager.getInstance().deleteUser(userByInviteCode);
        }

        // Posted while handleGcmMessage still has the service registered on the bus.
        BusProvider.getInstance().post(event);
        // A full sync follows so the new medfriend's data is fetched.
        GeneralHelper.triggerFullsyncNotself(this);
        AnalyticsHelper.sendGA("User", "Added you dialod", "show notification");
        Apptimize.track("med friend synced");
    }

    private void handleSelfSync(Context context, Intent intent)
    {
        AnalyticsHelper.sendGA("Development", "Sync missing items", "start on 'self sync' push ntf");
        // Unlike handleMissingItem there is no local try, so a failure here goes to
        // handleGcmMessage's catch and is reported to Crashlytics.
        WebServiceHelper.createCheckMissingItemsRequest(this).enqueueAndRun(this);
    }

    private void handleProtocolAction(Context context, Intent intent)
    {
        String action = intent.getExtras().getString("protocolActionType");
        String name = intent.getExtras().getString("doctorName");
        // The preference is set before the notification, so it is recorded even if building the
        // notification fails.
        Config.saveBooleanPref("PREF_KEY_SHOW_PROTOCOL_ACTION", true, context);
        showProtocolMessageNotification(name, action, context);
    }

    private void showProtocolMessageNotification(String name, String action, Context context)
    {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("stop_service_from_notification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT cancels any matching MainActivity PendingIntent with request code 1
        // and creates a new one, so taps on earlier notifications that used it no longer fire.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The message starts with the doctor's name and a space; an action type outside the three
        // below leaves only that prefix. Example: "PENDING_USER_APPROVAL_UPDATE" appends the
        // update-treatment text.
        String message = (name + ' ');
        String title = getString(R.string.protocol_ntf_title, name);

        if ("PENDING_USER_APPROVAL_ADD".equals(action))
        {
            message += getString(R.string.protocol_ntf_new_treatment);
        }
        else if ("PENDING_USER_APPROVAL_UPDATE".equals(action))
        {
            message += getString(R.string.protocol_ntf_update_treatment);
        }
        else if ("ACTIVE_MARKED_FOR_DELETION".equals(action))
        {
            message += getString(R.string.protocol_ntf_stop_treatment);
        }

        String sound = Settings.System.DEFAULT_NOTIFICATION_URI.toString();

        NotificationHelper.showNotification(message, title, 6,  R.drawable.ic_stat_icon_status_bar2, R.drawable.ic_ntf_pill, sound, getApplicationContext(), contentIntent);
    }

    private void handleRequestToken()
    {
        // Clearing tokens is left to UsersManager; no notification is shown.
        UsersManager.resetAllTokens(this);
    }

    private void handleWeldeNor(Context context)
    {
        Mlog.i(tag, "human api push");
        new AloomaWrapper().trackEvent("human api notification sent");

        // The stored value and the value carried by the WeldeNorEvent posted below are the same.
        Config.saveIntPref("human_api_data_available", WeldeNorImportMedsActivity.WELDENOR_DATA_STATUS_AVAILABLE, context);

        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = getString(R.string.meds_summary_success_title);
        String message = getString(R.string.human_api_notification_message);
        String sound = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
        NotificationHelper.showNotification(message, title, 6, R.drawable.ic_stat_icon_status_bar2, R.drawable.ic_ntf_pill, sound, getApplicationContext(), contentIntent);

        // Posted while handleGcmMessage keeps the service registered, after the notification has
        // been shown.
        BusProvider.getInstance().post(new WeldeNorEvent(WeldeNorImportMedsActivity.WELDENOR_DATA_STATUS_AVAILABLE));
    }

}
