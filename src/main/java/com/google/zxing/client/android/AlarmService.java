/*
 * Runs the app's reminder, schedule, account, user, doctor, appointment, protocol and sync work on
 * one background worker thread, one intent at a time. onHandleIntent reads the intent's action and
 * extras and hands them to one handler method per action. Most handlers first write through
 * DatabaseManager, then queue or wait on a WebServiceHelper request, then call setNextAlarm so the
 * single pending reminder alarm matches the stored items, and last tell the screens through a bus
 * event or a broadcast. Reminder alarms come back to this same service as "launch_alarm" intents.
 * A SharedPreferences counter, keyed by the alarm time, limits how many times an alarm's
 * notification is repeated.
 */
package com.google.zxing.client.android;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.zallavia.android.base.client.enums.GroupState;
import com.zallavia.android.base.client.net.response.ImportMedsResponse;
import com.zallavia.android.base.dataobjects.ApiAppointment;
import com.zallavia.android.base.dataobjects.Appointment;
import com.zallavia.android.base.dataobjects.Protocol;
import com.zallavia.android.base.dataobjects.ReportObject;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.VitalsItem;
import com.zallavia.android.base.client.net.response.AddMedfriendResponse;
import com.zallavia.android.base.client.net.response.GetFeedResponse;
import com.zallavia.android.base.client.net.response.LoginResponse;
import com.zallavia.android.base.client.net.response.PdfResponse;
import com.zallavia.android.base.client.net.response.handlers.UserResponseHandler;
import com.zallavia.android.base.dataobjects.Appointment;
import com.zallavia.android.base.dataobjects.Doctor;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.AppointmentUpdatedEvent;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.DoctorUpdatedEvent;
import com.zallavia.android.base.eventbus.FeedBadgeCount;
import com.zallavia.android.base.eventbus.GroupSavedEvent;
import com.zallavia.android.base.eventbus.HaJsonObjectEvent;
import com.zallavia.android.base.eventbus.HumiraGroupSavedEvent;
import com.zallavia.android.base.eventbus.InternalUserAddedEvent;
import com.zallavia.android.base.eventbus.ReloadFeedEvent;
import com.zallavia.android.base.eventbus.ReportGeneratedEvent;
import com.zallavia.android.base.eventbus.SuspendResumeGroupEvent;
import com.zallavia.android.base.eventbus.UpdateGroupStockEvent;
import com.zallavia.android.base.eventbus.VitalsItemUpdatedEvent;
import com.zallavia.android.base.eventbus.UserDeletedEvent;
import com.zallavia.android.base.eventbus.UserInvitedEvent;
import com.zallavia.android.base.eventbus.UserUpdatedEvent;
import com.zallavia.android.base.feed.cards.AppointmentReminderFeedCard;
import com.zallavia.android.base.feed.cards.RefillCard;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.NotificationHelper;
import com.zallavia.android.base.helpers.ReportEmailHelper;
import com.zallavia.android.base.helpers.ScheduleHelper;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;
import com.zallavia.android.pain.R;
import com.zallavia.jsonobjects.ProtocolUserActon;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import android.text.TextUtils;
import com.zallavia.android.base.client.net.response.LoginResponse;
import com.zallavia.android.base.client.net.response.Response;
import com.zallavia.android.base.client.net.response.handlers.ConnectToUserResponseHandler;
import com.zallavia.android.base.client.net.response.handlers.UserResponseHandler;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.eventbus.FacebookLoginResultEvent;
import com.zallavia.android.base.eventbus.FacebookUserNotFoundEvent;
import com.zallavia.android.base.eventbus.PasswordResetEvent;
import com.zallavia.android.base.eventbus.UserLoggedInEvent;
import com.zallavia.android.base.eventbus.UserRegisteredEvent;
import com.zallavia.android.base.helpers.AuthHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;
import com.zallavia.android.client.MyApplication;

/**
 * The app's command service (despite the package name): every reminder, item, group, user,
 * doctor, appointment and sync action the screens send arrives here as an intent action and is
 * handled one at a time on the service's worker thread.
 */
public class AlarmService extends IntentService {

    /**
     * Used three ways: as the worker thread's name through the constructor, as the log tag, and as
     * the name of the SharedPreferences file that holds the alarm repeat counters.
     */
    private static final String TAG = "AlarmService";

    /**
     * Public so that the static helpers below and other classes can build intents that
     * onHandleIntent recognises; appointmentPendingIntent uses this one.
     */
    public static final String ACTION_LAUNCH_APPOINTMENT_ALARM = "launch_appointment_alarm";
    public static final String ACTION_ADD_FIRST_MEDICINE_NTF = "add_first_medicine_ntf";
    public static final String EXTRA_APPOINTMENT = "appointment";
    /**
     * The same key carries a ScheduleGroup for the group actions but an Integer server id for
     * "set_external_med_and_group", so the value type depends on the action.
     */
    public static final String EXTRA_GROUP = "handledScheduledGroup";
    /**
     * Holds the alarm's wall-clock time in milliseconds; launchAlarm uses that time both to find
     * the due items and as the notification id.
     */
    public static final String EXTRA_NEXT_ALARM_DATE = "nextAlarmDateInMillis";
    public static final String EXTRA_REPEAT = "repeat";
    /**
     * Has the same value as the "handledUser" literal that the login and register cases read.
     */
    public static final String EXTRA_USER = "handledUser";
    public static final String EXTRA_MED_FRIEND = "medFriend";
    public static final String EXTRA_DOCTOR = "doctor";
    /**
     * Sent in this order around the blocking full sync, so a screen can show progress between the
     * two.
     */
    public static final String BROADCAST_FULLSYNC_START = "BROADCAST_FULLSYNC_START";
    public static final String BROADCAST_FULLSYNC_END = "BROADCAST_FULLSYNC_END";

    // The screens are named rather than referenced so the service does not depend on them.
    static final String NEW_ALARM_ACTIVITY = "com.zallavia.android.base.activities.NewAlarmActivity";
    static final String MAIN_ACTIVITY = "com.zallavia.android.base.activities.MainActivity";
    static final String ADD_FIRST_MED_ACTIVITY = "com.zallavia.android.base.activities.AddFirstMedActivity";

    /**
     * Every main-alarm PendingIntent uses request code 0 with the same explicit intent, and extras
     * are not compared when intents are matched, so there is only ever one main alarm: each set
     * replaces it and any cancel with code 0 removes it.
     */
    private static final int NEXT_ALARM_REQUEST = 0;
    /**
     * The full key is this prefix plus the alarm time, e.g. an alarm at 1000 ms uses
     * "repeat_count_1000"; cancelNotificationAndTimer removes it.
     */
    private static final String PREF_REPEAT_COUNT = "repeat_count_";

    /** Hours after the first start when the "add your first medicine" reminder shows. */
    private static final long ADD_FIRST_MEDICINE_DELAY = 24 * 60 * 60 * 1000L;
    /**
     * Serves both as the PendingIntent request code and as the notification id, so
     * scheduleAddFirstMedicineNtf and showAddFirstMedicineNtf refer to the same alarm and the same
     * notification.
     */
    private static final int ADD_FIRST_MEDICINE_REQUEST = 7;

    /**
     * Android needs a no-argument constructor to create the service; the name given to
     * IntentService names the worker thread.
     */
    public AlarmService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing intent or a missing action is not an error: it is taken as a request to re-arm
        // the next reminder alarm.
        String action = intent == null ? null : intent.getAction();
        Mlog.d(TAG, "action: " + action);
        if (action == null) {
            setNextAlarm();
            return;
        }
        // Only SQLException is caught here; runtime exceptions from a handler, such as a failed
        // cast of an extra, leave onHandleIntent.
        try {
            switch (action) {
                case "login_email":
                    loginEmail((User) intent.getSerializableExtra("handledUser"), intent.getBooleanExtra("loginFromGuest", false));
                    break;
                case "register_email":
                    registerEmail((User) intent.getSerializableExtra("handledUser"), intent.getBooleanExtra("convertGuest", false));
                    break;
                case "login_facebook":
                    loginFacebook((User) intent.getSerializableExtra("handledUser"), intent.getBooleanExtra("loginFromGuest", false));
                    break;
                case "register_facebook":
                    registerFacebook((User) intent.getSerializableExtra("handledUser"), intent.getBooleanExtra("convertGuest", false));
                    break;
                case "reset_pwd":
                    resetPassword(intent.getStringExtra("email"));
                    break;
                case "set_next_alarm":
                    setNextAlarm();
                    break;
                case "launch_alarm":
                    // If the time extra is missing, the current time is used, so getEqualPills
                    // looks for items at this moment.
                    launchAlarm(intent.getLongExtra(EXTRA_NEXT_ALARM_DATE, System.currentTimeMillis()),
                            intent.getBooleanExtra(EXTRA_REPEAT, false));
                    break;
                case "alarm_back_pressed":
                    // The popup gets the alarm time as "launch_alarm_id" from launchAlarm; a
                    // snooze of -1 (the default) or 0 means the popup closes without snoozing.
                    alarmBackPressed(intent.getLongExtra("launch_alarm_id", 0), intent.getIntExtra("alarm_snooze_min", -1));
                    break;
                case "cancel_notification_and_timer":
                    // The id is the alarm time that launchAlarm used for the notification, so it
                    // also identifies the repeat timer.
                    cancelNotificationAndTimer(intent.getLongExtra("notificationId", 0));
                    break;
                // All seven item actions share one loader and one save path in handleItemAction,
                // which tells them apart by the action string.
                case "take":
                case "snooze":
                case "dismiss":
                case "pending":
                case "delete":
                case "reschedule":
                case "setMetaData":
                    handleItemAction(action, intent);
                    break;
                case "add_item_to_scheduled_group":
                    addItemToScheduledGroup(intent);
                    break;
                case "set_med_and_group":
                    setMedAndGroup((ScheduleGroup) intent.getSerializableExtra(EXTRA_GROUP));
                    break;
                case "update_med_and_group":
                    updateMedAndGroup((ScheduleGroup) intent.getSerializableExtra(EXTRA_GROUP),
                            intent.getBooleanExtra("sendResultEvent", true));
                    break;
                case "delete_group_next_items_and_create":
                    deleteGroupNextItemsAndCreate((ScheduleGroup) intent.getSerializableExtra(EXTRA_GROUP));
                    break;
                case "delete_group":
                    deleteGroup((ScheduleGroup) intent.getSerializableExtra(EXTRA_GROUP),
                            intent.getBooleanExtra("saveHistory", true));
                    break;
                case "suspend_group":
                    suspendGroup((ScheduleGroup) intent.getSerializableExtra(EXTRA_GROUP));
                    break;
                case "resume_group":
                    resumeGroup((ScheduleGroup) intent.getSerializableExtra(EXTRA_GROUP));
                    break;
                case "remove_external_group":
                    removeExternalGroup((ScheduleGroup) intent.getSerializableExtra(EXTRA_GROUP));
                    break;
                case ACTION_LAUNCH_APPOINTMENT_ALARM:
                    launchAppointmentAlarm((Appointment) intent.getSerializableExtra(EXTRA_APPOINTMENT));
                    break;
                case ACTION_ADD_FIRST_MEDICINE_NTF:
                    showAddFirstMedicineNtf();
                    break;
                case "ACTION_DELETE_VITAL_ITEM":
                    deleteVitalItem((VitalsItem) intent.getSerializableExtra("vitals_item"));
                    break;
                case "ACTION_PROTOCOL_START_TREATMENT":
                case "ACTION_PROTOCOL_ADD_HEPA":
                case "ACTION_PROTOCOL_ADD_RHEUMA":
                case "ACTION_PROTOCOL_UPDATE_HEPA":
                case "ACTION_PROTOCOL_UPDATE_RHEUMA":
                case "ACTION_PROTOCOL_DELETE":
                    // Every protocol answer goes through one method. The accept flag defaults to
                    // false, so a missing flag counts as a decline.
                    protocolAction(action, intent.getBooleanExtra("acceptFlag", false),
                            (ProtocolUserActon) intent.getSerializableExtra("userAction"));
                    break;
                case "get_human_api_meds_list":
                    getHumanApiMedsList();
                    break;
                case "add_med_friend":
                    addMedFriend((User) intent.getSerializableExtra("user"), intent.getBooleanExtra("syncAllMeds", false));
                    break;
                case "add_internal_user":
                    addInternalUser((User) intent.getSerializableExtra("user"));
                    break;
                case "update_my_user":
                    updateMyUser((User) intent.getSerializableExtra(EXTRA_USER));
                    break;
                case "update_internal_user":
                    updateInternalUser((User) intent.getSerializableExtra(EXTRA_USER));
                    break;
                case "delete_user":
                    deleteInternalUser((User) intent.getSerializableExtra(EXTRA_USER));
                    break;
                case "delete_med_friend":
                    deleteMedFriend((User) intent.getSerializableExtra(EXTRA_USER));
                    break;
                case "connect_to_user":
                    connectToUser(intent.getStringExtra("code"));
                    break;
                case "ACTION_SYNC_ALL_MEDS_TO_MEDFRIEND":
                    // Both actions use one method; the boolean chooses whether the friend is added
                    // to or removed from each group's sync list.
                    syncMedsToMedFriend((User) intent.getSerializableExtra(EXTRA_MED_FRIEND), true);
                    break;
                case "ACTION_UNSYNC_FUTURE_MEDS_TO_MEDFRIEND":
                    syncMedsToMedFriend((User) intent.getSerializableExtra(EXTRA_MED_FRIEND), false);
                    break;
                case "load_feeds":
                    loadFeeds();
                    break;
                case "ACTION_FULLSYNC_BLOCKING":
                    fullSyncBlocking();
                    break;
                case "set_external_med_and_group":
                    // Here the EXTRA_GROUP key has to hold an Integer server id; a ScheduleGroup
                    // under this key makes the cast fail.
                    setExternalMedAndGroup((Integer) intent.getSerializableExtra(EXTRA_GROUP));
                    break;
                case "add_doctor":
                    addDoctor((Doctor) intent.getSerializableExtra(EXTRA_DOCTOR));
                    break;
                case "update_doctor":
                    updateDoctor((Doctor) intent.getSerializableExtra(EXTRA_DOCTOR));
                    break;
                case "add_appointment":
                    addAppointment((Appointment) intent.getSerializableExtra(EXTRA_APPOINTMENT));
                    break;
                case "update_appointment":
                    updateAppointment((Appointment) intent.getSerializableExtra(EXTRA_APPOINTMENT));
                    break;
                case "delete_appointment":
                    deleteAppointment((Appointment) intent.getSerializableExtra(EXTRA_APPOINTMENT));
                    break;
                case "generate_pdf_report":
                    // The report range arrives as two serialized Calendar extras; measurements are
                    // left out unless the flag is set.
                    generatePdfReport((Doctor) intent.getSerializableExtra(EXTRA_DOCTOR),
                            (Calendar) intent.getSerializableExtra("report_from"), (Calendar) intent.getSerializableExtra("report_to"),
                            intent.getStringExtra("sender_name"), intent.getBooleanExtra("include_measurements", false));
                    break;
                default:
                    // Unknown actions are only logged; nothing is posted, so no screen hears back.
                    Mlog.w(TAG, "unhandled action: " + action);
            }
        } catch (SQLException e) {
            // A database error ends this intent with a log line. Any event the handler would have
            // posted after the failing call is never sent.
            Mlog.e(TAG, "database error in " + action, e);
        }
    }

    /**
     * A new helper is made on each call, built on the Application rather than on the service.
     */
    private ScheduleHelper getScheduleHelper() {
        return new ScheduleHelper(getApplication());
    }

    /************************************************************************
     * Alarm core
     ************************************************************************/

    private PendingIntent alarmPendingIntent(long alarmTime, boolean repeat) {
        // An explicit intent to this service, so the alarm is delivered back to onHandleIntent as
        // "launch_alarm".
        Intent intent = new Intent(this, AlarmService.class);
        intent.setAction("launch_alarm");
        intent.putExtra(EXTRA_NEXT_ALARM_DATE, alarmTime);
        intent.putExtra(EXTRA_REPEAT, repeat);
        // Repeat alarms use the alarm time, cast to int (only the low 32 bits of the millisecond
        // value), as their request code, so each alarm time gets its own repeat timer while the
        // main alarm always shares code 0. FLAG_UPDATE_CURRENT puts the new extras into an
        // existing match.
        return PendingIntent.getService(this, repeat ? (int) alarmTime : NEXT_ALARM_REQUEST, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Marks the earliest items not yet alarmed as the next alarm (clearing the previous mark) and
     * arms AlarmManager for their time; with nothing left to remind of, the alarm is cancelled.
     */
    void setNextAlarm() {
        // The old marks are cleared before new ones are set, so only the items chosen below carry
        // the next-alarm flag afterwards.
        List<ScheduleItem> previous = DatabaseManager.getInstance().getNextAlarm();
        if (previous != null) {
            for (ScheduleItem item : previous) {
                item.setNextAlarm(false);
                DatabaseManager.getInstance().updateSchedule(item);
            }
        }
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The first item's time in this list becomes the alarm time, and every item in the list is
        // marked, so the list is treated as the group due at that first time.
        List<ScheduleItem> next = ScheduleHelper.getNextNotHandledItemsList(new Date(), true, this);
        if (next == null || next.isEmpty()) {
            Mlog.d(TAG, "no next alarm");
            // The time argument makes no difference to the cancel: matching uses request code 0
            // and the intent, not its extras.
            am.cancel(alarmPendingIntent(0, false));
            return;
        }
        for (ScheduleItem item : next) {
            item.setNextAlarm(true);
            DatabaseManager.getInstance().updateSchedule(item);
        }
        // Only the first item's time is used; the other marked items are found again by time in
        // launchAlarm.
        long alarmTime = next.get(0).getActualDateTime().getTime();
        Mlog.d(TAG, "next alarm: " + new Date(alarmTime));
        // RTC_WAKEUP wakes the device at this wall-clock time. Because the PendingIntent is always
        // the code-0 one, this replaces any earlier main alarm.
        am.set(AlarmManager.RTC_WAKEUP, alarmTime, alarmPendingIntent(alarmTime, false));
    }

    /**
     * The alarm fired: the due items are marked as alarmed, the notification (id = the alarm time)
     * shows with the chosen sound, the popup opens when the settings say so, the notification is
     * repeated after the snooze minutes until handled (at most the max-alarms setting), and the
     * next alarm is armed.
     */
    void launchAlarm(long alarmTime, boolean repeat) throws SQLException {
        // Loads every item at exactly this time, so doses of several medicines share one alarm and
        // one notification.
        List<ScheduleItem> items = DatabaseManager.getInstance().getEqualPills(new Date(alarmTime));
        List<ScheduleItem> due = new ArrayList<ScheduleItem>();
        if (items != null) {
            for (ScheduleItem item : items) {
                // Loads the item's related data so that getGroup() returns a filled group before
                // its deleted and alert flags are read.
                DatabaseManager.getInstance().getScheduleData(item);
                // Items of deleted groups and of groups with alerts off are neither marked nor
                // shown.
                if (item.getGroup().isDeleted() || !item.getGroup().isAlertUser()) {
                    continue;
                }
                // Items are marked handled and unmarked only on the first firing; a repeat firing
                // shows them again without writing to the database.
                if (!repeat) {
                    item.setHandled(true);
                    item.setNextAlarm(false);
                    DatabaseManager.getInstance().updateSchedule(item);
                }
                due.add(item);
            }
        }
        // With nothing due, no notification and no repeat timer are created, so a repeat chain
        // stops once all its items' groups are deleted or silenced.
        if (!due.isEmpty()) {
            Intent popup = new Intent();
            popup.setClassName(this, NEW_ALARM_ACTIVITY);
            // The popup carries the alarm time, so a back press can return it to alarmBackPressed
            // and cancel both the notification and the repeat timer.
            popup.putExtra("launch_alarm_id", alarmTime);
            popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Using the alarm time as the request code keeps the popup intents of different alarm
            // times apart, so FLAG_UPDATE_CURRENT does not overwrite another alarm's extras.
            PendingIntent contentIntent = PendingIntent.getActivity(this, (int) alarmTime, popup,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The item lines are joined with commas, e.g. "1 x A 08:00, 2 x B 08:00" for two doses
            // due at 08:00.
            StringBuilder text = new StringBuilder();
            for (ScheduleItem item : due) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(createSinglePillDetails(item, this));
            }
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(alarmTime);
            // The notification id is the same int as the repeat request code, so each repeat
            // replaces this notification instead of adding another one.
            NotificationHelper.showNotification(text.toString(), getString(R.string.app_name), (int) alarmTime,
                    R.drawable.ic_stat_icon_status_bar2, null, Config.loadNotificationSoundPref(this), this,
                    contentIntent, true, cal.get(Calendar.MINUTE));

            // A setting above zero opens the popup right away as well, using a copy of the tap
            // intent with an extra flag added.
            if (Config.loadShowOnlyPopupPref(this) > 0) {
                Intent direct = new Intent(popup);
                direct.putExtra("like_to_show_popup", true);
                startActivity(direct);
            }

            // The counter goes up on every firing, the first firing included. With a max-alarms
            // setting of 3, firings 1 and 2 (counts 1 and 2) arm a repeat and firing 3 (count 3)
            // does not, so the notification appears three times. A setting of 1 or less gives no
            // repeats.
            int count = getSharedPreferences(TAG, MODE_PRIVATE).getInt(PREF_REPEAT_COUNT + alarmTime, 0) + 1;
            getSharedPreferences(TAG, MODE_PRIVATE).edit().putInt(PREF_REPEAT_COUNT + alarmTime, count).apply();
            if (count < Config.loadMaxAlarmsPref(this)) {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // The repeat fires the snooze time after now, e.g. 5 minutes is 300000 ms. It
                // carries the original alarm time, so it finds the same items through
                // getEqualPills.
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + Config.loadSnoozeTimerMinutesPref(this) * 60000L,
                        alarmPendingIntent(alarmTime, true));
            }
        }
        // Only the first firing moves the main alarm on to the next due time; repeats run on their
        // own timer and leave the main alarm as it is.
        if (!repeat) {
            setNextAlarm();
        }
    }

    /** Stops the alarm's notification and its repeat timer. */
    void cancelNotificationAndTimer(long notificationId) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel((int) notificationId);
        // Rebuilds the repeat PendingIntent with the same time and repeat flag so that the cancel
        // matches the timer launchAlarm armed; the caller has to pass the alarm time.
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmPendingIntent(notificationId, true));
        // Removing the counter means a later alarm at the same time starts counting from zero
        // again.
        getSharedPreferences(TAG, MODE_PRIVATE).edit().remove(PREF_REPEAT_COUNT + notificationId).apply();
    }

    /**
     * The popup was left: the notification and timer stop; with a snooze time ("snooze all") every
     * item still open at that alarm time is snoozed.
     */
    void alarmBackPressed(long alarmTime, int snoozeMinutes) throws SQLException {
        // The notification and timer are stopped first, even when no snooze follows.
        cancelNotificationAndTimer(alarmTime);
        if (snoozeMinutes <= 0) {
            return;
        }
        // Each item at that time is snoozed as it stands; this path does not check the item's
        // status first.
        List<ScheduleItem> items = DatabaseManager.getInstance().getEqualPills(new Date(alarmTime));
        if (items == null) {
            return;
        }
        for (ScheduleItem item : items) {
            DatabaseManager.getInstance().getScheduleData(item);
            snooze(item, snoozeMinutes);
            DatabaseManager.getInstance().updateSchedule(item);
        }
        // All the snoozed items go to the server in one queued update request.
        queueItemsUpdate(items);
        setNextAlarm();
    }

    /************************************************************************
     * Account actions
     ************************************************************************/

    /** Email login; on success the server's user is the default user (a guest's data is dropped). */
    void loginEmail(User typed, boolean loginFromGuest) throws SQLException {
        // runBlocking waits for the server on this worker thread, which the IntentService keeps
        // off the main thread.
        REQUEST_RESULT result = WebServiceHelper.createLoginRequest(typed, this).runBlocking(this);
        Response response = result.getResponseDetails();
        User user = null;
        // If the login fails, user stays null and the event reports failure, with the server's
        // message when there was a response.
        if (REQUEST_RESULT.SUCCESS.equals(result)) {
            // The typed password is passed on because saveSignedInUser writes it into the stored
            // user.
            user = saveSignedInUser(((LoginResponse) response).getUser(), typed.getPasswordMD5(), loginFromGuest);
        }
        BusProvider.getInstance().post(new UserLoggedInEvent(user != null, user, response != null ? response.getResultMessage() : null));
    }

    /** Email sign-up: a new account, or the guest's account given the email and password. */
    void registerEmail(User user, boolean convertGuest) throws SQLException {
        register(user, convertGuest, UserRegisteredEvent.EMAIL);
    }

    /**
     * Google+ login by the account's email and Google+ id; an account the server does not know
     * is reported as not found, so the screen registers it.
     */
    void loginFacebook(User socialUser, boolean loginFromGuest) throws SQLException {
        // Uses the same login request builder as email login, passing the social account's
        // details.
        REQUEST_RESULT result = WebServiceHelper.createLoginRequest(socialUser, this).runBlocking(this);
        Response response = result.getResponseDetails();
        String message = response != null ? response.getResultMessage() : null;
        if (REQUEST_RESULT.SUCCESS.equals(result)) {
            User user = saveSignedInUser(((LoginResponse) response).getUser(), socialUser.getPasswordMD5(), loginFromGuest);
            BusProvider.getInstance().post(new FacebookLoginResultEvent(true, user, message));
        } else if (Response.MESSAGE_USER_NOT_EXIST.equals(message)) {
            BusProvider.getInstance().post(new FacebookUserNotFoundEvent(false, socialUser, message));
        } else {
            BusProvider.getInstance().post(new FacebookLoginResultEvent(false, null, message));
        }
    }

    /** Google+ sign-up with the account's email, name and Google+ id. */
    void registerFacebook(User socialUser, boolean convertGuest) throws SQLException {
        register(socialUser, convertGuest, UserRegisteredEvent.FACEBOOK);
    }

    /** Asks the server to mail the account a password reset. */
    void resetPassword(String email) {
        // The event only carries the success flag and the server's message; nothing is stored
        // here.
        REQUEST_RESULT result = WebServiceHelper.createResetPasswordRequest(email, this).runBlocking(this);
        Response response = result.getResponseDetails();
        BusProvider.getInstance().post(new PasswordResetEvent(REQUEST_RESULT.SUCCESS.equals(result),
                response != null ? response.getResultMessage() : null));
    }

    /**
     * The origin constant is only copied onto the event, so the screen knows which sign-up path
     * finished.
     */
    private void register(User user, boolean convertGuest, int origin) throws SQLException {
        WebServiceQueueItem request;
        if (convertGuest) {
            // Converting a guest needs the guest's stored row under the same id; its email and
            // password (an empty string when none is stored) go into the request along with the
            // new details.
            User stored = DatabaseManager.getInstance().getUserById(user.getId());
            request = UserResponseHandler.createConvertGuestRequest(user, stored.getEmail(),
                    stored.getPasswordMD5() == null ? "" : stored.getPasswordMD5(), this);
        } else {
            request = UserResponseHandler.createRegisterRequest(user, true, this);
        }
        REQUEST_RESULT result = request.runBlocking(this);
        Response response = result.getResponseDetails();
        User registered = null;
        if (REQUEST_RESULT.SUCCESS.equals(result)) {
            // a converted guest keeps its own profile; a new user takes the server's
            registered = saveSignedInUser(convertGuest ? user : ((LoginResponse) response).getUser(), user.getPasswordMD5(), false);
        }
        UserRegisteredEvent event = new UserRegisteredEvent(registered != null, registered,
                response != null ? response.getResultMessage() : null);
        // The convert flag and the origin are set on the event before it is posted, so receivers
        // read them from the event.
        event.setConvertedGuest(convertGuest);
        event.setRegistrationOrigin(origin);
        BusProvider.getInstance().post(event);
    }

    /**
     * Stores the signed-in user as the default user, with the password typed (the server sends
     * none), in the default user's row or, when the guest's data is to be replaced, in an emptied
     * database; then sends a pending invite code.
     */
    private User saveSignedInUser(User user, String password, boolean replaceGuestData) throws SQLException {
        // With a guest's data to drop, the database is reset before the default-user lookup, so
        // the lookup runs against the emptied database.
        if (replaceGuestData) {
            DatabaseManager.getInstance().resetDB();
        }
        User current = DatabaseManager.getInstance().getDefaultUser();
        if (current != null) {
            // Reusing the current default user's id makes addUserOrUpdateById update that row
            // instead of adding a second default user.
            user.setId(current.getId());
        }
        // A user without an image name gets a random avatar name, so the stored user always has
        // one.
        if (TextUtils.isEmpty(user.getImageName())) {
            user.setImageName(UIHelper.getRandomAvatarName());
        }
        user.setDefaultUser(true);
        user.setPasswordMD5(password);
        // The row is written before the application's in-memory default user is replaced, and both
        // happen before the flags and the pending invite request.
        DatabaseManager.getInstance().addUserOrUpdateById(user);
        ((MyApplication) getApplication()).setDefaultUser(user);
        AuthHelper.setNeedToRegister(false, this);
        Config.saveBooleanPref("PREF_KEY_ALLOW_USER_ACTIONS", true, this);
        ConnectToUserResponseHandler.addPendingUserRequest(this);
        return user;
    }

    /************************************************************************
     * Item actions
     ************************************************************************/

    void handleItemAction(String action, Intent intent) throws SQLException {
        // The item extra is optional. The id comes from "handledAlarmId", then from the extra
        // item's id, and is 0 when neither is present.
        ScheduleItem extraItem = (ScheduleItem) intent.getSerializableExtra("item");
        int itemId = intent.getIntExtra("handledAlarmId", extraItem != null ? extraItem.getId() : 0);
        // The item is reloaded from the database, so stale fields of the extra item are not
        // written back; only "setMetaData" copies anything (the notes) from it.
        ScheduleItem item = DatabaseManager.getInstance().getScheduleDataById(itemId);
        if (item == null) {
            Mlog.w(TAG, action + ": no item " + itemId);
            return;
        }
        DatabaseManager.getInstance().getScheduleData(item);
        // The group is reloaded so that changeStock works on the stored pill count, not on the
        // copy attached to the item.
        ScheduleGroup group = DatabaseManager.getInstance().getScheduleGroupById(item.getGroup().getId());
        if (group != null) {
            item.setGroup(group);
        }
        // The taken state is read before the change, so the stock moves only across the taken
        // boundary. Taking an untaken item of quantity 2 gives -2, taking it again gives 0, and
        // any later action that leaves TAKEN gives +2.
        boolean wasTaken = ScheduleItem.STATUS_TAKEN.equals(item.getStatus());
        float stockChange = 0;

        switch (action) {
            case "take":
                item.setStatus(ScheduleItem.STATUS_TAKEN);
                // The take time defaults to now; a given time lets a dose be logged as taken
                // earlier.
                item.setActualDateTime(new Date(intent.getLongExtra("take_time_ms", System.currentTimeMillis())));
                item.setHandled(true);
                if (!wasTaken) {
                    stockChange = -item.getQuantity();
                }
                break;
            case "dismiss":
                item.setStatus(ScheduleItem.STATUS_DISMISSED);
                item.setHandled(true);
                break;
            case "snooze":
                // The snooze minutes default to the snooze-timer setting.
                snooze(item, intent.getIntExtra("alarm_snooze_min", Config.loadSnoozeTimerMinutesPref(this)));
                break;
            case "pending":
                item.setStatus(ScheduleItem.STATUS_PENDING);
                item.setActualDateTime(item.getOriginalDateTime());
                // The item goes back to its original time and counts as handled only if that time
                // is not in the future; a future item stays open, so setNextAlarm can choose it
                // again.
                item.setHandled(!item.getActualDateTime().after(new Date()));
                break;
            case "delete":
                item.setStatus(ScheduleItem.STATUS_DELETED);
                item.setHandled(true);
                break;
            case "reschedule":
                // The new time comes from "alarm_time"; without it the item keeps its current time
                // and only its status and handled flag change.
                item.setActualDateTime(new Date(intent.getLongExtra("alarm_time", item.getActualDateTime().getTime())));
                item.setStatus(ScheduleItem.STATUS_PENDING);
                item.setHandled(!item.getActualDateTime().after(new Date()));
                break;
            case "setMetaData":
                // Only the notes are copied from the extra item, and only when an item extra was
                // sent.
                if (extraItem != null) {
                    item.setNotes(extraItem.getNotes());
                }
                break;
        }
        // Any action that takes an item out of TAKEN (dismiss, delete, snooze, pending,
        // reschedule) puts its quantity back into stock.
        if (wasTaken && !ScheduleItem.STATUS_TAKEN.equals(item.getStatus())) {
            stockChange = item.getQuantity();
        }
        // The next-alarm flag is cleared on every action; the setNextAlarm call at the end sets
        // the flags again for whatever is due next.
        item.setNextAlarm(false);
        DatabaseManager.getInstance().updateSchedule(item);
        if (stockChange != 0) {
            changeStock(item.getGroup(), stockChange);
        }
        // Every item action, metadata changes included, sends the item to the server through a
        // queued update.
        queueItemsUpdate(Collections.singletonList(item));
        setNextAlarm();
    }

    private void snooze(ScheduleItem item, int minutes) {
        item.setStatus(ScheduleItem.STATUS_SNOOZE);
        // The snooze counter grows by one on each snooze. The new time counts from now, not from
        // the planned time: 10 minutes at 08:03 gives 08:13.
        item.setSnoozeCounter(item.getSnoozeCounter() + 1);
        item.setActualDateTime(new Date(System.currentTimeMillis() + minutes * 60000L));
        // The item counts as open again, so it can be chosen again for the next alarm.
        item.setHandled(false);
    }

    /**
     * Pills in stock follow takes and undos when the group counts them (-1 = not counted); at the
     * refill reminder's count the feed gets the group's refill card.
     */
    private void changeStock(ScheduleGroup group, float change) {
        // A null group is ignored, so a caller's lookup that finds nothing does no harm here.
        if (group == null || group.getCurrentPills() == -1) {
            return;
        }
        // Clamping at zero keeps the count off the -1 marker: 1 pill left minus 2 gives 0, not -1,
        // so the group still counts its stock.
        group.setCurrentPills(Math.max(0, group.getCurrentPills() + change));
        DatabaseManager.getInstance().updateScheduleGroup(group);
        // The refill card is checked after each stock change; the group's own rule decides whether
        // the stock is low.
        if (group.isRefillByPillsLow(this)) {
            RefillCard.addRefillCard(group);
        }
        // Screens showing stock are told on every stock change, whether or not a refill card was
        // added.
        BusProvider.getInstance().post(new UpdateGroupStockEvent());
    }

    private void queueItemsUpdate(List<ScheduleItem> items) {
        // The request is queued rather than awaited, so the action finishes without waiting for
        // the server.
        WebServiceHelper.createUpdateItemsRequest(getScheduleHelper().createJsonFromItemsList(items), this).enqueueAndRun(this);
    }

    /** An extra dose (as-needed or logged later) is added to the group and sent to the server. */
    void addItemToScheduledGroup(Intent intent) throws SQLException {
        ScheduleGroup group = (ScheduleGroup) intent.getSerializableExtra(EXTRA_GROUP);
        // Missing extras take defaults: the time is now and the status is TAKEN (below), and the
        // quantity is 1.
        Date time = (Date) intent.getSerializableExtra("time");
        if (time == null) {
            time = new Date();
        }
        String status = intent.getStringExtra("status");
        if (status == null) {
            status = ScheduleItem.STATUS_TAKEN;
        }
        ScheduleItem item = getScheduleHelper().addItem(group, time, intent.getFloatExtra("quantity", 1f), status);
        item.setNotes(intent.getStringExtra("notes"));
        // Only a taken dose counts as handled; an extra dose with another status stays open and
        // can trigger an alarm.
        item.setHandled(ScheduleItem.STATUS_TAKEN.equals(status));
        DatabaseManager.getInstance().updateSchedule(item);
        if (ScheduleItem.STATUS_TAKEN.equals(status)) {
            // The group is reloaded by id so the stock change uses the stored pill count, not the
            // intent's copy.
            changeStock(DatabaseManager.getInstance().getScheduleGroupById(group.getId()), -item.getQuantity());
        }
        // The dose is new, so it goes to the server through the add-items request, not the update
        // request.
        WebServiceHelper.createAddItemsRequest(getScheduleHelper().createJsonFromItemsList(Collections.singletonList(item)), this).enqueueAndRun(this);
        setNextAlarm();
    }

    /************************************************************************
     * Group actions
     ************************************************************************/

    /** A new medicine and its group: items written, server fed, alarms re-armed, screens told. */
    void setMedAndGroup(ScheduleGroup group) {
        ScheduleHelper helper = getScheduleHelper();
        // A medicine with id 0 is not stored yet; it is added first so the group refers to a
        // stored medicine.
        if (group.getMedicine() != null && group.getMedicine().getId() == 0) {
            helper.addMedicine(group.getMedicine());
        }
        if (group.getStatus() == null) {
            group.setStatus(ScheduleGroup.GroupStatus.ACTIVE);
        }
        // Without a start date the schedule starts now.
        Date start = group.getStartDate() != null ? group.getStartDate() : new Date();
        List<ScheduleItem> items = new ArrayList<ScheduleItem>();
        if (group.isScheduled()) {
            items = helper.setNewSchedule(group, start, false);
        } else {
            // As needed: the group and its stock are stored, with no items and no alarms.
            ScheduleHelper.addOrUpdateStock(group);
            DatabaseManager.getInstance().addScheduleGroup(group);
        }
        // One request carries the group, its medicine and its items; for an as-needed group the
        // item list is empty.
        WebServiceHelper.createScheduleGroupAndMedicineJsonRequest(group, helper.createJsonFromItemsList(items), 0, this).enqueueAndRun(this);
        setNextAlarm();
        groupSaved(group, true);
        // showFirstAlarm is true only for a new group, so the receiver may present its first
        // upcoming dose.
        sendItemsCreatedBroadcast(items, true);
    }

    /**
     * Stores edited group settings, sends them to the server and re-arms the alarm; the group's
     * items are not touched here.
     */
    void updateMedAndGroup(ScheduleGroup group, boolean sendResultEvent) {
        if (group.getMedicine() != null) {
            if (group.getMedicine().getId() == 0) {
                getScheduleHelper().addMedicine(group.getMedicine());
            } else {
                DatabaseManager.getInstance().updateMedicine(group.getMedicine());
            }
        }
        ScheduleHelper.addOrUpdateStock(group);
        DatabaseManager.getInstance().updateScheduleGroup(group);
        // Runs after the group row is written, so any child group is updated from the stored
        // settings.
        ScheduleHelper.updateChildGroups(group);
        WebServiceHelper.createUpdateScheduleGroupRequest(group, this).enqueueAndRun(this);
        // The stock event is posted whatever sendResultEvent says; only the group-saved event
        // depends on it.
        BusProvider.getInstance().post(new UpdateGroupStockEvent());
        setNextAlarm();
        if (sendResultEvent) {
            groupSaved(group, true);
        }
    }

    /**
     * The schedule changed: the group is split at its last handled item. Its open items after that
     * item are dropped and the group keeps its history; a child group (the stored one, or a new
     * one) takes the new settings via getChildGroup and gets the new items from now (or the
     * group's later start) up to the group's end. Without a handled item the group itself is
     * rebuilt.
     */
    void deleteGroupNextItemsAndCreate(ScheduleGroup group) throws SQLException {
        ScheduleItem last = group.getLastInternalScheduleBeforeDelete();
        // With no such item the cut-off is the epoch, so every open item is dropped and the group
        // itself gets the new items.
        Date from = last != null ? last.getActualDateTime() : new Date(0);
        deleteOpenItemsAfter(group, from);
        // The new items start at the later of now and the group's start date, so a future start is
        // kept.
        Date start = new Date();
        if (group.getStartDate() != null && group.getStartDate().after(start)) {
            start = group.getStartDate();
        }
        ScheduleGroup target = group;
        // The group is split only when it has history; otherwise target stays the group itself.
        if (last != null) {
            ScheduleGroup child = new ScheduleGroup();
            // A stored child (id not 0) is reused: its data is loaded and its open items after the
            // same cut-off are dropped, so editing again does not add a second child.
            if (group.getChildGroup() != null && group.getChildGroup().getId() != 0) {
                child = DatabaseManager.getInstance().getScheduleGroupById(group.getChildGroup().getId());
                DatabaseManager.getInstance().getGroupData(child);
                deleteOpenItemsAfter(child, from);
            }
            child = getChildGroup(child, group, start);
            child.setStatus(ScheduleGroup.GroupStatus.ACTIVE);
            child.setContinues(group.isContinues());
            child.setCycleData(group.getCycleData());
            child.setSyncAccounts(group.getSyncAccounts());
            // Days left: continuous groups and groups without a start keep their count; otherwise
            // the days already passed are taken off, with at least 1 left. For 10 days started 3
            // days ago this gives 7; for 12 days passed it gives max(1, -2) = 1.
            child.setDaysToTake(group.isContinues() || group.getStartDate() == null ? group.getDaysToTake()
                    : Math.max(1, group.getDaysToTake() - daysBetween(group.getStartDate(), start)));
            // A new child (id 0) is inserted; a reused one is updated in place.
            if (child.getId() == 0) {
                DatabaseManager.getInstance().addScheduleGroup(child);
            } else {
                DatabaseManager.getInstance().updateScheduleGroup(child);
            }
            // The parent is linked to the child, stored and sent, so the server sees the split.
            group.setChildGroup(child);
            DatabaseManager.getInstance().updateScheduleGroup(group);
            WebServiceHelper.createUpdateScheduleGroupRequest(group, this).enqueueAndRun(this);
            target = child;
        }
        ScheduleHelper helper = getScheduleHelper();
        // The new items are built for the target, which is the child after a split and the group
        // itself otherwise.
        List<ScheduleItem> items = helper.setNewSchedule(target, start, false);
        sendGroupItems(target, helper.createJsonFromItemsList(items));
        setNextAlarm();
        // The event names the edited parent group even when the items went to its child;
        // showFirstAlarm is false here.
        groupSaved(group, true);
        sendItemsCreatedBroadcast(items, false);
    }

    /** Calendar days from one date to a later one. */
    private static int daysBetween(Date from, Date to) {
        Calendar a = Calendar.getInstance();
        a.setTime(from);
        Calendar b = Calendar.getInstance();
        b.setTime(to);
        // Both dates are moved to midnight, so only the calendar days differ, whatever the clock
        // times.
        for (Calendar c : new Calendar[]{a, b}) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        // Dividing as a float and rounding absorbs days that are not 24 hours long: a 23-hour span
        // across a clock change gives 0.958, which rounds to 1.
        return Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / (24 * 60 * 60 * 1000f));
    }

    private void deleteOpenItemsAfter(ScheduleGroup group, Date from) throws SQLException {
        List<ScheduleItem> toDelete = new ArrayList<ScheduleItem>();
        List<ScheduleItem> items = DatabaseManager.getInstance().getGroupItems(group);
        if (items != null) {
            for (ScheduleItem item : items) {
                // Three conditions must all hold: strictly after the cut-off, not handled, and not
                // taken. An item at exactly the cut-off time is kept.
                if (item.getActualDateTime().after(from) && !item.isHandled()
                        && !ScheduleItem.STATUS_TAKEN.equals(item.getStatus())) {
                    // The status is set before the delete so that the queued update carries
                    // DELETED for the server.
                    item.setStatus(ScheduleItem.STATUS_DELETED);
                    toDelete.add(item);
                }
            }
        }
        // Runs even with an empty list; no server request is made in that case.
        DatabaseManager.getInstance().deleteItemsList(toDelete);
        // Only groups the server already holds send the deleted items.
        if (group.getState() == GroupState.SERVER && !toDelete.isEmpty()) {
            queueItemsUpdate(toDelete); // the server's copies are marked deleted, as the "delete" action does
        }
    }

    void deleteGroup(ScheduleGroup group, boolean saveHistory) throws SQLException {
        // Keeping history removes only open future items and stores the group as DELETED;
        // otherwise the group and all its items are removed, and DELETED is set only on the object
        // sent below.
        if (saveHistory) {
            deleteOpenItemsAfter(group, new Date());
            group.setStatus(ScheduleGroup.GroupStatus.DELETED);
            DatabaseManager.getInstance().updateScheduleGroup(group);
        } else {
            DatabaseManager.getInstance().deleteScheduleGroupAndItems(group);
            group.setStatus(ScheduleGroup.GroupStatus.DELETED);
        }
        // The server is told about the deletion either way, through the group's update request
        // with status DELETED.
        WebServiceHelper.createUpdateScheduleGroupRequest(group, this).enqueueAndRun(this);
        setNextAlarm();
        groupSaved(group, true);
    }

    void suspendGroup(ScheduleGroup group) throws SQLException {
        // Suspending drops the open future items, so no alarm fires; resumeGroup builds a fresh
        // schedule when the group becomes active again.
        deleteOpenItemsAfter(group, new Date());
        group.setStatus(ScheduleGroup.GroupStatus.SUSPENDED);
        DatabaseManager.getInstance().updateScheduleGroup(group);
        WebServiceHelper.createUpdateScheduleGroupRequest(group, this).enqueueAndRun(this);
        setNextAlarm();
        BusProvider.getInstance().post(new SuspendResumeGroupEvent(SuspendResumeGroupEvent.SUSPEND, true));
    }

    void resumeGroup(ScheduleGroup group) {
        // The group is stored as ACTIVE before its new items are built.
        group.setStatus(ScheduleGroup.GroupStatus.ACTIVE);
        DatabaseManager.getInstance().updateScheduleGroup(group);
        Date start = new Date();
        if (group.getStartDate() != null && group.getStartDate().after(start)) {
            start = group.getStartDate();
        }
        ScheduleHelper helper = getScheduleHelper();
        // The items restart from now, or from a later start date, so missed past doses are not
        // created again.
        List<ScheduleItem> items = helper.setNewSchedule(group, start, false);
        sendGroupItems(group, helper.createJsonFromItemsList(items));
        setNextAlarm();
        BusProvider.getInstance().post(new SuspendResumeGroupEvent(SuspendResumeGroupEvent.RESUME, true));
        sendItemsCreatedBroadcast(items, false);
    }

    /**
     * Rebuilt items of a group the server holds (state SERVER: its groupServerCreated push or a
     * full sync) go with the group's update and the add-items request; a group the server does not
     * hold yet is created with them.
     */
    private void sendGroupItems(ScheduleGroup group, String itemsJson) {
        // A server-held group needs two requests (group update plus new items); any other group is
        // created on the server with its items in one request.
        if (group.getState() == GroupState.SERVER) {
            WebServiceHelper.createUpdateScheduleGroupRequest(group, this).enqueueAndRun(this);
            WebServiceHelper.createAddItemsRequest(itemsJson, this).enqueueAndRun(this);
        } else {
            WebServiceHelper.createScheduleGroupAndMedicineJsonRequest(group, itemsJson, 0, this).enqueueAndRun(this);
        }
    }

    /**
     * Only the local copy is removed; no server request is made. The "newexternalgroup" broadcast
     * lets the screens refresh.
     */
    void removeExternalGroup(ScheduleGroup group) throws SQLException {
        DatabaseManager.getInstance().deleteScheduleGroupAndItems(group);
        setNextAlarm();
        sendBroadcast(new Intent("newexternalgroup"));
    }

    /**
     * GroupSavedEvent is always posted; groups for which isHumiraGroup() is true also get a
     * HumiraGroupSavedEvent with the same result and group.
     */
    private void groupSaved(ScheduleGroup group, boolean success) {
        BusProvider.getInstance().post(new GroupSavedEvent(success, group));
        if (group.isHumiraGroup()) {
            HumiraGroupSavedEvent humiraEvent = new HumiraGroupSavedEvent();
            humiraEvent.isOk = success;
            humiraEvent.group = group;
            BusProvider.getInstance().post(humiraEvent);
        }
    }

    /**
     * Finds the earliest item strictly after now; with equal times the first one in the list wins.
     * Past items are ignored.
     */
    private void sendItemsCreatedBroadcast(List<ScheduleItem> items, boolean showFirstAlarm) {
        Intent broadcast = new Intent("itemscreateend");
        ScheduleItem first = null;
        Date now = new Date();
        if (items != null) {
            for (ScheduleItem item : items) {
                if (item.getActualDateTime().after(now) && (first == null || item.getActualDateTime().before(first.getActualDateTime()))) {
                    first = item;
                }
            }
        }
        // With no future item the broadcast carries no extras, so receivers must handle their
        // absence.
        if (first != null) {
            broadcast.putExtra("showFirstAlarm", showFirstAlarm);
            broadcast.putExtra("firstGroupItem", first);
        }
        sendBroadcast(broadcast);
    }

    /************************************************************************
     * Measurements
     ************************************************************************/

    /**
     * Removes the measurement here and queues its removal on the server (like an added one is
     * queued); the event tells the editing screen whether the row went.
     */
    void deleteVitalItem(VitalsItem item) {
        // The server request is queued only when the local row was removed; the event reports the
        // local result.
        boolean success = DatabaseManager.getInstance().deleteVitalsItem(item);
        if (success) {
            WebServiceHelper.createDeleteVitalsRequest(item, this).enqueueAndRun(this);
        }
        BusProvider.getInstance().post(new VitalsItemUpdatedEvent(success));
    }

    /************************************************************************
     * Users and med friends
     ************************************************************************/

    /** Invites a med friend: the server gives the invite code, the friend is kept as pending. */
    void addMedFriend(User user, boolean syncAllMeds) throws SQLException {
        // The request is awaited because the invite code in its response is needed for the stored
        // friend and for the event.
        REQUEST_RESULT result = WebServiceHelper.createInviteMedFriendRequest(user, syncAllMeds, this).runBlocking(this);
        String inviteCode = null;
        if (result == REQUEST_RESULT.SUCCESS) {
            // Only on success is the friend stored, as a pending, active, non-default med friend
            // with the chosen default sync; on failure nothing is stored.
            inviteCode = ((AddMedfriendResponse) result.getResponseDetails()).inviteCode;
            user.setInviteCode(inviteCode);
            user.setPendingUser(true);
            user.setActive(true);
            user.setDefaultUser(false);
            user.setDefaultSyncTo(syncAllMeds);
            user.setRelationType(User.RELATION_TYPE.MED_FRIEND);
            DatabaseManager.getInstance().addUserOrUpdateById(user);
        }
        // Success is judged by whether a code came back, so a successful response without a code
        // is reported as a failure.
        BusProvider.getInstance().post(new UserInvitedEvent(inviteCode != null, inviteCode));
    }

    /** A family member managed by this account: stored with the server id and token it gets. */
    void addInternalUser(User user) throws SQLException {
        // The request is awaited so that the server's id and token can be stored with the new
        // user.
        REQUEST_RESULT result = WebServiceHelper.createAddInternalUserRequest(user, this).runBlocking(this);
        InternalUserAddedEvent event = new InternalUserAddedEvent(result == REQUEST_RESULT.SUCCESS);
        if (event.successs) {
            User saved = ((LoginResponse) result.getResponseDetails()).getUser();
            // A missing server user is tolerated: the user is still stored, without a server id or
            // token.
            if (saved != null) {
                user.setServerId(saved.getServerId());
                user.setAuthToken(saved.getAuthToken());
            }
            user.setActive(true);
            user.setDefaultUser(false);
            user.setRelationType(User.RELATION_TYPE.INTERNAL);
            DatabaseManager.getInstance().addUserOrUpdateById(user);
            event.user = user;
        }
        BusProvider.getInstance().post(event);
    }

    /** The screens store the user themselves once the server took the update. */
    void updateMyUser(User user) {
        // Only the server is updated here; nothing is written locally before the event.
        REQUEST_RESULT result = UserResponseHandler.createUpdateMyUserRequest(user, this).runBlocking(this);
        BusProvider.getInstance().post(new UserUpdatedEvent(result == REQUEST_RESULT.SUCCESS));
    }

    /** The caller already stored the user; the server copy follows through the queue. */
    void updateInternalUser(User user) {
        // Queued with no event, since the local copy is already stored.
        UserResponseHandler.createUpdateInternalUserRequest(user, this).enqueueAndRun(this);
    }

    void deleteInternalUser(User user) throws SQLException {
        // Both deletions wait for the server and share the same follow-up in userDeleted.
        userDeleted(user, WebServiceHelper.createDeleteInternalUserRequest(user, this).runBlocking(this));
    }

    void deleteMedFriend(User user) throws SQLException {
        userDeleted(user, WebServiceHelper.createDeleteMedFriendRequest(user, this).runBlocking(this));
    }

    /** The local copy (with its groups and items) goes only once the server deleted the user. */
    private void userDeleted(User user, REQUEST_RESULT result) throws SQLException {
        UserDeletedEvent event = new UserDeletedEvent(result == REQUEST_RESULT.SUCCESS);
        // FAILED_KEEP_COUNTER is reported as a missing connection; in that case, as in any
        // failure, the local user stays.
        event.noConnection = result == REQUEST_RESULT.FAILED_KEEP_COUNTER;
        if (event.successs) {
            DatabaseManager.getInstance().deleteUser(user);
            // The alarm is re-armed because the deleted user's items may have been the next alarm.
            setNextAlarm();
        }
        BusProvider.getInstance().post(event);
    }

    /** The connect handler stores the friend and posts ConnectedToUserEvent. */
    void connectToUser(String code) {
        // The result is not used here; storing the friend and telling the screens happen in the
        // request's handler.
        WebServiceHelper.createConnectToUserRequest(code, this).runBlocking(this);
    }

    /**
     * Shares all of my medications with the friend (and new ones by default), or stops sharing
     * them: each group's sync accounts gain or lose the friend's server id.
     */
    void syncMedsToMedFriend(User medFriend, boolean sync) {
        // The friend's default-sync flag is stored first, so groups added later follow the same
        // choice.
        medFriend.setDefaultSyncTo(sync);
        DatabaseManager.getInstance().updateUser(medFriend);
        // The friend's server id is compared as text with the comma-separated entries. "12,34"
        // with friend 34 becomes "12" when unsyncing and "12,34" when syncing; the entry is
        // removed and then added again, so it is never listed twice.
        String friendId = String.valueOf(medFriend.getServerId());
        List<String> groupIds = new ArrayList<String>();
        // Only the default user's groups are changed.
        List<ScheduleGroup> groups = DatabaseManager.getInstance().getAllUserGroups(DatabaseManager.getInstance().getDefaultUser());
        if (groups != null) {
            for (ScheduleGroup group : groups) {
                List<String> accounts = new ArrayList<String>();
                if (!TextUtils.isEmpty(group.getSyncAccounts())) {
                    accounts.addAll(Arrays.asList(group.getSyncAccounts().split(",")));
                }
                accounts.remove(friendId);
                if (sync) {
                    accounts.add(friendId);
                }
                group.setSyncAccounts(TextUtils.join(",", accounts));
                DatabaseManager.getInstance().updateScheduleGroup(group);
                groupIds.add(String.valueOf(group.getId()));
            }
        }
        // One queued request carries all the changed groups' local ids, joined with commas.
        WebServiceHelper.createSyncGroupsToMedFriendRequest(medFriend, sync, TextUtils.join(",", groupIds), this).enqueueAndRun(this);
    }

    /************************************************************************
     * Sync and feed
     ************************************************************************/

    /** The feed cards are stored by the handler; the screens reload them and the badge. */
    void loadFeeds() {
        REQUEST_RESULT result = WebServiceHelper.createGetFeedRequest(this).runBlocking(this);
        // The type check protects the cast when the response is not a feed response.
        if (result == REQUEST_RESULT.SUCCESS && result.getResponseDetails() instanceof GetFeedResponse) {
            GetFeedResponse response = (GetFeedResponse) result.getResponseDetails();
            if (response.feedJsonData != null) {
                // The badge count is posted only when the response has feed data; the reload event
                // follows on any success.
                BusProvider.getInstance().post(new FeedBadgeCount(response.feedJsonData.unreadCount));
            }
            BusProvider.getInstance().post(new ReloadFeedEvent(ReloadFeedEvent.TYPE.REMOTE));
        }
    }

    /** After a login: all of the account's data is fetched at once, the screens show progress. */
    void fullSyncBlocking() {
        // The start broadcast goes out before the blocking sync, and the end broadcast goes out
        // after the alarm is re-armed, whether or not the sync succeeded.
        sendBroadcast(new Intent(BROADCAST_FULLSYNC_START));
        WebServiceHelper.createFullSyncRequest(this).runBlocking(this);
        setNextAlarm();
        sendBroadcast(new Intent(BROADCAST_FULLSYNC_END));
    }

    /** A group shared with this user (push with its server id): the handler stores it. */
    void setExternalMedAndGroup(Integer groupServerId) {
        // The request is awaited, so the next alarm is re-armed only after the shared group has
        // been handled.
        WebServiceHelper.createGetExternalGroupRequest(groupServerId, this).runBlocking(this);
        setNextAlarm();
    }

    /************************************************************************
     * Doctors, appointments, report
     ************************************************************************/

    void addDoctor(Doctor doctor) {
        // Stored locally, queued for the server and reported as success at once; the event does
        // not wait for the server.
        DatabaseManager.getInstance().addDoctor(doctor);
        WebServiceHelper.createDoctorRequest(true, doctor, this).enqueueAndRun(this);
        BusProvider.getInstance().post(new DoctorUpdatedEvent(true, doctor));
    }

    void updateDoctor(Doctor doctor) {
        DatabaseManager.getInstance().updateDoctor(doctor);
        WebServiceHelper.createDoctorRequest(false, doctor, this).enqueueAndRun(this);
        BusProvider.getInstance().post(new DoctorUpdatedEvent(true, doctor));
    }

    void addAppointment(Appointment appointment) {
        // Stored first, then its reminder is armed or cancelled, then the server copy is queued.
        DatabaseManager.getInstance().addAppointment(appointment, this);
        armAppointmentReminder(appointment);
        WebServiceHelper.createAppointmentRequest(true, appointment, this).enqueueAndRun(this);
        BusProvider.getInstance().post(new AppointmentUpdatedEvent(true));
    }

    void updateAppointment(Appointment appointment) {
        DatabaseManager.getInstance().updateAppointment(appointment);
        armAppointmentReminder(appointment);
        WebServiceHelper.createAppointmentRequest(false, appointment, this).enqueueAndRun(this);
        BusProvider.getInstance().post(new AppointmentUpdatedEvent(true));
    }

    void deleteAppointment(Appointment appointment) {
        DatabaseManager.getInstance().deleteAppointment(appointment);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The reminder is cancelled by the appointment's serial number; the appointment extra does
        // not affect the match.
        am.cancel(appointmentPendingIntent(appointment, this));
        WebServiceHelper.createDeleteAppointmentRequest(appointment, this).enqueueAndRun(this);
        BusProvider.getInstance().post(new AppointmentUpdatedEvent(true));
    }

    /** Only appointments still to come get a reminder (as the full sync does). */
    private void armAppointmentReminder(Appointment appointment) {
        // A date that is no longer in the future gets any pending reminder cancelled, e.g. an
        // appointment moved into the past. A reminder time already past on a future appointment
        // still fires, because AlarmManager fires past times at once.
        if (appointment.getDate().after(Calendar.getInstance())) {
            setAppointmentAlarmRequest(appointment, this);
        } else {
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(appointmentPendingIntent(appointment, this));
        }
    }

    /**
     * The server makes the PDF from the report data; the screen gets an email to the doctor with
     * the PDF attached.
     */
    void generatePdfReport(Doctor doctor, Calendar from, Calendar to, String senderName, boolean includeMeasurements) {
        User user = DatabaseManager.getInstance().getDefaultUser();
        // The report is built locally, from the default user's data for the chosen range, before
        // the server turns it into a PDF.
        ReportObject report = ReportEmailHelper.generateReportObject(senderName, user, from, to, doctor, includeMeasurements, this);
        REQUEST_RESULT result = WebServiceHelper.createPdfReportRequest(report, this).runBlocking(this);
        // The file is null when the request fails; the email intent is still built, without an
        // attachment.
        File file = result == REQUEST_RESULT.SUCCESS ? ((PdfResponse) result.getResponseDetails()).file : null;
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("application/pdf");
        // A recipient is added only when the doctor and the doctor's email are present.
        if (doctor != null && doctor.getEmail() != null) {
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{doctor.getEmail()});
        }
        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_email_subject, senderName));
        // the body lists the report's medications, one line template each in the email template's $med_list
        StringBuilder medList = new StringBuilder();
        for (ScheduleGroup group : report.groups) {
            // Groups that are not scheduled are marked as as-needed in their line.
            medList.append(ReportEmailHelper.populateMedListLine(group, ReportEmailHelper.getMedLineTemplate(this), !group.isScheduled(), this));
        }
        // The placeholder is replaced before the HTML is parsed, so the medication lines may
        // contain markup.
        email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(ReportEmailHelper.getReportTemplate(this).replace("$med_list", medList)));
        if (file != null) {
            // A file URI for the PDF, attached only when the request produced a file.
            email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }
        // The event's success flag is whether a PDF file exists.
        BusProvider.getInstance().post(new ReportGeneratedEvent(email, file, file != null));
    }

    /************************************************************************
     * Other reminders
     ************************************************************************/

    private void launchAppointmentAlarm(Appointment appointment) {
        // The feed card is added before the notification, so the feed opened from the tap already
        // shows it.
        AppointmentReminderFeedCard.addAppointmentReminderCard(appointment);
        Intent open = new Intent();
        open.setClassName(this, MAIN_ACTIVITY);
        open.putExtra("openFeed", true);
        open.putExtra("appointmentReminder", true);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The serial number is both the request code and the notification id, so each appointment
        // has its own notification and a later reminder for it replaces the earlier one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, appointment.getSerialNumber(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The time follows the device's 24-hour setting, e.g. "14:30" or "2:30 PM".
        String when = new SimpleDateFormat(android.text.format.DateFormat.is24HourFormat(this) ? "HH:mm" : "h:mm a",
                Locale.getDefault()).format(appointment.getDate().getTime());
        NotificationHelper.showNotification(when, appointment.getTitle(), appointment.getSerialNumber(),
                R.drawable.ic_stat_icon_status_bar2, Config.loadNotificationSoundPref(this), this, contentIntent);
    }

    private void showAddFirstMedicineNtf() {
        // The reminder is dropped when any group exists by the time it fires.
        if (DatabaseManager.getInstance().getGroupCount() > 0) {
            return;
        }
        Intent open = new Intent();
        open.setClassName(this, ADD_FIRST_MED_ACTIVITY);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, ADD_FIRST_MEDICINE_REQUEST, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationHelper.showNotification(getString(R.string.add_first_med_ntf), getString(R.string.app_name),
                ADD_FIRST_MEDICINE_REQUEST, R.drawable.ic_stat_icon_status_bar2, Config.loadNotificationSoundPref(this), this, contentIntent);
    }

    /** Server and external groups alert the user unless the settings say otherwise. */
    public static boolean loadAlarmExternalGroupDefault(Context context) {
        // Reads the default shared preferences file, named after the package plus "_preferences",
        // with true when the key is not set.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getBoolean("external_group_alert_default", true);
    }

    /**
     * Copies the edited parent's settings onto its stored child group, which keeps its own id,
     * server id, start date and child link.
     */
    public static ScheduleGroup getChildGroup(ScheduleGroup child, ScheduleGroup parent, Date childStart) {
        // Status, continues, cycle data, sync accounts and days to take are not set here;
        // deleteGroupNextItemsAndCreate sets them right after this call.
        child.setMedicine(parent.getMedicine());
        child.setUser(parent.getUser());
        child.setDoctor(parent.getDoctor());
        child.setConsumptionHours(parent.getConsumptionHours());
        child.setConsumptionHoursString(parent.getConsumptionHoursString());
        child.setQuantityArr(parent.getQuantityArr());
        child.setQuantityString(parent.getQuantityString());
        child.setFoodInstructions(parent.getFoodInstructions());
        child.setFreeInstructions(parent.getFreeInstructions());
        child.setDayConsumption(parent.getDayConsumption());
        child.setEveryXDays(parent.getEveryXDays());
        child.setDays(parent.getDays());
        child.setType(parent.getType());
        child.setDose(parent.getDose());
        child.setScheduled(parent.isScheduled());
        child.setAlertUser(parent.isAlertUser());
        child.setStock(parent.getStock());
        child.setNotes(parent.getNotes());
        child.setReminderType(parent.getReminderType());
        child.setReminderNumber(parent.getReminderNumber());
        // The child starts at the given date, not at the parent's start date.
        child.setStartDate(childStart);
        return child;
    }

    /** Arms a one-shot reminder that asks the user to add a first medicine. */
    public static void scheduleAddFirstMedicineNtf(Context context) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction(ACTION_ADD_FIRST_MEDICINE_NTF);
        // The same request code and FLAG_UPDATE_CURRENT mean a second call replaces the pending
        // alarm, so it fires a full delay after the latest call.
        PendingIntent pi = PendingIntent.getService(context, ADD_FIRST_MEDICINE_REQUEST, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ADD_FIRST_MEDICINE_DELAY, pi);
    }

    /** Arms the appointment's reminder at its reminder time (or its time when it has none). */
    public static void setAppointmentAlarmRequest(Appointment appointment, Context context) {
        // Without a reminder time, the alarm fires at the appointment time itself.
        long when = appointment.getReminder() != null ? appointment.getReminder().getTimeInMillis()
                : appointment.getDate().getTimeInMillis();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, when, appointmentPendingIntent(appointment, context));
    }

    private static PendingIntent appointmentPendingIntent(Appointment appointment, Context context) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction(ACTION_LAUNCH_APPOINTMENT_ALARM);
        // The appointment travels inside the intent; FLAG_UPDATE_CURRENT replaces the extras, so
        // the reminder shows the latest edited data.
        intent.putExtra(EXTRA_APPOINTMENT, appointment);
        return PendingIntent.getService(context, appointment.getSerialNumber(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** One line for a dose: quantity, medicine and time, e.g. "1 x Aspirin 08:00". */
    public static String createSinglePillDetails(ScheduleItem item, Context context) {
        // Whole quantities print without decimals: 2.0 gives "2", 0.5 gives "0.5".
        String quantity = item.getQuantity() == (int) item.getQuantity()
                ? String.valueOf((int) item.getQuantity()) : String.valueOf(item.getQuantity());
        String time = new SimpleDateFormat(android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a",
                Locale.getDefault()).format(item.getActualDateTime());
        // The item's group and medicine must already be loaded; launchAlarm loads them through
        // getScheduleData before this is called.
        return quantity + " x " + item.getGroup().getMedicine().getName() + " " + time;
    }

    /************************************************************************
     * Protocols (ProtocolReviewActivity) and Human API import
     ************************************************************************/

    /**
     * The user's answer to a doctor's protocol. Accepting a new one stores it with its groups (for
     * the default user) and appointments; accepting an update replaces the protocol it updates;
     * accepting a deletion removes it. Start treatment marks the treatment started today. The answer
     * goes to the server either way.
     */
    void protocolAction(String action, boolean accepted, ProtocolUserActon userAction) throws SQLException {
        Protocol protocol = userAction.getProtocol();
        // Starting treatment ignores the accept flag, works on the stored protocol found by server
        // id, and sends only its own start request, not the action request below.
        if ("ACTION_PROTOCOL_START_TREATMENT".equals(action)) {
            Protocol saved = DatabaseManager.getInstance().getProtocolByServerId(protocol.getServerId());
            saved.setTreatmentStartDateActual(new Date());
            DatabaseManager.getInstance().updateProtocol(saved);
            WebServiceHelper.createProtocolStartTreatmentRequest(saved, this).enqueueAndRun(this);
            return;
        }
        if (accepted) {
            // A deletion removes the stored protocol found by server id; if none is found,
            // removeProtocol returns without doing anything.
            if ("ACTION_PROTOCOL_DELETE".equals(action)) {
                removeProtocol(DatabaseManager.getInstance().getProtocolByServerId(protocol.getServerId()));
            } else {
                // An update first removes the protocol it replaces, looked up by the
                // updated-protocol id, and then adds the new one.
                if (action.startsWith("ACTION_PROTOCOL_UPDATE")) {
                    removeProtocol(DatabaseManager.getInstance().getProtocolByServerId(protocol.getUpdatedProtocolId()));
                }
                addProtocol(protocol);
            }
        }
        // The answer goes to the server whether it was accepted or declined.
        WebServiceHelper.createProtocolActionRequest(protocol, action, accepted, this).enqueueAndRun(this);
    }

    private void addProtocol(Protocol protocol) {
        User user = DatabaseManager.getInstance().getDefaultUser();
        protocol.setUser(user);
        protocol.setActive(true);
        // The doctor is stored before the protocol that refers to it.
        if (protocol.getDoctor() != null) {
            DatabaseManager.getInstance().addApiDoctor(protocol.getDoctor());
        }
        DatabaseManager.getInstance().addProtocol(protocol);
        if (protocol.getAppointments() != null) {
            // Each appointment is linked to the default user and to the protocol before it is
            // stored.
            for (ApiAppointment appointment : protocol.getAppointments()) {
                appointment.setUser(user);
                appointment.setProtocol(protocol);
                DatabaseManager.getInstance().addApiAppointment(appointment);
            }
        }
        if (protocol.getGroups() != null) {
            for (ScheduleGroup group : protocol.getGroups()) {
                group.setUser(user);
                group.setProtocol(protocol);
                // Each group goes through setMedAndGroup, so each one gets its items, its own
                // server request, an alarm re-arm and the group-saved events.
                setMedAndGroup(group);
            }
        }
    }

    private void removeProtocol(Protocol protocol) throws SQLException {
        if (protocol == null) {
            return;
        }
        if (protocol.getGroups() != null) {
            for (ScheduleGroup group : protocol.getGroups()) {
                // Each group is deleted keeping its history, so past doses stay and the server
                // learns of each deletion.
                deleteGroup(group, true);
            }
        }
        // The protocol's appointments are removed before the protocol itself.
        DatabaseManager.getInstance().deleteApiAppointmentsForProtocol(protocol);
        DatabaseManager.getInstance().deleteProtocol(protocol);
    }

    /** The medications of the user's linked Human API sources, posted as a HaJsonObjectEvent. */
    void getHumanApiMedsList() {
        // The request is awaited; a response of another type gives a null list in the event.
        Response details = WebServiceHelper.createWeldeNorMedsRequest(this).runBlocking(this).getResponseDetails();
        ImportMedsResponse response = details instanceof ImportMedsResponse ? (ImportMedsResponse) details : null;
        BusProvider.getInstance().post(new HaJsonObjectEvent(response != null ? response.getHaJsonObjectList() : null));
    }
}
