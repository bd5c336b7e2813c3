/*
 * Robolectric tests of Config's preference accessors, each run against the application context.
 * They cover the terms answer read back as an int with three values, values saved under one key
 * and read by a different accessor, a friend object kept as JSON, and the tip counter's start and
 * step.
 */
package com.zallavia.android.base.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zallavia.android.base.client.fragments.ConnectedToUserDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ConfigTest {

    /**
     * The first assertion of each test expects nothing stored yet. That holds because Robolectric
     * gives each test a fresh application.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void platformTermsAnswerIsReadAsTheIntTheScreensCompare() {
        // MainActivity shows the terms dialog while this is 0; SplashActivity syncs only at 1.
        assertEquals(0, Config.isAcceptedPlatformTerms(context));
        Config.setAcceptedPlatformTerms(false, context);
        // A refusal reads back as 2, not 0, so a declined terms dialog is not shown again, and no
        // sync starts because the value is not 1.
        assertEquals(2, Config.isAcceptedPlatformTerms(context));
        Config.setAcceptedPlatformTerms(true, context);
        // Accepting after a refusal overwrites the 2 with 1.
        assertEquals(1, Config.isAcceptedPlatformTerms(context));
    }

    @Test
    public void valuesWrittenElsewhereAreReadUnderTheSameKey() {
        // PreferencesScreenActivity saves the picked days under its KEY_WEEKEND_MODE_DAYS.
        Config.saveIntPref("settings_weekend_mode_days", 65, context);
        // The key is written as a raw string, so this test fails if the accessor's key no longer
        // matches the one the settings screen uses.
        assertEquals(65, Config.loadWeekendModeDaysPref(context));

        // SelectRingtonesDialog saves, MainActivity reads.
        Config.saveRingtonesTimeStampDialog(context, 1234L);
        assertEquals(1234L, Config.loadRingtonesPromotionTimeStampDialog(context));

        // A list preference keeps its number as a string.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("snooze_min", "15").commit();
        // The stored string "15" comes back parsed as the int 15. commit() writes synchronously,
        // so the value can be read on the next line.
        assertEquals(15, Config.loadSnoozeTimerMinutesPref(context));
    }

    @Test
    public void medFriendToAnnounceRoundTripsAsJson() {
        // When nothing is stored, the accessor returns null rather than an empty object.
        assertNull(Config.getShowHorrayDialogForUser(context));
        Config.setShowHorrayDialogForUser("{\"userServerId\":42,\"isInviter\":true}", context);
        ConnectedToUserDialog.MedFriendObject friend = Config.getShowHorrayDialogForUser(context);
        // The keys in the stored JSON carry the same names as the fields read here.
        assertEquals(42, friend.userServerId);
        assertEquals(true, friend.isInviter);
    }

    @Test
    public void tipCounterStartsAtTheFirstTipIdAndAdvances() {
        // The counter starts at 1, and each save with no value given adds one.
        assertEquals(1, Config.loadTipsCounterMainActivity(context));
        Config.saveTipsCounterMainActivity(context);
        assertEquals(2, Config.loadTipsCounterMainActivity(context));
    }
}
