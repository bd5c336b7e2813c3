/*
 * Wraps the app's default SharedPreferences in static load and save methods. A private get looks
 * up the store on each call, and the generic typed helpers each read or write one key. The named
 * settings, flags, counters and time stamps pass their own key and default to those helpers. Every
 * write goes through Editor.apply, so later reads see it at once while the disk write happens in
 * the background. List-preference numbers are parsed from strings by loadListIntPref, counters go
 * up through incrementIntPref, stored JSON is rebuilt with Gson, and the factories at the end
 * build the vital-type handlers from string resources.
 */
package com.zallavia.android.base.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.google.gson.Gson;
import com.zallavia.android.base.client.enums.VitalsType;
import com.zallavia.android.base.client.fragments.ConnectedToUserDialog;
import com.zallavia.android.base.dataobjects.RXCouponObject;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static access to the app's default SharedPreferences: the generic typed values, the settings
 * screen values (list preferences keep their numbers as strings), flags, tip counters and
 * promotion time stamps. Every value is read and written under one key.
 */
public class Config {

	/** Vibration pattern of reminder notifications: wait, on, off, on (ms). */
	public static final long[] NOTIF_VIBRATION = { 0, 400, 200, 400 };

	/** Drawable names the user can pick as a profile avatar. */
	public static final String[] avatarResources = { "default_avatar", "man", "woman" };

	/** Drawable names the user can pick for a doctor; the first is Doctor.DEFAULT_IMAGE_NAME. */
	public static final String[] doctorAvatarResources = { "man_doctor", "woman_doctor" };

	// Settings screen keys (PreferencesScreenActivity).
	private static final String KEY_MORNING_START_HOUR = "morning";
	/**
	 * Boolean with default true; loadMorningReminderPref reads it.
	 */
	private static final String KEY_MORNING_REMINDER = "morning_reminder";
	/**
	 * Holds a long time in ms, not a list string, so it is read with getLong rather than
	 * loadListIntPref.
	 */
	private static final String KEY_MORNING_REMINDER_HOUR = "morning_reminder_hour_long";
	/**
	 * This key and the ones that follow, up to the refill keys, hold list-preference strings that
	 * loadListIntPref parses.
	 */
	private static final String KEY_MAX_ALARMS = "max_alarms";
	private static final String KEY_SNOOZE_MINUTES = "snooze_min";
	private static final String KEY_MAX_SNOOZE = "max_snooze";
	private static final String KEY_ALARM_SUBTITLE = "notification_text";
	/**
	 * Number of days, kept as a string; it defaults to 7 when missing or unparsable.
	 */
	private static final String KEY_REFILL_DAYS = "refill_reminder";
	/**
	 * Pill count, kept as a string; it defaults to 10 when missing or unparsable.
	 */
	private static final String KEY_REFILL_PILLS = "refill_reminder_pills";
	/** Written by PreferencesScreenActivity through saveIntPref(KEY_WEEKEND_MODE_DAYS, ...). */
	private static final String KEY_WEEKEND_MODE_DAYS = "settings_weekend_mode_days";
	/**
	 * Despite the PREF_KEY spelling, this holds a list string, parsed with a default of 9.
	 */
	private static final String KEY_WEEKEND_MODE_HOUR = "PREF_KEY_WEEKEND_MODE_HOUR";
	/**
	 * Read together with the value key by getCustomNotificationVolumePercent; while this boolean
	 * is false, the stored value is ignored.
	 */
	private static final String KEY_VOLUME_TOGGLE = "settings_volume_custom_toggle";
	/**
	 * Int percent, expected from 0 to 100; SeekBarPreference stores ints this way.
	 */
	private static final String KEY_VOLUME_VALUE = "settings_volume_custom_value";
	/**
	 * No default is stored; when missing, the choice follows the device's 24-hour setting.
	 */
	private static final String KEY_AMPM = "ampm";
	private static final String KEY_NOTIFICATION_SOUND = "notification_sound";
	private static final String KEY_VIBRATION = "vibration";
	private static final String KEY_NOTIFICATION_LED = "notification_led";
	private static final String KEY_ALARM_SILENT = "alarm_silent";
	private static final String KEY_SHAKE_TO_TAKE = "shake_to_take";
	/**
	 * Stored as a string index so that the list preference and loadListIntPref share one format.
	 */
	private static final String KEY_SHOW_ONLY_POPUP = "show_only_popup";
	private static final String KEY_LANGUAGE = "language";
	private static final String KEY_IMPERIAL_UNITS = "imperial_units";
	/**
	 * List string for an hour; it is loaded as 8 when missing.
	 */
	private static final String KEY_REMINDER_START_HOUR = "reminder_start_hour";
	/**
	 * List string for an hour; it is loaded as 20 when missing.
	 */
	private static final String KEY_REMINDER_END_HOUR = "reminder_end_hour";

	// Flags and counters.
	private static final String KEY_APP_VERSION = "PREF_KEY_APP_VERSION";
	/**
	 * Boolean flags up to KEY_TOGGLE_TEMP_WIZARD read false when missing, through loadBooleanPref.
	 */
	private static final String KEY_MED_SAVED_ONCE = "PREF_KEY_MED_SAVED_ONCE";
	private static final String KEY_MED_TAKEN_ONCE = "PREF_KEY_MED_TAKEN_ONCE";
	private static final String KEY_MAIN_INSTRUCTIONS_SHOWN = "PREF_KEY_MAIN_INSTRUCTIONS_SHOWN";
	private static final String KEY_TAKE_DIALOG_INSTR = "PREF_KEY_TAKE_DIALOG_INSTRUCTIONS_SHOWN";
	private static final String KEY_AIDS_DAY_SHOWN = "PREF_KEY_AIDS_DAY_SHOWN";
	private static final String KEY_AS_NEEDED_EXISTS = "PREF_KEY_AS_NEEDED_EXISTS";
	private static final String KEY_CHECK_DUPLICATES = "PREF_KEY_CHECK_DUPLICATES";
	private static final String KEY_FIRST_MED_FRIEND_CONNECTION = "PREF_KEY_FIRST_MED_FRIEND_CONNECTION";
	/**
	 * Holds an int of 0, 1 or 2, not a boolean, so reading it with getBoolean would throw
	 * ClassCastException.
	 */
	private static final String KEY_ACCEPTED_PLATFORM_TERMS = "PREF_KEY_ACCEPTED_PLATFORM_TERMS";
	private static final String KEY_TEMP_WIZARD_RUNNING = "PREF_KEY_TEMP_WIZARD_RUNNING";
	private static final String KEY_TOGGLE_TEMP_WIZARD = "PREF_KEY_TOGGLE_TEMP_WIZARD";
	private static final String KEY_SHOW_WELDE_NOR_FEED_CARD = "PREF_KEY_SHOW_WELDE_NOR_FEED_CARD";
	/**
	 * One string of tags separated by '|', searched by isUserTaggedWith.
	 */
	private static final String KEY_USER_TAGS = "PREF_KEY_USER_TAGS_FROM_SERVER";
	/**
	 * Holds JSON that getShowHorrayDialogForUser turns back into an object.
	 */
	private static final String KEY_SHOW_HORRAY_DIALOG = "PREF_KEY_SHOW_HORRAY_DIALOG_FOR_USER";
	private static final String KEY_SUGGEST_REGISTER_TIMES = "PREF_KEY_SUGGEST_REGISTER_TIMES";
	/**
	 * Epoch ms kept as a long, wrapped in a Date on load.
	 */
	private static final String KEY_SUGGEST_REGISTER_LAST_TIME = "PREF_KEY_SUGGEST_REGISTER_LAST_TIME";
	private static final String KEY_RINGTONES_TIME_STAMP = "PREF_KEY_RINGTONES_PROMOTION_TIME_STAMP";
	private static final String KEY_VIRAL_SHARE_PROMO = "PREF_KEY_VIRAL_SHARE_PROMO_DIALOG";
	private static final String KEY_VIRAL_SHARE_TIME_STAMP = "PREF_KEY_VIRAL_SHARE_PROMO_TIME_STAMP";
	private static final String KEY_TIP_POPUP_SETTINGS = "PREF_KEY_SHOW_TIP_POPUP_SETTINGS";
	private static final String KEY_TIPS_MAIN = "PREF_KEY_TIPS_COUNTER_MAIN_ACTIVITY";
	private static final String KEY_TIPS_DRAWER = "PREF_KEY_TIPS_COUNTER_DRAWER_ACTIVITY";
	private static final String KEY_TIPS_MEASUREMENT = "PREF_KEY_TIPS_COUNTER_MEASUREMENT_ACTIVITY";
	private static final String KEY_TIPS_MEASUREMENT_DETAILS = "PREF_KEY_TIPS_COUNTER_MEASUREMENT_DETAILS_ACTIVITY";
	private static final String KEY_TIPS_MED_DETAILS = "PREF_KEY_TIPS_COUNTER_MED_DETAILS_ACTIVITY";
	private static final String KEY_TIPS_LAST_SHOWN_AT = "PREF_KEY_TIPS_LAST_SHOWN_AT";
	/**
	 * Int counter starting at 1.
	 */
	private static final String KEY_APPOINTMENT_SERIAL = "PREF_KEY_APPOINTMENT_SERIAL_NUMBER";
	/**
	 * JSON of an RXCouponObject.
	 */
	private static final String KEY_RX_COUPON = "PREF_KEY_RX_COUPON";

	/** isAcceptedPlatformTerms values: 0 while unanswered. */
	private static final int PLATFORM_TERMS_ACCEPTED = 1;
	/**
	 * Within this class only setAcceptedPlatformTerms writes this key, and it writes 1 or 2;
	 * removing the key with deletePref brings back the unanswered 0.
	 */
	private static final int PLATFORM_TERMS_DECLINED = 2;

	/** Floating tip ids start at 1, so each screen's counter starts there. */
	private static final int FIRST_TIP_ID = 1;

	/**
	 * Looked up again on each call; the default store depends only on the package, so callers may
	 * pass an activity or the application context and reach the same values.
	 */
	private static SharedPreferences get(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	// ---- generic typed values ----

	public static boolean checkPrefKeyExists(String key, Context context) {
		// Lets callers tell a missing key apart from a stored false, -1, 0 or null, which the load
		// methods below return in both cases.
		return get(context).contains(key);
	}

	public static void deletePref(String key, Context context) {
		Editor editor = get(context).edit();
		editor.remove(key);
		// apply updates the in-memory store at once, so a read straight after already misses the
		// key.
		editor.apply();
	}

	public static boolean loadBooleanPref(String key, Context context) {
		// A missing key gives false, the same as a stored false.
		return get(context).getBoolean(key, false);
	}

	public static void saveBooleanPref(String key, boolean value, Context context) {
		Editor editor = get(context).edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	/**
	 * Missing keys return -1.
	 */
	public static int loadIntPref(String key, Context context) {
		// A stored -1 looks the same as a missing key; a key holding another type makes getInt
		// throw ClassCastException.
		return get(context).getInt(key, -1);
	}

	public static void saveIntPref(String key, int value, Context context) {
		Editor editor = get(context).edit();
		editor.putInt(key, value);
		editor.apply();
	}

	/**
	 * Missing keys return 0.
	 */
	public static long loadLongPref(String key, Context context) {
		// Time stamps that were never saved come back as 0, i.e. the epoch.
		return get(context).getLong(key, 0);
	}

	public static void saveLongPref(String key, long value, Context context) {
		Editor editor = get(context).edit();
		editor.putLong(key, value);
		editor.apply();
	}

	/**
	 * Missing keys return null.
	 */
	public static String loadStringPref(String key, Context context) {
		// A missing key gives null, which callers below catch with TextUtils.isEmpty.
		return get(context).getString(key, null);
	}

	public static void saveStringPref(String key, String value, Context context) {
		Editor editor = get(context).edit();
		editor.putString(key, value);
		editor.apply();
	}

	/**
	 * List preferences store their numbers as strings; an unparsable value gives the default.
	 */
	private static int loadListIntPref(String key, int defaultValue, Context context) {
		// Read as a string because list preferences write strings; getInt on such a key would
		// throw ClassCastException.
		String value = get(context).getString(key, null);
		// Both null and "" fall back to the default.
		if (TextUtils.isEmpty(value))
			return defaultValue;
		try {
			// trim lets " 10 " parse as 10, while "ten" or "10.5" end in the catch and give the
			// default.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static int incrementIntPref(String key, int startValue, Context context) {
		// A missing key starts from startValue, so the first call stores startValue + 1; for a tip
		// counter with start 1, that is 2. At Integer.MAX_VALUE, the + 1 wraps to
		// Integer.MIN_VALUE.
		int value = get(context).getInt(key, startValue) + 1;
		saveIntPref(key, value, context);
		return value;
	}

	// ---- settings ----

	/**
	 * True for a 12-hour clock; without a stored choice it follows the device's clock format.
	 */
	public static Boolean loadAMPMPref(Context context) {
		// The device format is only the default, so a stored false gives a 24-hour clock even on a
		// 12-hour device.
		return get(context).getBoolean(KEY_AMPM, !DateFormat.is24HourFormat(context));
	}

	/**
	 * Hour at which the pillbox day starts; hours before it belong to the previous day.
	 */
	public static int loadMorningStartHourPref(Context context) {
		// With the default 5, a dose at 03:00 counts toward the previous day and one at 05:00
		// toward today.
		return loadListIntPref(KEY_MORNING_START_HOUR, 5, context);
	}

	public static boolean loadMorningReminderPref(Context context) {
		// The morning reminder is on until the user turns it off.
		return get(context).getBoolean(KEY_MORNING_REMINDER, true);
	}

	/**
	 * The morning reminder time as stored by TimePreferenceDialog (epoch ms; only the hour and
	 * minute count).
	 */
	public static long loadMorningReminderHourPref(Context context) {
		// The default is worked out at call time, so its date is today's; only its hour and minute
		// match what is stored.
		return get(context).getLong(KEY_MORNING_REMINDER_HOUR, getDefaultMorningAlarmTimeMillis());
	}

	/**
	 * Today at 08:00.
	 */
	public static long getDefaultMorningAlarmTimeMillis() {
		// Uses the device's time zone and today's date; the seconds and milliseconds are zeroed
		// below, so the result is exactly 08:00:00.000.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 8);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	public static int loadMaxAlarmsPref(Context context) {
		// Default 3 alarms.
		return loadListIntPref(KEY_MAX_ALARMS, 3, context);
	}

	public static int loadSnoozeTimerMinutesPref(Context context) {
		// Default snooze of 10 minutes.
		return loadListIntPref(KEY_SNOOZE_MINUTES, 10, context);
	}

	public static int loadMaxSnoozePref(Context context) {
		// Default of 3 snoozes.
		return loadListIntPref(KEY_MAX_SNOOZE, 3, context);
	}

	public static String loadAlarmSubtitlePref(Context context) {
		// The default comes from a string resource, so it follows the app's language; a stored
		// value, even "", is returned as it is.
		return get(context).getString(KEY_ALARM_SUBTITLE, context.getString(R.string.config_default_alarm_subtitle));
	}

	public static int loadRefillReminderDaysPref(Context context) {
		// With the default 7, the refill reminder works from a 7-day threshold.
		return loadListIntPref(KEY_REFILL_DAYS, 7, context);
	}

	public static int loadRefillReminderPillsPref(Context context) {
		// With the default 10, the refill reminder works from a 10-pill threshold.
		return loadListIntPref(KEY_REFILL_PILLS, 10, context);
	}

	/**
	 * Bitmask of the weekend days (see StringHelper.convertDaysIntToString); 0 when none.
	 */
	public static int loadWeekendModeDaysPref(Context context) {
		// This key holds a real int written by saveIntPref, unlike the list keys, so getInt reads
		// it directly.
		return get(context).getInt(KEY_WEEKEND_MODE_DAYS, 0);
	}

	public static int loadWeekendModeHourPref(Context context) {
		// An unset or unparsable hour gives 9.
		return loadListIntPref(KEY_WEEKEND_MODE_HOUR, 9, context);
	}

	/**
	 * A theme name or a sound URI; "none" turns the sound off. Defaults to the app's own sound.
	 */
	public static String loadNotificationSoundPref(Context context) {
		return get(context).getString(KEY_NOTIFICATION_SOUND, getCustomSoundUri(context, "pillbox"));
	}

	public static void saveNotificationSoundPref(String sound, Context context) {
		saveStringPref(KEY_NOTIFICATION_SOUND, sound, context);
	}

	/**
	 * URI of a sound in res/raw, by its resource name.
	 */
	public static String getCustomSoundUri(Context context, String resourceName) {
		return "android.resource://" + context.getPackageName() + "/raw/" + resourceName;
	}

	/**
	 * The custom notification volume as a fraction from 0 to 1, or -1 while the custom volume
	 * toggle is off.
	 */
	public static float getCustomNotificationVolumePercent(Context context) {
		SharedPreferences prefs = get(context);
		// The toggle is checked first, so a stored percent counts only while the toggle is on.
		if (!prefs.getBoolean(KEY_VOLUME_TOGGLE, false))
			return -1;
		int percent = prefs.getInt(KEY_VOLUME_VALUE, -1);
		// A missing value (-1) or any negative value also gives -1.
		if (percent < 0)
			return -1;
		// Dividing by 100f keeps the fraction: 50 gives 0.5f and 100 gives 1.0f, whereas int
		// division would give 0 for 50.
		return percent / 100f;
	}

	public static boolean loadVibrationPref(Context context) {
		// Vibration is on by default.
		return get(context).getBoolean(KEY_VIBRATION, true);
	}

	public static boolean loadNotificationLed(Context context) {
		// The LED is on by default.
		return get(context).getBoolean(KEY_NOTIFICATION_LED, true);
	}

	public static boolean loadAlarmSilentPref(Context context) {
		// Off by default.
		return get(context).getBoolean(KEY_ALARM_SILENT, false);
	}

	public static boolean loadShakeToTakePref(Context context) {
		// On by default.
		return get(context).getBoolean(KEY_SHAKE_TO_TAKE, true);
	}

	/**
	 * Index into R.array.show_popup_entries; 2 also wakes the screen.
	 */
	public static int loadShowOnlyPopupPref(Context context) {
		// Default index 1; indexes are parsed from their stored strings.
		return loadListIntPref(KEY_SHOW_ONLY_POPUP, 1, context);
	}

	public static void saveShowOnlyPopupPref(Context context, int selection) {
		// Saving 2 writes "2", so loadListIntPref parses it back to 2.
		saveStringPref(KEY_SHOW_ONLY_POPUP, String.valueOf(selection), context);
	}

	public static String loadLanguagePref(Context context) {
		// The default is the device's language code at call time, such as "en".
		return get(context).getString(KEY_LANGUAGE, Locale.getDefault().getLanguage());
	}

	/**
	 * The units setting; until it is set, imperial units in the countries that use them (US,
	 * Liberia, Myanmar).
	 */
	public static boolean isImperialUnitsDefault(Context context) {
		String country = Locale.getDefault().getCountry();
		// The country is read from the default locale on each call; a stored choice, true or
		// false, overrides it.
		return get(context).getBoolean(KEY_IMPERIAL_UNITS, "US".equals(country) || "LR".equals(country) || "MM".equals(country));
	}

	public static float loadReminderStartHour(Context context) {
		// The int hour is widened to float, so the default 8 comes back as 8.0f.
		return loadListIntPref(KEY_REMINDER_START_HOUR, 8, context);
	}

	public static float loadReminderEndHour(Context context) {
		// The default 20 comes back as 20.0f.
		return loadListIntPref(KEY_REMINDER_END_HOUR, 20, context);
	}

	public static String loadAppVersionPref(Context context) {
		// Returns "" rather than null when never saved, unlike loadStringPref.
		return get(context).getString(KEY_APP_VERSION, "");
	}

	public static void saveAppVersionPref(String version, Context context) {
		saveStringPref(KEY_APP_VERSION, version, context);
	}

	// ---- flags ----

	public static boolean loadMedSavedOncePref(Context context) {
		// false until saveMedSavedOncePref(true) runs.
		return loadBooleanPref(KEY_MED_SAVED_ONCE, context);
	}

	public static void saveMedSavedOncePref(boolean value, Context context) {
		saveBooleanPref(KEY_MED_SAVED_ONCE, value, context);
	}

	public static boolean isMedTakenOnce(Context context) {
		// false until setMedTakenOnce(true) runs.
		return loadBooleanPref(KEY_MED_TAKEN_ONCE, context);
	}

	public static void setMedTakenOnce(boolean value, Context context) {
		saveBooleanPref(KEY_MED_TAKEN_ONCE, value, context);
	}

	public static boolean loadIsMainInstructionsShownPref(Context context) {
		// false until the instructions are marked shown.
		return loadBooleanPref(KEY_MAIN_INSTRUCTIONS_SHOWN, context);
	}

	public static void saveIsMainInstructionsShownPref(boolean value, Context context) {
		saveBooleanPref(KEY_MAIN_INSTRUCTIONS_SHOWN, value, context);
	}

	public static boolean loadTakeDialogInstrPref(Context context) {
		// false until the take-dialog instructions are marked shown.
		return loadBooleanPref(KEY_TAKE_DIALOG_INSTR, context);
	}

	public static void saveTakeDialogInstrPref(boolean value, Context context) {
		saveBooleanPref(KEY_TAKE_DIALOG_INSTR, value, context);
	}

	public static boolean loadAidsDayShownPref(Context context) {
		// false until marked shown.
		return loadBooleanPref(KEY_AIDS_DAY_SHOWN, context);
	}

	public static void saveAidsDayShownPref(boolean value, Context context) {
		saveBooleanPref(KEY_AIDS_DAY_SHOWN, value, context);
	}

	public static void saveAsNeededExistsPref(boolean value, Context context) {
		saveBooleanPref(KEY_AS_NEEDED_EXISTS, value, context);
	}

	public static void saveCheckDuplatesPref(boolean value, Context context) {
		saveBooleanPref(KEY_CHECK_DUPLICATES, value, context);
	}

	public static boolean loadFirstMedFriendConnection(Context context) {
		return loadBooleanPref(KEY_FIRST_MED_FRIEND_CONNECTION, context);
	}

	public static void saveFirstMedFriendConnection(Context context, boolean value) {
		saveBooleanPref(KEY_FIRST_MED_FRIEND_CONNECTION, value, context);
	}

	/**
	 * 0 while the platform terms are unanswered, 1 when accepted, 2 when declined.
	 */
	public static int isAcceptedPlatformTerms(Context context) {
		// Read with getInt; the value is 0 until setAcceptedPlatformTerms runs.
		return get(context).getInt(KEY_ACCEPTED_PLATFORM_TERMS, 0);
	}

	public static void setAcceptedPlatformTerms(boolean accepted, Context context) {
		// true stores 1 and false stores 2.
		saveIntPref(KEY_ACCEPTED_PLATFORM_TERMS, accepted ? PLATFORM_TERMS_ACCEPTED : PLATFORM_TERMS_DECLINED, context);
	}

	public static boolean isTempWizardRunning(Context context) {
		// false when missing.
		return loadBooleanPref(KEY_TEMP_WIZARD_RUNNING, context);
	}

	public static boolean isToggleTempWizard(Context context) {
		// false when missing.
		return loadBooleanPref(KEY_TOGGLE_TEMP_WIZARD, context);
	}

	/**
	 * Human API import is offered to users the server tags "humanapi".
	 */
	public static boolean isWeldeNor(Context context) {
		// Only a whole tag matches; see isUserTaggedWith.
		return isUserTaggedWith("humanapi", context);
	}

	/**
	 * True until the Human API feed card has been drawn once.
	 */
	public static boolean isShowWeldeNorFeedCard(Context context) {
		// Defaults to true, so a fresh install shows the card.
		return get(context).getBoolean(KEY_SHOW_WELDE_NOR_FEED_CARD, true);
	}

	public static void setShowWeldeNorFeedCard(Context context, boolean value) {
		saveBooleanPref(KEY_SHOW_WELDE_NOR_FEED_CARD, value, context);
	}

	/**
	 * The server's tags are one string separated by '|', e.g. "ringtones|mixpanel".
	 */
	public static boolean isUserTaggedWith(String tag, Context context) {
		// Null or "" means no tags, so every tag check is false.
		String tags = loadStringPref(KEY_USER_TAGS, context);
		if (TextUtils.isEmpty(tags))
			return false;
		// split takes a regex, so the bar is escaped; a bare "|" would split between every
		// character.
		for (String t : tags.split("\\|")) {
			// Each piece is trimmed, so "ringtones | humanapi" still matches "humanapi"; the match
			// is exact and case-sensitive, so "humanapi2" does not match.
			if (t.trim().equals(tag))
				return true;
		}
		return false;
	}

	// ---- promotions and time stamps ----

	/**
	 * The med-friend to announce, as stored by setShowHorrayDialogForUser; null when none was
	 * stored or the value cannot be read.
	 */
	public static ConnectedToUserDialog.MedFriendObject getShowHorrayDialogForUser(Context context) {
		// A missing or empty value gives null before Gson is called.
		String json = loadStringPref(KEY_SHOW_HORRAY_DIALOG, context);
		if (TextUtils.isEmpty(json))
			return null;
		try {
			return new Gson().fromJson(json, ConnectedToUserDialog.MedFriendObject.class);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Takes the JSON of ConnectedToUserDialog.mfToString; id -1 means nobody to announce.
	 */
	public static void setShowHorrayDialogForUser(String json, Context context) {
		// The JSON is stored as given and only parsed on load.
		saveStringPref(KEY_SHOW_HORRAY_DIALOG, json, context);
	}

	public static int getSuggestRegisterTimes(Context context) {
		// 0 until increaseSuggestRegisterTimes first runs.
		return get(context).getInt(KEY_SUGGEST_REGISTER_TIMES, 0);
	}

	public static void increaseSuggestRegisterTimes(Context context) {
		// The counter starts from 0, so the first call stores 1.
		incrementIntPref(KEY_SUGGEST_REGISTER_TIMES, 0, context);
	}

	public static Date loadSuggestRegisterLastTime(Context context, Date defaultDate) {
		SharedPreferences prefs = get(context);
		// The contains check is needed because getLong's 0 default would otherwise turn into a
		// Date at the epoch.
		if (!prefs.contains(KEY_SUGGEST_REGISTER_LAST_TIME))
			return defaultDate;
		return new Date(prefs.getLong(KEY_SUGGEST_REGISTER_LAST_TIME, 0));
	}

	public static void saveSuggestRegisterLastTime(Context context, Date date) {
		// The date is stored as its epoch ms; a null date throws NullPointerException here.
		saveLongPref(KEY_SUGGEST_REGISTER_LAST_TIME, date.getTime(), context);
	}

	public static long loadRingtonesPromotionTimeStampDialog(Context context) {
		// 0 when no time stamp was saved.
		return loadLongPref(KEY_RINGTONES_TIME_STAMP, context);
	}

	public static void saveRingtonesTimeStampDialog(Context context, long timeStamp) {
		saveLongPref(KEY_RINGTONES_TIME_STAMP, timeStamp, context);
	}

	/**
	 * The viral-share promotion stays on until the user dismisses or joins it.
	 */
	public static boolean loadViralSharePromoDialog(Context context) {
		// Defaults to true, so the promotion shows until false is saved.
		return get(context).getBoolean(KEY_VIRAL_SHARE_PROMO, true);
	}

	public static void saveViralSharePromoDialog(Context context, boolean value) {
		saveBooleanPref(KEY_VIRAL_SHARE_PROMO, value, context);
	}

	public static long loadViralSharePromoTimeStampDialog(Context context) {
		// 0 when no time stamp was saved.
		return loadLongPref(KEY_VIRAL_SHARE_TIME_STAMP, context);
	}

	public static void saveViralSharePromoTimeStampDialog(Context context, long timeStamp) {
		saveLongPref(KEY_VIRAL_SHARE_TIME_STAMP, timeStamp, context);
	}

	/**
	 * How many times the reminder-screen tips popup was shown; 0 at first.
	 */
	public static int loadShowTipPopupSettings(Context context) {
		return get(context).getInt(KEY_TIP_POPUP_SETTINGS, 0);
	}

	public static void saveShowTipPopupSettings(int amount, Context context) {
		// The caller passes the new count itself; nothing here adds to it.
		saveIntPref(KEY_TIP_POPUP_SETTINGS, amount, context);
	}

	// Each screen's floating-tip counter holds the id of the tip due next; saving moves it on.

	public static int loadTipsCounterMainActivity(Context context) {
		// FIRST_TIP_ID when nothing is saved; after one save it reads 2, after two saves 3.
		return get(context).getInt(KEY_TIPS_MAIN, FIRST_TIP_ID);
	}

	public static void saveTipsCounterMainActivity(Context context) {
		// Counts up from FIRST_TIP_ID, so the first save stores 2.
		incrementIntPref(KEY_TIPS_MAIN, FIRST_TIP_ID, context);
	}

	public static int loadTipsCounterDrawerActivity(Context context) {
		// Same scheme as the main screen: 1 at first, plus one for each save.
		return get(context).getInt(KEY_TIPS_DRAWER, FIRST_TIP_ID);
	}

	public static void saveTipsCounterDrawerActivity(Context context) {
		// The first save stores 2.
		incrementIntPref(KEY_TIPS_DRAWER, FIRST_TIP_ID, context);
	}

	public static int loadTipsCounterMeasurementActivity(Context context) {
		// 1 at first, plus one for each save.
		return get(context).getInt(KEY_TIPS_MEASUREMENT, FIRST_TIP_ID);
	}

	public static void saveTipsCounterMeasurementActivity(Context context) {
		// The first save stores 2.
		incrementIntPref(KEY_TIPS_MEASUREMENT, FIRST_TIP_ID, context);
	}

	public static int loadTipsCounterMeasurementDetailsActivity(Context context) {
		// 1 at first, plus one for each save.
		return get(context).getInt(KEY_TIPS_MEASUREMENT_DETAILS, FIRST_TIP_ID);
	}

	public static void saveTipsCounterMeasurementDetailsActivity(Context context) {
		// The first save stores 2.
		incrementIntPref(KEY_TIPS_MEASUREMENT_DETAILS, FIRST_TIP_ID, context);
	}

	public static int loadTipsCounterMedDetailsActivity(Context context) {
		// 1 at first, plus one for each save.
		return get(context).getInt(KEY_TIPS_MED_DETAILS, FIRST_TIP_ID);
	}

	public static void saveTipsCounterMedDetailsActivity(Context context) {
		// The first save stores 2.
		incrementIntPref(KEY_TIPS_MED_DETAILS, FIRST_TIP_ID, context);
	}

	/**
	 * When any floating tip was last shown (epoch ms); 0 if never.
	 */
	public static long loadTipsLastShownAt(Context context) {
		// Shared by all screens, unlike the per-screen counters above.
		return loadLongPref(KEY_TIPS_LAST_SHOWN_AT, context);
	}

	public static void saveTipsLastShownAt(Context context, long time) {
		saveLongPref(KEY_TIPS_LAST_SHOWN_AT, time, context);
	}

	/**
	 * The serial number the next appointment gets, starting at 1.
	 */
	public static int getAppointmentSerialNumber(Context context) {
		// With nothing saved this gives 1, and after one increment it gives 2.
		return get(context).getInt(KEY_APPOINTMENT_SERIAL, 1);
	}

	public static void incrementAppointmentSerialNumber(Context context) {
		// Starts from 1, so the first increment stores 2.
		incrementIntPref(KEY_APPOINTMENT_SERIAL, 1, context);
	}

	/**
	 * The stored coupon, or null when none was stored or it cannot be read.
	 */
	public static RXCouponObject loadRXCoupon(Context context) {
		String json = loadStringPref(KEY_RX_COUPON, context);
		// A missing or empty value gives null before Gson is called.
		if (TextUtils.isEmpty(json))
			return null;
		try {
			return new Gson().fromJson(json, RXCouponObject.class);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static void saveRXCoupon(String json, Context context) {
		// The string is not checked here; bad JSON only shows up when loadRXCoupon returns null.
		saveStringPref(KEY_RX_COUPON, json, context);
	}

	// ---- factories ----

	/**
	 * One handler per vital type, in the order of VitalsType.
	 */
	public static List<VitalsTypeHandler> createVitalTypes(Context context) {
		// Each call builds new handlers and reads the strings from resources, so the names follow
		// the current language.
		List<VitalsTypeHandler> list = new ArrayList<VitalsTypeHandler>();
		list.add(createVitalType(VitalsType.GLUCOSE_LEVEL, R.string.config_vital_glucose, R.string.config_unit_glucose_metric, R.string.config_unit_glucose_imperial, context));
		// The same resource is passed as both metric and imperial unit where the unit does not
		// change with the system.
		list.add(createVitalType(VitalsType.CALORIES, R.string.config_vital_calories, R.string.config_unit_calories, R.string.config_unit_calories, context));
		list.add(createVitalType(VitalsType.CALORIES_SPENT, R.string.config_vital_calories_spent, R.string.config_unit_calories, R.string.config_unit_calories, context));
		list.add(createVitalType(VitalsType.TEMPERATURE, R.string.config_vital_temperature, R.string.config_unit_temperature_metric, R.string.config_unit_temperature_imperial, context));
		list.add(createVitalType(VitalsType.PULSE, R.string.config_vital_pulse, R.string.config_unit_pulse, R.string.config_unit_pulse, context));
		list.add(createVitalType(VitalsType.WEIGHT, R.string.config_vital_weight, R.string.config_unit_weight_metric, R.string.config_unit_weight_imperial, context));
		list.add(createVitalType(VitalsType.BLOOD_PRESSURE, R.string.config_vital_blood_pressure, R.string.config_unit_blood_pressure, R.string.config_unit_blood_pressure, context));
		list.add(createVitalType(VitalsType.STEPS_COUNT, R.string.config_vital_steps, R.string.config_unit_steps, R.string.config_unit_steps, context));
		list.add(createVitalType(VitalsType.PAIN, R.string.config_vital_pain, R.string.config_unit_pain, R.string.config_unit_pain, context));
		return list;
	}

	private static VitalsTypeHandler createVitalType(VitalsType type, int nameRes, int metricUnitRes, int imperialUnitRes, Context context) {
		// Every handler gets the same true flag and the colour R.color.sgColorPrimary; only the
		// type, name and units differ.
		return new VitalsTypeHandler(type, context.getString(nameRes), context.getString(metricUnitRes),
				context.getString(imperialUnitRes), true, R.color.sgColorPrimary, context);
	}

	/**
	 * The handler for the given type; null only for a type createVitalTypes does not list.
	 */
	public static VitalsTypeHandler findVitalTypeHandler(Context context, VitalsType vitalType) {
		// Builds the whole list of nine handlers on each lookup and compares with ==, which works
		// for enum constants.
		for (VitalsTypeHandler handler : createVitalTypes(context)) {
			if (handler.getVitalType() == vitalType)
				return handler;
		}
		return null;
	}

	/**
	 * The app's page in the Play store.
	 */
	public static String createStoreRatePath(Context context) {
		return "market://details?id=" + context.getPackageName();
	}
}
