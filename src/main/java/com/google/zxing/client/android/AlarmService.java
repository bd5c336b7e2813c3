package com.google.zxing.client.android;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zallavia.android.base.dataobjects.Appointment;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.GroupSavedEvent;
import com.zallavia.android.base.eventbus.HumiraGroupSavedEvent;
import com.zallavia.android.base.eventbus.SuspendResumeGroupEvent;
import com.zallavia.android.base.eventbus.UpdateGroupStockEvent;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.NotificationHelper;
import com.zallavia.android.base.helpers.ScheduleHelper;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.pain.R;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

    private static final String TAG = "AlarmService";

    public static final String ACTION_LAUNCH_APPOINTMENT_ALARM = "launch_appointment_alarm";
    public static final String ACTION_ADD_FIRST_MEDICINE_NTF = "add_first_medicine_ntf";
    public static final String EXTRA_APPOINTMENT = "appointment";
    public static final String EXTRA_GROUP = "handledScheduledGroup";
    public static final String EXTRA_NEXT_ALARM_DATE = "nextAlarmDateInMillis";
    public static final String EXTRA_REPEAT = "repeat";

    // The screens are named rather than referenced so the service does not depend on them.
    static final String NEW_ALARM_ACTIVITY = "com.zallavia.android.base.activities.NewAlarmActivity";
    static final String MAIN_ACTIVITY = "com.zallavia.android.base.activities.MainActivity";
    static final String ADD_FIRST_MED_ACTIVITY = "com.zallavia.android.base.activities.AddFirstMedActivity";

    private static final int NEXT_ALARM_REQUEST = 0;
    private static final int REPEAT_ALARM_REQUEST = 1;
    private static final String PREF_REPEAT_COUNT = "repeat_count_";

    /** Hours after the first start when the "add your first medicine" reminder shows. */
    private static final long ADD_FIRST_MEDICINE_DELAY = 24 * 60 * 60 * 1000L;
    private static final int ADD_FIRST_MEDICINE_REQUEST = 7;

    public AlarmService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        Mlog.d(TAG, "action: " + action);
        if (action == null) {
            setNextAlarm();
            return;
        }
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
                    launchAlarm(intent.getLongExtra(EXTRA_NEXT_ALARM_DATE, System.currentTimeMillis()),
                            intent.getBooleanExtra(EXTRA_REPEAT, false));
                    break;
                case "alarm_back_pressed":
                    alarmBackPressed(intent.getLongExtra("launch_alarm_id", 0), intent.getIntExtra("alarm_snooze_min", -1));
                    break;
                case "cancel_notification_and_timer":
                    cancelNotificationAndTimer(intent.getLongExtra("notificationId", 0));
                    break;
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
                default:
                    Mlog.w(TAG, "unhandled action: " + action);
            }
        } catch (SQLException e) {
            Mlog.e(TAG, "database error in " + action, e);
        }
    }

    private ScheduleHelper getScheduleHelper() {
        return new ScheduleHelper(getApplication());
    }

    /************************************************************************
     * Alarm core
     ************************************************************************/

    private PendingIntent alarmPendingIntent(long alarmTime, boolean repeat) {
        Intent intent = new Intent(this, AlarmService.class);
        intent.setAction("launch_alarm");
        intent.putExtra(EXTRA_NEXT_ALARM_DATE, alarmTime);
        intent.putExtra(EXTRA_REPEAT, repeat);
        return PendingIntent.getService(this, repeat ? REPEAT_ALARM_REQUEST : NEXT_ALARM_REQUEST, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Marks the earliest items not yet alarmed as the next alarm (clearing the previous mark) and
     * arms AlarmManager for their time; with nothing left to remind of, the alarm is cancelled.
     */
    void setNextAlarm() {
        List<ScheduleItem> previous = DatabaseManager.getInstance().getNextAlarm();
        if (previous != null) {
            for (ScheduleItem item : previous) {
                item.setNextAlarm(false);
                DatabaseManager.getInstance().updateSchedule(item);
            }
        }
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        List<ScheduleItem> next = ScheduleHelper.getNextNotHandledItemsList(new Date(), true, this);
        if (next == null || next.isEmpty()) {
            Mlog.d(TAG, "no next alarm");
            am.cancel(alarmPendingIntent(0, false));
            return;
        }
        for (ScheduleItem item : next) {
            item.setNextAlarm(true);
            DatabaseManager.getInstance().updateSchedule(item);
        }
        long alarmTime = next.get(0).getActualDateTime().getTime();
        Mlog.d(TAG, "next alarm: " + new Date(alarmTime));
        am.set(AlarmManager.RTC_WAKEUP, alarmTime, alarmPendingIntent(alarmTime, false));
    }

    /**
     * The alarm fired: the due items are marked as alarmed, the notification (id = the alarm time)
     * shows with the chosen sound, the popup opens when the settings say so, the notification is
     * repeated after the snooze minutes until handled (at most the max-alarms setting), and the
     * next alarm is armed.
     */
    void launchAlarm(long alarmTime, boolean repeat) throws SQLException {
        List<ScheduleItem> items = DatabaseManager.getInstance().getEqualPills(new Date(alarmTime));
        List<ScheduleItem> due = new ArrayList<ScheduleItem>();
        if (items != null) {
            for (ScheduleItem item : items) {
                DatabaseManager.getInstance().getScheduleData(item);
                if (item.getGroup().isDeleted() || !item.getGroup().isAlertUser()) {
                    continue;
                }
                if (!repeat) {
                    item.setHandled(true);
                    item.setNextAlarm(false);
                    DatabaseManager.getInstance().updateSchedule(item);
                }
                due.add(item);
            }
        }
        if (!due.isEmpty()) {
            Intent popup = new Intent();
            popup.setClassName(this, NEW_ALARM_ACTIVITY);
            popup.putExtra("launch_alarm_id", alarmTime);
            popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, (int) alarmTime, popup,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            StringBuilder text = new StringBuilder();
            for (ScheduleItem item : due) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(createSinglePillDetails(item, this));
            }
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(alarmTime);
            NotificationHelper.showNotification(getString(R.string.app_name), text.toString(), (int) alarmTime,
                    R.drawable.ic_stat_icon_status_bar2, null, Config.loadNotificationSoundPref(this), this,
                    contentIntent, true, cal.get(Calendar.MINUTE));

            if (Config.loadShowOnlyPopupPref(this) > 0) {
                Intent direct = new Intent(popup);
                direct.putExtra("like_to_show_popup", true);
                startActivity(direct);
            }

            int count = getSharedPreferences(TAG, MODE_PRIVATE).getInt(PREF_REPEAT_COUNT + alarmTime, 0) + 1;
            getSharedPreferences(TAG, MODE_PRIVATE).edit().putInt(PREF_REPEAT_COUNT + alarmTime, count).apply();
            if (count < Config.loadMaxAlarmsPref(this)) {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + Config.loadSnoozeTimerMinutesPref(this) * 60000L,
                        alarmPendingIntent(alarmTime, true));
            }
        }
        if (!repeat) {
            setNextAlarm();
        }
    }

    /** Stops the alarm's notification and its repeat timer. */
    void cancelNotificationAndTimer(long notificationId) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel((int) notificationId);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmPendingIntent(notificationId, true));
        getSharedPreferences(TAG, MODE_PRIVATE).edit().remove(PREF_REPEAT_COUNT + notificationId).apply();
    }

    /**
     * The popup was left: the notification and timer stop; with a snooze time ("snooze all") every
     * item still open at that alarm time is snoozed.
     */
    void alarmBackPressed(long alarmTime, int snoozeMinutes) throws SQLException {
        cancelNotificationAndTimer(alarmTime);
        if (snoozeMinutes <= 0) {
            return;
        }
        List<ScheduleItem> items = DatabaseManager.getInstance().getEqualPills(new Date(alarmTime));
        if (items == null) {
            return;
        }
        for (ScheduleItem item : items) {
            DatabaseManager.getInstance().getScheduleData(item);
            snooze(item, snoozeMinutes);
            DatabaseManager.getInstance().updateSchedule(item);
        }
        queueItemsUpdate(items);
        setNextAlarm();
    }

    /************************************************************************
     * Account actions
     ************************************************************************/

    /** Email login; on success the server's user is the default user (a guest's data is dropped). */
    void loginEmail(User typed, boolean loginFromGuest) throws SQLException {
        REQUEST_RESULT result = WebServiceHelper.createLoginRequest(typed, this).runBlocking(this);
        Response response = result.getResponseDetails();
        User user = null;
        if (REQUEST_RESULT.SUCCESS.equals(result)) {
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
        REQUEST_RESULT result = WebServiceHelper.createResetPasswordRequest(email, this).runBlocking(this);
        Response response = result.getResponseDetails();
        BusProvider.getInstance().post(new PasswordResetEvent(REQUEST_RESULT.SUCCESS.equals(result),
                response != null ? response.getResultMessage() : null));
    }

    private void register(User user, boolean convertGuest, int origin) throws SQLException {
        WebServiceQueueItem request;
        if (convertGuest) {
            User stored = DatabaseManager.getInstance().getUserById(user.getId());
            request = UserResponseHandler.createConvertGuestRequest(user, stored.getEmail(), stored.getPasswordMD5(), this);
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
        if (replaceGuestData) {
            DatabaseManager.getInstance().resetDB();
        }
        User current = DatabaseManager.getInstance().getDefaultUser();
        if (current != null) {
            user.setId(current.getId());
        }
        if (TextUtils.isEmpty(user.getImageName())) {
            user.setImageName(UIHelper.getRandomAvatarName());
        }
        user.setDefaultUser(true);
        user.setPasswordMD5(password);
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
        ScheduleItem extraItem = (ScheduleItem) intent.getSerializableExtra("item");
        int itemId = intent.getIntExtra("handledAlarmId", extraItem != null ? extraItem.getId() : 0);
        ScheduleItem item = DatabaseManager.getInstance().getScheduleDataById(itemId);
        if (item == null) {
            Mlog.w(TAG, action + ": no item " + itemId);
            return;
        }
        DatabaseManager.getInstance().getScheduleData(item);
        ScheduleGroup group = DatabaseManager.getInstance().getScheduleGroupById(item.getGroup().getId());
        if (group != null) {
            item.setGroup(group);
        }
        boolean wasTaken = ScheduleItem.STATUS_TAKEN.equals(item.getStatus());
        float stockChange = 0;

        switch (action) {
            case "take":
                item.setStatus(ScheduleItem.STATUS_TAKEN);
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
                snooze(item, intent.getIntExtra("alarm_snooze_min", Config.loadSnoozeTimerMinutesPref(this)));
                break;
            case "pending":
                item.setStatus(ScheduleItem.STATUS_PENDING);
                item.setActualDateTime(item.getOriginalDateTime());
                item.setHandled(!item.getActualDateTime().after(new Date()));
                break;
            case "delete":
                item.setStatus(ScheduleItem.STATUS_DELETED);
                item.setHandled(true);
                break;
            case "reschedule":
                item.setActualDateTime(new Date(intent.getLongExtra("alarm_time", item.getActualDateTime().getTime())));
                item.setStatus(ScheduleItem.STATUS_PENDING);
                item.setHandled(!item.getActualDateTime().after(new Date()));
                break;
            case "setMetaData":
                if (extraItem != null) {
                    item.setNotes(extraItem.getNotes());
                }
                break;
        }
        if (wasTaken && !ScheduleItem.STATUS_TAKEN.equals(item.getStatus())) {
            stockChange = item.getQuantity();
        }
        item.setNextAlarm(false);
        DatabaseManager.getInstance().updateSchedule(item);
        if (stockChange != 0) {
            changeStock(item.getGroup(), stockChange);
        }
        queueItemsUpdate(Collections.singletonList(item));
        setNextAlarm();
    }

    private void snooze(ScheduleItem item, int minutes) {
        item.setStatus(ScheduleItem.STATUS_SNOOZE);
        item.setSnoozeCounter(item.getSnoozeCounter() + 1);
        item.setActualDateTime(new Date(System.currentTimeMillis() + minutes * 60000L));
        item.setHandled(false);
    }

    /** Pills in stock follow takes and undos when the group counts them (-1 = not counted). */
    private void changeStock(ScheduleGroup group, float change) {
        if (group == null || group.getCurrentPills() == -1) {
            return;
        }
        group.setCurrentPills(Math.max(0, group.getCurrentPills() + change));
        DatabaseManager.getInstance().updateScheduleGroup(group);
        BusProvider.getInstance().post(new UpdateGroupStockEvent());
    }

    private void queueItemsUpdate(List<ScheduleItem> items) {
        WebServiceHelper.createUpdateItemsRequest(getScheduleHelper().createJsonFromItemsList(items), this).enqueueAndRun(this);
    }

    /** An extra dose (as-needed or logged later) is added to the group and sent to the server. */
    void addItemToScheduledGroup(Intent intent) throws SQLException {
        ScheduleGroup group = (ScheduleGroup) intent.getSerializableExtra(EXTRA_GROUP);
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
        item.setHandled(ScheduleItem.STATUS_TAKEN.equals(status));
        DatabaseManager.getInstance().updateSchedule(item);
        if (ScheduleItem.STATUS_TAKEN.equals(status)) {
            changeStock(DatabaseManager.getInstance().getScheduleGroupById(group.getId()), -item.getQuantity());
        }
        WebServiceHelper.createAddItemsRequest(getScheduleHelper().createJsonFromItemsList(Collections.singletonList(item)), this).enqueueAndRun(this);
        setNextAlarm();
    }

    /************************************************************************
     * Group actions
     ************************************************************************/

    /** A new medicine and its group: items written, server fed, alarms re-armed, screens told. */
    void setMedAndGroup(ScheduleGroup group) {
        ScheduleHelper helper = getScheduleHelper();
        if (group.getMedicine() != null && group.getMedicine().getId() == 0) {
            helper.addMedicine(group.getMedicine());
        }
        if (group.getStatus() == null) {
            group.setStatus(ScheduleGroup.GroupStatus.ACTIVE);
        }
        Date start = group.getStartDate() != null ? group.getStartDate() : new Date();
        List<ScheduleItem> items = helper.setNewSchedule(group, start, false);
        WebServiceHelper.createScheduleGroupAndMedicineJsonRequest(group, helper.createJsonFromItemsList(items), 0, this).enqueueAndRun(this);
        setNextAlarm();
        groupSaved(group, true);
        sendItemsCreatedBroadcast(items, true);
    }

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
        ScheduleHelper.updateChildGroups(group);
        WebServiceHelper.createUpdateScheduleGroupRequest(group, this).enqueueAndRun(this);
        BusProvider.getInstance().post(new UpdateGroupStockEvent());
        setNextAlarm();
        if (sendResultEvent) {
            groupSaved(group, true);
        }
    }

    /**
     * The schedule changed: the group's items after its last handled one are dropped and made
     * again from the new settings, starting now (or at the group's later start).
     */
    void deleteGroupNextItemsAndCreate(ScheduleGroup group) throws SQLException {
        ScheduleItem last = group.getLastInternalScheduleBeforeDelete();
        Date from = last != null ? last.getActualDateTime() : new Date(0);
        deleteOpenItemsAfter(group, from);
        Date start = new Date();
        if (group.getStartDate() != null && group.getStartDate().after(start)) {
            start = group.getStartDate();
        }
        ScheduleHelper helper = getScheduleHelper();
        List<ScheduleItem> items = helper.setNewSchedule(group, start, false);
        WebServiceHelper.createScheduleGroupAndMedicineJsonRequest(group, helper.createJsonFromItemsList(items), 0, this).enqueueAndRun(this);
        setNextAlarm();
        groupSaved(group, true);
        sendItemsCreatedBroadcast(items, false);
    }

    private void deleteOpenItemsAfter(ScheduleGroup group, Date from) throws SQLException {
        List<ScheduleItem> toDelete = new ArrayList<ScheduleItem>();
        List<ScheduleItem> items = DatabaseManager.getInstance().getGroupItems(group);
        if (items != null) {
            for (ScheduleItem item : items) {
                if (item.getActualDateTime().after(from) && !item.isHandled()
                        && !ScheduleItem.STATUS_TAKEN.equals(item.getStatus())) {
                    toDelete.add(item);
                }
            }
        }
        DatabaseManager.getInstance().deleteItemsList(toDelete);
    }

    void deleteGroup(ScheduleGroup group, boolean saveHistory) throws SQLException {
        if (saveHistory) {
            deleteOpenItemsAfter(group, new Date());
            group.setStatus(ScheduleGroup.GroupStatus.DELETED);
            DatabaseManager.getInstance().updateScheduleGroup(group);
        } else {
            DatabaseManager.getInstance().deleteScheduleGroupAndItems(group);
            group.setStatus(ScheduleGroup.GroupStatus.DELETED);
        }
        WebServiceHelper.createUpdateScheduleGroupRequest(group, this).enqueueAndRun(this);
        setNextAlarm();
        groupSaved(group, true);
    }

    void suspendGroup(ScheduleGroup group) throws SQLException {
        deleteOpenItemsAfter(group, new Date());
        group.setStatus(ScheduleGroup.GroupStatus.SUSPENDED);
        DatabaseManager.getInstance().updateScheduleGroup(group);
        WebServiceHelper.createUpdateScheduleGroupRequest(group, this).enqueueAndRun(this);
        setNextAlarm();
        BusProvider.getInstance().post(new SuspendResumeGroupEvent(SuspendResumeGroupEvent.SUSPEND, true));
    }

    void resumeGroup(ScheduleGroup group) {
        group.setStatus(ScheduleGroup.GroupStatus.ACTIVE);
        DatabaseManager.getInstance().updateScheduleGroup(group);
        Date start = new Date();
        if (group.getStartDate() != null && group.getStartDate().after(start)) {
            start = group.getStartDate();
        }
        ScheduleHelper helper = getScheduleHelper();
        List<ScheduleItem> items = helper.setNewSchedule(group, start, false);
        WebServiceHelper.createScheduleGroupAndMedicineJsonRequest(group, helper.createJsonFromItemsList(items), 0, this).enqueueAndRun(this);
        setNextAlarm();
        BusProvider.getInstance().post(new SuspendResumeGroupEvent(SuspendResumeGroupEvent.RESUME, true));
        sendItemsCreatedBroadcast(items, false);
    }

    void removeExternalGroup(ScheduleGroup group) throws SQLException {
        DatabaseManager.getInstance().deleteScheduleGroupAndItems(group);
        setNextAlarm();
        sendBroadcast(new Intent("newexternalgroup"));
    }

    private void groupSaved(ScheduleGroup group, boolean success) {
        BusProvider.getInstance().post(new GroupSavedEvent(success, group));
        if (group.isHumiraGroup()) {
            HumiraGroupSavedEvent humiraEvent = new HumiraGroupSavedEvent();
            humiraEvent.isOk = success;
            humiraEvent.group = group;
            BusProvider.getInstance().post(humiraEvent);
        }
    }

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
        if (first != null) {
            broadcast.putExtra("showFirstAlarm", showFirstAlarm);
            broadcast.putExtra("firstGroupItem", first);
        }
        sendBroadcast(broadcast);
    }

    /************************************************************************
     * Other reminders
     ************************************************************************/

    private void launchAppointmentAlarm(Appointment appointment) {
        Intent open = new Intent();
        open.setClassName(this, MAIN_ACTIVITY);
        open.putExtra("openFeed", true);
        open.putExtra("appointmentReminder", appointment);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, appointment.getSerialNumber(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String when = new SimpleDateFormat(android.text.format.DateFormat.is24HourFormat(this) ? "HH:mm" : "h:mm a",
                Locale.getDefault()).format(appointment.getDate().getTime());
        NotificationHelper.showNotification(appointment.getTitle(), when, appointment.getSerialNumber(),
                R.drawable.ic_stat_icon_status_bar2, Config.loadNotificationSoundPref(this), this, contentIntent);
    }

    private void showAddFirstMedicineNtf() {
        if (DatabaseManager.getInstance().getGroupCount() > 0) {
            return;
        }
        Intent open = new Intent();
        open.setClassName(this, ADD_FIRST_MED_ACTIVITY);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, ADD_FIRST_MEDICINE_REQUEST, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationHelper.showNotification(getString(R.string.app_name), getString(R.string.add_first_med_ntf),
                ADD_FIRST_MEDICINE_REQUEST, R.drawable.ic_stat_icon_status_bar2, Config.loadNotificationSoundPref(this), this, contentIntent);
    }

    /** Server and external groups alert the user unless the settings say otherwise. */
    public static boolean loadAlarmExternalGroupDefault(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getBoolean("external_group_alert_default", true);
    }

    /**
     * Copies the edited parent's settings onto its stored child group, which keeps its own id,
     * server id, start date and child link.
     */
    public static ScheduleGroup getChildGroup(ScheduleGroup child, ScheduleGroup parent, Date childStart) {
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
        child.setStartDate(childStart);
        return child;
    }

    /** Arms a one-shot reminder that asks the user to add a first medicine. */
    public static void scheduleAddFirstMedicineNtf(Context context) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction(ACTION_ADD_FIRST_MEDICINE_NTF);
        PendingIntent pi = PendingIntent.getService(context, ADD_FIRST_MEDICINE_REQUEST, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ADD_FIRST_MEDICINE_DELAY, pi);
    }

    /** Arms the appointment's reminder at its reminder time (or its time when it has none). */
    public static void setAppointmentAlarmRequest(Appointment appointment, Context context) {
        long when = appointment.getReminder() != null ? appointment.getReminder().getTimeInMillis()
                : appointment.getDate().getTimeInMillis();
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction(ACTION_LAUNCH_APPOINTMENT_ALARM);
        intent.putExtra(EXTRA_APPOINTMENT, appointment);
        PendingIntent pi = PendingIntent.getService(context, appointment.getSerialNumber(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, when, pi);
    }

    /** One line for a dose: quantity, medicine and time, e.g. "1 x Aspirin 08:00". */
    public static String createSinglePillDetails(ScheduleItem item, Context context) {
        String quantity = item.getQuantity() == (int) item.getQuantity()
                ? String.valueOf((int) item.getQuantity()) : String.valueOf(item.getQuantity());
        String time = new SimpleDateFormat(android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a",
                Locale.getDefault()).format(item.getActualDateTime());
        return quantity + " x " + item.getGroup().getMedicine().getName() + " " + time;
    }
}
