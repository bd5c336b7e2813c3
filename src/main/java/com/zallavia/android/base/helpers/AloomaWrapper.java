/*
 * Collects event properties and super properties into three JSON objects per instance and sends
 * them through the shared AloomaSingleton. Callers add properties first, then call trackEvent,
 * which stamps time, brand and environment, sends the collected properties and flushes. Nothing
 * here removes keys. A source or description set for one event therefore stays in propertiesJson
 * for later events tracked through the same wrapper, unless it is overwritten.
 */
package com.zallavia.android.base.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AloomaWrapper {
    private static final String TAG = "Alooma";

    /**
     * Formats the local user time in the device's default time zone; the US locale keeps the
     * digits ASCII.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Per-event properties; grows with each new key given to addProperty and is passed whole to
     * every trackEvent.
     */
    private JSONObject propertiesJson = new JSONObject();
    /**
     * Sent by registerSuperProperties; fill it with addSuperProperty first.
     */
    private JSONObject superPropsJson = new JSONObject();
    /**
     * Sent by registerSuperPropertiesOnce; fill it with addSuperPropertyOnce first.
     */
    private JSONObject superPropsOnceJson = new JSONObject();
    /**
     * The singleton's init must have run before trackEvent, whose final flush throws otherwise.
     */
    private AloomaSingleton mAlooma = AloomaSingleton.getInstance();

    /**
     * Keys for per-event properties; timestamp holds epoch milliseconds and user time holds the
     * formatted local time.
     */
    public static final String ZALLAVIA_PROPERTY_TIME_STAMP = "timestamp";
    public static final String ZALLAVIA_PROPERTY_USER_TIME = "user time";
    public static final String ZALLAVIA_PROPERTY_SOURCE = "source";
    public static final String ZALLAVIA_PROPERTY_DESCRIPTION = "description";

    /**
     * Keys used for once-only super properties; trackEvent also writes the environment key as a
     * per-event property.
     */
    public static final String ZALLAVIA_SUPERPROP_ONCE_SERVER_ID = "zallavia user id";
    public static final String ZALLAVIA_SUPERPROP_ONCE_DATE_JOINED = "date joined";
    public static final String ZALLAVIA_SUPERPROP_ONCE_ENVIRONMENT = "environment";
    public static final String ZALLAVIA_SUPERPROP_ONCE_MED_WAS_TAKEN_ONCE = "med taken once";
    public static final String ZALLAVIA_SUPERPROP_ONCE_SAVED_MED_ONCE = "med saved once";

    /**
     * Keys for superPropsJson; trackEvent also writes the app brand key on every event.
     */
    public static final String ZALLAVIA_SUPERPROP_REMINDER_TYPE = "reminder type";
    public static final String ZALLAVIA_SUPERPROP_USER_TYPE = "user type";
    public static final String ZALLAVIA_SUPERPROP_APP_BRAND = "app brand";
    public static final String ZALLAVIA_SUPERPROP_COUNTRY = "country";
    public static final String ZALLAVIA_SUPERPROP_LANGUAGE = "language";

    /**
     * Event names passed to trackEvent; the value string, not the constant name, is what gets
     * sent.
     */
    public static final String ZALLAVIA_EV_LAUNCH_APP = "launch app";
    public static final String ZALLAVIA_EV_LOGIN = "log in";
    public static final String ZALLAVIA_EV_SIGNUP = "sign up";
    public static final String ZALLAVIA_EV_START_NOW = "start now";
    public static final String ZALLAVIA_EV_INSERT_INVITE_CODE = "insert invite code";
    public static final String ZALLAVIA_EV_ADD_MED_USER_ACTION = "addmed user action";
    public static final String ZALLAVIA_EV_ADD_MED_FRIEND = "add med friend";
    public static final String ZALLAVIA_EV_EDIT_PROFILE = "edit profile - default user";
    public static final String ZALLAVIA_EV_ADD_DEPENDENT = "add dependent";
    public static final String ZALLAVIA_EV_ADD_MEDICINE = "add medicine";
    public static final String ZALLAVIA_EV_BACK_FROM_MEDICINE = "back from add medicine";
    public static final String ZALLAVIA_EV_SAVE_MEDICINE = "save medicine";
    public static final String ZALLAVIA_EV_DELETE_MEDICINE = "delete medicine";
    public static final String ZALLAVIA_EV_ADD_DOCTOR = "add doctor";
    public static final String ZALLAVIA_EV_ADD_APPOINTMENT = "add appointment";
    public static final String ZALLAVIA_EV_ADD_MEASUREMENTS = "add measurement";
    public static final String ZALLAVIA_EV_SOURCE_ADD_FIRST_MED_SCREEN = "add 1st med screen";
    public static final String ZALLAVIA_EV_SKIP_ADD_FIRST_MED = "add 1st med skip";
    public static final String ZALLAVIA_EV_ADD_DOSE = "add dose";
    public static final String ZALLAVIA_EV_TAKE_PILL = "take";
    public static final String ZALLAVIA_EV_SKIP_PILL = "skip";
    public static final String ZALLAVIA_EV_TAKE_ALL = "take all";
    public static final String ZALLAVIA_EV_REMINDER_SHOWN = "reminder shown";
    public static final String ZALLAVIA_EV_REMINDER_SENT = "reminder received";
    public static final String ZALLAVIA_EV_OPEN_DOCTORS_SCREEN = "open doctor screen";
    public static final String ZALLAVIA_EV_OPEN_MEDICATIONS_SCREEN = "open medication screen";
    public static final String ZALLAVIA_EV_OPEN_APPOINTMENTS_SCREEN = "open appointments";
    public static final String ZALLAVIA_EV_OPEN_MEASUREMENTS_SCREEN = "open measurements";
    public static final String ZALLAVIA_EV_BACK_FROM_ADDMED_QUESTIONNAIRE = "addmed questionnaire";
    public static final String ZALLAVIA_EV_OPEN_REPORT = "open report";
    public static final String ZALLAVIA_EV_OPEN_UPDATES = "open updates";
    public static final String ZALLAVIA_EV_OPEN_FAQ = "open FAQ";
    public static final String ZALLAVIA_EV_OPEN_SETTINGS = "open settings";
    public static final String ZALLAVIA_EV_OPEN_SEND_REPORT = "open send report screen";
    public static final String ZALLAVIA_EV_SEND_STATUS_REPORT = "send status report";
    public static final String ZALLAVIA_EV_READ_TERMS = "read terms";
    public static final String ZALLAVIA_EV_READ_PRIVACY = "read privacy";
    public static final String ZALLAVIA_EV_WELDENOR_IMPORT_MEDS = "human api request connection";
    public static final String ZALLAVIA_EV_WELDENOR_EDIT_MED = "human api edit med";
    public static final String ZALLAVIA_EV_WELDENOR_DIALOG_BUTTON_CLICKED = "human api view meds";
    public static final String ZALLAVIA_EV_WELDENOR_MEDS_RECIEVED = "human api meds recieved";
    public static final String ZALLAVIA_EV_WELDENOR_MEDS_SELECTED = "human api meds selected";
    public static final String ZALLAVIA_EV_WELDENOR_MEDS_SUMMARY = "human api process done";
    public static final String ZALLAVIA_EV_WELDENOR_USER_CONNECTED = "human api user connected";
    public static final String ZALLAVIA_EV_WELDENOR_NOTIFICATION = "human api notification sent";
    public static final String ZALLAVIA_EV_HEART_BEAT = "heartbeat";

    /**
     * Values for the source property, set through trackEvent(eventName, source).
     */
    public static final String ZALLAVIA_EV_SOURCE_MAIN_SCREEN = "main screen";
    public static final String ZALLAVIA_EV_SOURCE_FEED = "feed screen";
    public static final String ZALLAVIA_EV_SOURCE_DOCTOR_LIST = "doctors list";
    public static final String ZALLAVIA_EV_SOURCE_MED_LIST = "medications list";
    public static final String ZALLAVIA_EV_SOURCE_APPOINTMENT_LIST = "appointments list";
    public static final String ZALLAVIA_EV_SOURCE_MEASUREMENT_LIST = "measurements list";
    public static final String ZALLAVIA_EV_SOURCE_REMINDER = "reminder";
    public static final String ZALLAVIA_EV_SOURCE_USER_REPORT_SCREEN = "report screen";
    public static final String ZALLAVIA_EV_SOURCE_SEND_REPORT = "send report screen";
    public static final String ZALLAVIA_EV_SOURCE_START_SCREEN = "start screen";
    public static final String ZALLAVIA_EV_SOURCE_MAIN_SUPERFAB = "main super fab";
    public static final String ZALLAVIA_EV_SOURCE_DOCTOR_SCREEN = "doctor screen";
    public static final String ZALLAVIA_EV_SOURCE_APPOINTMENT_SCREEN = "appointment screen";
    public static final String ZALLAVIA_EV_SOURCE_EDIT_MEDICINE = "edit medicine";
    public static final String ZALLAVIA_EV_SOURCE_EDIT_APPOINTMENT= "edit appointment";
    public static final String ZALLAVIA_EV_SOURCE_SIDE_DRAWER = "side drawer";
    public static final String ZALLAVIA_EV_SOURCE_WELDENOR_DIALOG = "human api dialog";
    public static final String ZALLAVIA_EV_SOURCE_APPOINTMENT_REMINDER = "appointment reminder";
    public static final String ZALLAVIA_EV_SOURCE_SETTINGS = "settings";
    public static final String ZALLAVIA_EV_SOURCE_ADD_MED = "add med";

    /**
     * Description prefixes ending in ": ", ready for a number to follow.
     */
    public static final String ZALLAVIA_EV_DESC_IMPORT_MEDS_SELECTED_MEDICATIONS_NUMBER = "selected meds: ";
    public static final String ZALLAVIA_EV_DESC_IMPORT_MEDS_PRESENTED_MEDICATIONS_NUMBER = "presented meds: ";
    public static final String ZALLAVIA_EV_DESC_MEDS_SUMMARY_ADDED_MEDICATIONS_NUMBER = "added meds: ";

    /**
     * Descriptions passed to trackEventAndDescription.
     */
    public static final String ZALLAVIA_EV_DESC_SCHEDULE_EVERY_DAY = "schedule every day";
    public static final String ZALLAVIA_EV_DESC_SCHEDULE_BIRTH_CONTROL = "schedule birth control";
    public static final String ZALLAVIA_EV_DESC_SCHEDULE_SPECIFIC_DAYS = "schedule specific days";
    public static final String ZALLAVIA_EV_DESC_SCHEDULE_EVERY_X_DAYS = "schedule every X days";
    public static final String ZALLAVIA_EV_DESC_SCHEDULE_CHANGE_START_HOUR = "change start date";
    public static final String ZALLAVIA_EV_DESC_SCHEDULE_FREQUENCY = "spinner select frequency";
    public static final String ZALLAVIA_EV_DESC_SCHEDULE_INTERVAL = "spinner select interval";
    public static final String ZALLAVIA_EV_DESC_CHANGE_HOUR_OR_QUANTITY = "change hour or quantity";
    public static final String ZALLAVIA_EV_DESC_REFILL_ON = "refill on";
    public static final String ZALLAVIA_EV_DESC_REFILL_OFF = "refill off";
    public static final String ZALLAVIA_EV_DESC_SET_DOSAGE = "set dosage";
    public static final String ZALLAVIA_EV_DESC_DURATION_CONTINUOUS = "duration continuous";
    public static final String ZALLAVIA_EV_DESC_DURATION_NUMBER_OF_DAYS = " duration number of days";
    public static final String ZALLAVIA_EV_DESC_INVALID_FIELDS = "invalid field message";
    public static final String ZALLAVIA_EV_DESC_ENTER_MED_NAME = "enter med name";
    public static final String ZALLAVIA_EV_DESC_CHANGE_PILL_COLOR = "change pill color";
    public static final String ZALLAVIA_EV_DESC_CHANGE_PILL_SHAPE = "change pill shape";
    public static final String ZALLAVIA_EV_DESC_AS_NEEDED = "select as needed";
    public static final String ZALLAVIA_EV_DESC_MORE_OPTIONS = "click more options";
    public static final String ZALLAVIA_EV_DESC_OPEN_SCHEDULE_CARD = "open schedule";
    public static final String ZALLAVIA_EV_DESC_SCHEDULE = "select schedule";
    public static final String ZALLAVIA_EV_DESC_OPEN_INSTRUCTIONA_CARD = "open instructions";
    public static final String ZALLAVIA_EV_DESC_OPEN_DOSAGE_CARD = "open dosage";
    public static final String ZALLAVIA_EV_DESC_OPEN_REFILL_CARD = "open refill";
    public static final String ZALLAVIA_EV_DESC_OPEN_DOCTOR_CARD = "open doctors";
    public static final String ZALLAVIA_EV_DESC_OPEN_MEDFRIEND_CARD = "open medfriends";
    public static final String ZALLAVIA_EV_DESC_OPEN_SHAPE_AND_COLOR = "open Shape & color";
    public static final String ZALLAVIA_EV_DESC_ADD_MEDFRIEND = "add medfriend";
    public static final String ZALLAVIA_EV_DESC_ADD_DOCTOR = "add doctor";
    public static final String ZALLAVIA_EV_DESC_ADD_MED_QUESTIONNAIRE_DONT_FIND_SCHEDULING = "didn't find the scheduling";
    public static final String ZALLAVIA_EV_DESC_ADD_MED_QUESTIONNAIRE_APP_NOT_CLEAR = "app is not clear";
    public static final String ZALLAVIA_EV_DESC_ADD_MED_QUESTIONNAIRE_OTHER = "other";
    public static final String ZALLAVIA_EV_DESC_ADD_MED_QUESTIONNAIRE_CANT_FIND_MEDICATION = "can't find my medication";
    public static final String ZALLAVIA_EV_DESC_ADD_MED_QUESTIONNAIRE_CANCEL = "cancel";
    public static final String ZALLAVIA_EV_DESC_SHOW_HELP = "show help";



    public AloomaWrapper() {
    }

    /**
     * Delegates to the singleton, which calls the SDK outside its lock.
     */
    public void flush() {
        mAlooma.flush();
    }

    /**
     * Writes the user time, epoch milliseconds, brand and environment into propertiesJson,
     * replacing the previous stamps. It then sends the whole object, including any properties
     * added earlier, logs it and flushes.
     */
    public void trackEvent(String eventName) {
        if (isAloomaUser()) {
            addProperty(ZALLAVIA_PROPERTY_USER_TIME, sdf.format(new Date()));
            addProperty(ZALLAVIA_PROPERTY_TIME_STAMP, new Date().getTime());
            // Brand and environment use super-property key names but travel here as plain event
            // properties.
            addProperty(ZALLAVIA_SUPERPROP_APP_BRAND, "pain");
            addProperty(ZALLAVIA_SUPERPROP_ONCE_ENVIRONMENT, "production");
            mAlooma.trackEvent(eventName, propertiesJson);
            Mlog.v("Alooma", "event: " + eventName + ", properties: " + propertiesJson.toString());

            mAlooma.flush();
        }
    }

    /**
     * Sets source before tracking. With Android's org.json, a null source removes the key instead
     * of storing null.
     */
    public void trackEvent(String eventName, String source) {
        addProperty(ZALLAVIA_PROPERTY_SOURCE, source);
        trackEvent(eventName);
    }

    /**
     * Works like the source variant but sets the description key, which stays set for later events
     * on this wrapper.
     */
    public void trackEventAndDescription(String eventName, String description) {
        addProperty(ZALLAVIA_PROPERTY_DESCRIPTION, description);
        trackEvent(eventName);
    }

    /**
     * Sends whatever superPropsJson holds at this moment; properties added later need another
     * call.
     */
    public void registerSuperProperties() {
        if (isAloomaUser()) {
            mAlooma.registerSuperProperties(superPropsJson);
            Mlog.v("Alooma", "register super properties: " + superPropsJson.toString());
        }
    }

    /**
     * Sends whatever superPropsOnceJson holds at this moment; properties added later need another
     * call.
     */
    public void registerSuperPropertiesOnce() {
        if (isAloomaUser()) {
            mAlooma.registerSuperPropertiesOnce(superPropsOnceJson);
            Mlog.v("Alooma", "register super properties once: " + superPropsOnceJson.toString());
        }
    }

    /**
     * Returns true, so every guarded call goes ahead.
     */
    private boolean isAloomaUser() {
        return true;
    }

    /**
     * put replaces an existing key. A NaN or infinite number makes it throw; that error is only
     * logged, and the property is dropped.
     */
    public void addProperty(String key, Object value) {
        try {
            propertiesJson.put(key, value);
        } catch (JSONException e) {
            Mlog.e("addProperty", "Error sending alooma event", e);
        }
    }

    /**
     * Same put and error rules as addProperty, applied to superPropsOnceJson.
     */
    public void addSuperPropertyOnce(String key, Object value) {
        try {
            superPropsOnceJson.put(key, value);
        } catch (JSONException e) {
            Mlog.e("addSuperPropertyOnce", "Error sending alooma event", e);
        }
    }

    /**
     * Same put and error rules as addProperty, applied to superPropsJson.
     */
    public void addSuperProperty(String key, Object value) {
        try {
            superPropsJson.put(key, value);
        } catch (JSONException e) {
            Mlog.e("addSuperProperty", "Error sending alooma event", e);
        }
    }

    /**
     * Returns the live object, so changes made by the caller show up in the next tracked event.
     */
    public JSONObject getPropertiesJson() {
        return propertiesJson;
    }

    /**
     * Returns the live object, so the caller's changes go out with the next
     * registerSuperProperties call.
     */
    public JSONObject getSuperPropsJson() {
        return superPropsJson;
    }

    /**
     * Returns the live object, so the caller's changes go out with the next
     * registerSuperPropertiesOnce call.
     */
    public JSONObject getSuperPropsOceJson() {
        return  superPropsOnceJson;
    }
}
