/*
 * Drives dose reminders end to end in Robolectric: a daily Aspirin group is handed to
 * AlarmService, and the alarm it schedules is then fired by hand. Everything the app starts as a
 * result is run through runStartedServices. The first test follows one alarm through its
 * notification, the sound service's clip, the alarm screen and the taken dose, then checks that
 * the next day's alarm is scheduled. The second fires two alarms a minute apart and checks that
 * closing one popup cancels only that alarm's repeat. Both tests share the DatabaseManager
 * singleton, which forgetManager clears after each test.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zallavia.android.base.activities.NewAlarmActivity;
import com.zallavia.android.base.client.enums.WebRequestType;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.managerobjects.SoundThemesManager;
import com.zallavia.android.base.service.NotificationSoundService;
import com.zallavia.android.pain.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** A dose saved for the next minute is reminded when the clock gets there and is taken on the alarm screen. */
@RunWith(RobolectricTestRunner.class)
public class DoseReminderTest {

    /**
     * The test application; its shadow keeps the queue of services the app has started, which
     * runStartedServices drains.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clears DatabaseManager's static instance by reflection, so the next test's getInstance
     * builds a new manager instead of reusing this test's one.
     */
    @After
    public void forgetManager() throws Exception {
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs AlarmService on each intent started so far, as Android would; returns the other services started. */
    private Intent runStartedServices() {
        // Holds only the last non-AlarmService intent seen, so when several other services were
        // started the earlier ones are dropped.
        Intent other = null;
        Intent sent;
        // The queue is read again after every run, so services that AlarmService starts while
        // handling an intent are picked up in the same loop.
        while ((sent = shadowOf(app).getNextStartedService()) != null) {
            if (AlarmService.class.getName().equals(sent.getComponent().getClassName())) {
                // handleIntent calls the IntentService's work method directly on the test thread,
                // so the service's effects exist before the next line.
                Robolectric.buildIntentService(AlarmService.class, sent).create().handleIntent();
                // Runs whatever the service posted to the main thread before the next queued
                // intent is handled.
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                other = sent;
            }
        }
        return other;
    }

    @Test
    public void doseAMinuteAheadFiresNotificationAndIsTakenOnTheAlarmScreen() throws Exception {
        DatabaseManager db = DatabaseManager.getInstance();
        User me = new User();
        me.setDefaultUser(true);
        me.setActive(true);
        db.addUserOrUpdateById(me);
        // The clip the sound service plays is named after this theme, as the data-source check
        // below spells out.
        Config.saveNotificationSoundPref(SoundThemesManager.THEME_OBAMA, app);
        // a custom volume: NotificationSoundService plays the theme's clip for the alarm's minute
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settings_volume_custom_toggle", true)
                .putInt("settings_volume_custom_value", 50).apply();
        // Gives every data source a 1000 ms clip with no preparation delay, so the shadow player
        // accepts whatever source the sound service sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each player's shadow as it is created, so players.get(0) is the first
        // MediaPlayer the sound service makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // a minute or two ahead, so the dose is still to come when the service has saved it
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 2);
        saveDailyAspirin(me, at);

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm AlarmManager would fire next, which the test expects to be the dose just
        // saved.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        // The expected trigger is the start of the dose's minute: a clock reading of 10:15:40.123
        // plus two minutes gives 10:17:40.123, which becomes 10:17:00.000 here.
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        long alarmTime = at.getTimeInMillis();
        assertEquals(alarmTime, alarm.getTriggerAtMs());

        // the app reads the wall clock (not Robolectric's), so the alarm is fired as AlarmManager would at its time
        shadowOf(am).fireAlarm(alarm);
        // The non-AlarmService intent left over is expected to be the start of the sound service.
        Intent sound = runStartedServices();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's id is the alarm time in milliseconds cast to int, which keeps only
        // its low 32 bits.
        Notification notification = shadowOf(nm).getNotification((int) alarmTime);
        assertNotNull(notification);
        // Checks that the sound intent resolves to a service the package declares, as a real
        // startService would need.
        assertNotNull(app.getPackageManager().resolveService(sound, 0));
        Robolectric.buildService(NotificationSoundService.class, sound).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The clip number cycles 1, 2, 3 with the alarm's minute: minute 17 gives 17 % 3 + 1 = 3,
        // so obama_03.
        String clip = "android.resource://" + app.getPackageName() + "/raw/obama_0" + (at.get(Calendar.MINUTE) % 3 + 1);
        assertEquals(DataSource.toDataSource(app, Uri.parse(clip)), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The notification's tap opens the alarm screen with an intent carrying the alarm time as
        // launch_alarm_id.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(alarmTime, opened.getLongExtra("launch_alarm_id", 0));

        NewAlarmActivity screen = Robolectric.buildActivity(NewAlarmActivity.class, opened).setup().get();
        assertEquals("Aspirin", ((TextView) screen.findViewById(R.id.take_dialog_pillname)).getText().toString());
        // Taking the dose goes through started services, so they must be run before the database
        // reflects it.
        screen.findViewById(R.id.take_dialog_btn_take).performClick();
        runStartedServices();

        // The test expects the list in time order: entry 0 is the dose just taken, and entry 1 is
        // the same hour on the next day.
        List<ScheduleItem> items = db.getAllScheduleByUser(me);
        ScheduleItem dose = items.get(0);
        assertEquals(ScheduleItem.STATUS_TAKEN, dose.getStatus());
        // Taking the dose leaves an item-update request queued for the server.
        assertTrue(db.checkWsQueueItemExists(WebRequestType.UPDATEITEM));
        long tomorrow = items.get(1).getActualDateTime().getTime();
        // Any scheduled alarm at the next dose's time passes; other alarms, such as repeats, may
        // also be present.
        assertTrue(shadowOf(am).getScheduledAlarms().stream().anyMatch(next -> next.getTriggerAtMs() == tomorrow));
    }

    @Test
    public void twoOpenAlarmsEachKeepTheirOwnRepeatUntilTheirPopupIsClosed() throws Exception {
        User me = new User();
        me.setDefaultUser(true);
        me.setActive(true);
        DatabaseManager.getInstance().addUserOrUpdateById(me);
        // two doses a minute apart, both still to come when the service has saved them
        Calendar first = Calendar.getInstance();
        first.add(Calendar.MINUTE, 2);
        // Both times sit on a minute boundary, so they can be compared directly with trigger
        // times.
        first.set(Calendar.SECOND, 0);
        first.set(Calendar.MILLISECOND, 0);
        Calendar second = (Calendar) first.clone();
        second.add(Calendar.MINUTE, 1);
        saveDailyAspirin(me, first, second);

        // both alarms fire as AlarmManager would and neither popup is closed yet: each repeats on its own
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long firstTime = first.getTimeInMillis();
        long secondTime = second.getTimeInMillis();
        // The two peeks assert that the alarms fire in time order, the earlier one first.
        for (long time : new long[] {firstTime, secondTime}) {
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
            assertEquals(time, alarm.getTriggerAtMs());
            shadowOf(am).fireAlarm(alarm);
            runStartedServices();
        }
        // Both fired alarms have a pending repeat, keyed by their own alarm time.
        assertEquals(new HashSet<>(Arrays.asList(firstTime, secondTime)), repeatAlarmTimes(am));

        // the first alarm's popup is left with back: only its own repeat stops
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent opened = shadowOf(shadowOf(nm).getNotification((int) firstTime).contentIntent).getSavedIntent();
        // Backing out of the first alarm's popup is what should cancel its repeat; the services it
        // starts run on the next line.
        Robolectric.buildActivity(NewAlarmActivity.class, opened).setup().get().onBackPressed();
        runStartedServices();
        assertEquals(Collections.singleton(secondTime), repeatAlarmTimes(am));
    }

    /** Saves a three-day Aspirin taken daily at the given times, through AlarmService as the card wizard does. */
    private void saveDailyAspirin(User me, Calendar... times) {
        ScheduleGroup group = new ScheduleGroup();
        group.setUser(me);
        Medicine medicine = new Medicine();
        medicine.setName("Aspirin");
        medicine.setShape("tablet");
        medicine.setColor("orange3");
        group.setMedicine(medicine);
        group.setStartDate(new Date());
        // Builds the comma-separated hour list, with the hour unpadded and the minute padded: 9:05
        // and 10:17 give "9:05,10:17".
        StringBuilder hours = new StringBuilder();
        for (Calendar at : times) {
            hours.append(hours.length() > 0 ? "," : "").append(at.get(Calendar.HOUR_OF_DAY)).append(":")
                    .append(String.format("%02d", at.get(Calendar.MINUTE)));
        }
        group.setConsumptionHoursString(hours.toString());
        // One intake per listed time.
        group.setDayConsumption(times.length);
        group.setDaysToTake(3);
        group.setEveryXDays(1);
        group.setDays(127);
        group.setScheduled(true);
        // The same action and group extra the app sends; the service does the saving and
        // scheduling when runStartedServices runs it.
        app.startService(new Intent(app, AlarmService.class).setAction("set_med_and_group")
                .putExtra(AlarmService.EXTRA_GROUP, group));
        runStartedServices();
    }

    /** The alarm times whose repeat is scheduled with AlarmManager. */
    private static Set<Long> repeatAlarmTimes(AlarmManager am) {
        // Reads each scheduled alarm's PendingIntent back to the intent it wraps, keeps those
        // flagged as repeats, and returns their next-alarm dates; a date that appears twice is
        // counted once because the result is a set.
        return shadowOf(am).getScheduledAlarms().stream()
                .map(alarm -> shadowOf(alarm.operation).getSavedIntent())
                .filter(sent -> sent.getBooleanExtra(AlarmService.EXTRA_REPEAT, false))
                .map(sent -> sent.getLongExtra(AlarmService.EXTRA_NEXT_ALARM_DATE, 0)).collect(Collectors.toSet());
    }
}
