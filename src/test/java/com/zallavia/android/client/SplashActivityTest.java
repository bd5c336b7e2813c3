/*
 * Checks where SplashActivity sends each kind of start, which alarms it arms, and QuickStart's two
 * legal links, all on Robolectric's paused main looper. Tests build activities directly and read
 * the activities they started from the shadow's queue. next() pops that queue, so each call
 * returns the following start. A delayed route shows up as null right after setup() and appears
 * once the main looper is idled 300 ms. Alarms are matched by the component or action of each
 * PendingIntent's saved intent.
 */
package com.zallavia.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.google.zxing.client.android.MorningAlarmReciever;
import com.zallavia.android.base.activities.EulaActivity;
import com.zallavia.android.base.activities.MainActivity;
import com.zallavia.android.base.activities.QuickStart;
import com.zallavia.android.base.activities.WhatsNewActivity;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.service.HeartBeatService;
import com.zallavia.android.base.service.UpgradeGroupsService;
import com.zallavia.android.pain.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Tests that need a registered user insert one themselves; the others depend on none being there.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Each call removes the head of the queue, so calls walk the starts in order and return null
     * once none are left.
     */
    private static Intent next(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    // A fresh install goes to QuickStart after the splash delay.
    @Test
    public void freshInstallOpensQuickStartAfterTheDelay() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // setup() has already run create, start and resume, so this null shows the route is
        // deferred and not just late.
        assertNull(next(splash));
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        assertEquals(QuickStart.class.getName(), next(splash).getComponent().getClassName());
    }

    // A registered user gets MainActivity (delayed once per session, at once afterwards) and
    // the morning reminder is armed.
    @Test
    public void registeredUserOpensMainAndArmsTheMorningReminder() throws Exception {
        User me = new User();
        me.setDefaultUser(true);
        me.setRelationType(User.RELATION_TYPE.ME);
        me.setActive(true);
        DatabaseManager.getInstance().addUserOrUpdateById(me);

        // The first splash of the session needs the 300 ms idle before MainActivity is queued.
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(next(first));
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), next(first).getComponent().getClassName());

        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No idle happens before this read, so the second splash must already have queued
        // MainActivity when setup returns.
        assertEquals(MainActivity.class.getName(), next(again).getComponent().getClassName());

        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm morning = null;
        // The last matching alarm wins; the null check skips alarms whose saved intent names no
        // component.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent fires = shadowOf(alarm.operation).getSavedIntent();
            if (fires.getComponent() != null && MorningAlarmReciever.class.getName().equals(fires.getComponent().getClassName())) {
                morning = alarm;
            }
        }
        assertNotNull(morning);
        // INTERVAL_DAY is 86,400,000 ms, so the reminder must repeat daily.
        assertEquals(AlarmManager.INTERVAL_DAY, morning.getIntervalMs());
    }

    // The first start after an update opens What's New, upgrades the groups and keeps the new version.
    @Test
    public void startAfterAnUpdateOpensWhatsNewAndUpgradesTheGroups() throws Exception {
        User me = new User();
        me.setDefaultUser(true);
        me.setRelationType(User.RELATION_TYPE.ME);
        me.setActive(true);
        DatabaseManager.getInstance().addUserOrUpdateById(me);
        Context app = RuntimeEnvironment.getApplication();
        // Storing a version string other than the installed one makes this start count as the
        // first after an update.
        Config.saveAppVersionPref("0.9", app);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        // What's New is started by MainActivity and not by the splash, so MainActivity is built
        // from the splash's intent and its own queue is read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next(splash)).setup().get();
        assertEquals(WhatsNewActivity.class.getName(), next(main).getComponent().getClassName());
        List<String> services = new ArrayList<String>();
        // Drains every service the application started. The upgrade service may appear anywhere in
        // that list, which is printed if the assertion fails.
        for (Intent s; (s = shadowOf((Application) app).getNextStartedService()) != null; ) {
            services.add(s.getComponent().getClassName());
        }
        assertTrue(services.toString(), services.contains(UpgradeGroupsService.class.getName()));
        // The stored version has been overwritten with the installed package's versionName.
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, Config.loadAppVersionPref(app));
    }

    // A new install arms the hourly and daily heartbeats; the daily beat ends the hourly one.
    @Test
    public void newInstallArmsTheHeartbeats() {
        // No idle follows setup, so the alarms read below are those already scheduled when it
        // returns.
        Robolectric.buildActivity(SplashActivity.class).setup();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        Map<String, Long> beats = new HashMap<String, Long>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent fires = shadowOf(alarm.operation).getSavedIntent();
            if (HeartBeatService.class.getName().equals(fires.getComponent().getClassName())) {
                // Both beats target HeartBeatService, so the intent's action is the only key that
                // tells them apart.
                beats.put(fires.getAction(), alarm.getIntervalMs());
            }
        }
        // Casting to long unboxes the value; a missing beat makes it null and ends in a
        // NullPointerException, not an assertion message.
        assertEquals(AlarmManager.INTERVAL_HOUR, (long) beats.get(HeartBeatService.ACTION_HOURLY_HEART_BIT));
        assertEquals(AlarmManager.INTERVAL_DAY, (long) beats.get(HeartBeatService.ACTION_DAILY_HEART_BIT));

        // Runs the daily beat synchronously, with the same component and action its alarm carries.
        Robolectric.buildIntentService(HeartBeatService.class,
                new Intent(RuntimeEnvironment.getApplication(), HeartBeatService.class).setAction(HeartBeatService.ACTION_DAILY_HEART_BIT))
                .create().handleIntent();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // This is checked over every scheduled alarm, whatever component it targets.
            assertNotEquals(HeartBeatService.ACTION_HOURLY_HEART_BIT, shadowOf(alarm.operation).getSavedIntent().getAction());
        }
    }

    // The terms and privacy links on QuickStart open EulaActivity with their own text.
    @Test
    public void termsAndPrivacyLinksOpenTheirText() {
        QuickStart quickStart = Robolectric.buildActivity(QuickStart.class).setup().get();
        TextView links = (TextView) quickStart.findViewById(R.id.quickstart_terms_text);
        ClickableSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.getText().length(), ClickableSpan.class);
        // Exactly two spans must exist; spans[0] is paired with the terms text and spans[1] with
        // the privacy text.
        assertEquals(2, spans.length);
        // The expected text is read from the string resources, so the comparison holds in whatever
        // locale is running.
        String[] expected = {quickStart.getString(R.string.uela), quickStart.getString(R.string.privacy)};
        for (int i = 0; i < 2; i++) {
            // Calls the span's onClick with its TextView, as a tap would, without touch handling.
            spans[i].onClick(links);
            Intent eula = next(quickStart);
            assertEquals(EulaActivity.class.getName(), eula.getComponent().getClassName());
            EulaActivity shown = Robolectric.buildActivity(EulaActivity.class, eula).setup().get();
            assertEquals(expected[i], ((TextView) shown.findViewById(R.id.eulaText)).getText().toString());
        }
    }
}
