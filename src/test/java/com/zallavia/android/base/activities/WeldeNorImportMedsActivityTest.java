/*
 * Drives a medication import against a BackendServer started for each test, which holds two
 * medications for the registered guest account. WeldeNorImportMedsActivity starts WeldeNorActivity
 * for a result. Once that screen finishes with RESULT_OK, its result is fed back and the queued
 * AlarmService runs, filling the list. The next and done menu items then pass through
 * WeldeNorMedsSummaryActivity and queue two more service runs that store both groups. A second
 * test tags the account on the server, syncs, and checks the settings import row and the one-time
 * feed card.
 */
package com.zallavia.android.base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.net.response.handlers.RegisterGuest;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;
import com.zallavia.backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The user links Human API, keeps the two medications the replacement lists ticked, and both are saved. */
@RunWith(RobolectricTestRunner.class)
public class WeldeNorImportMedsActivityTest {

    private BackendServer backend;
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        backend = new BackendServer(BackendServer.configuredPort()).start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Pops the next started service, asserts it is AlarmService, runs it synchronously, then idles
     * the main looper. The next service must already be queued when this is called.
     */
    private void runAlarmService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(AlarmService.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void importAddsTheTwoTickedMedications() throws Exception {
        RegisterGuest.createDefaulUser(app);
        RegisterGuest.createRegisterGuestRequest(app).runBlocking(app);
        User me = DatabaseManager.getInstance().getDefaultUser();
        app.setDefaultUser(me);
        // The backend's medications are keyed by the server record id of the registered email.
        // Both names are lowercase here, while the stored medicines are asserted with a capital
        // first letter.
        backend.getData().weldeNorMedications.put(backend.getData().findByAccount(me.getEmail()).id, Arrays.asList(
                new JSONObject("{id: 'a1', name: 'metformin', details: {frequency: {number: 2, unit: 'day'}}}"),
                new JSONObject("{id: 'b2', name: 'lisinopril', details: {frequency: {number: 1, unit: 'day'}}}")));

        WeldeNorImportMedsActivity importScreen = Robolectric.buildActivity(WeldeNorImportMedsActivity.class).setup().get();
        // Creating the import screen immediately starts the connect screen for a result, and that
        // intent is reused below.
        Intent connect = shadowOf(importScreen).getNextStartedActivityForResult().intent;
        Activity connectScreen = Robolectric.buildActivity(WeldeNorActivity.class, connect).setup().get();
        connectScreen.findViewById(android.R.id.button1).performClick();
        // Connecting does not finish within the click itself. The loop polls up to 200 × 20 ms = 4
        // s, idling the looper between sleeps, until the connect screen finishes.
        for (int i = 0; i < 200 && !connectScreen.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(connectScreen).getResultCode());
        // The connect screen's result is delivered by hand because the two activities run
        // separately.
        shadowOf(importScreen).receiveResult(connect, Activity.RESULT_OK, shadowOf(connectScreen).getResultIntent());
        runAlarmService();

        ListView list = (ListView) importScreen.findViewById(R.id.import_meds_medicine_list);
        // Both backend medications appear as rows and stay ticked before next is pressed.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(importScreen).clickMenuItem(R.id.next);
        Intent next = shadowOf(importScreen).getNextStartedActivity();
        WeldeNorMedsSummaryActivity summary = Robolectric.buildActivity(WeldeNorMedsSummaryActivity.class, next).setup().get();
        shadowOf(summary).clickMenuItem(R.id.done);
        // The done action queues two AlarmService intents, and both must run before the database
        // holds the two groups.
        runAlarmService();
        runAlarmService();

        List<String> names = new ArrayList<String>();
        for (ScheduleGroup group : DatabaseManager.getInstance().getAllUserGroups(me)) {
            names.add(group.getMedicine().getName());
        }
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Metformin", "Lisinopril")));
        assertEquals(2, names.size());
    }

    /**
     * Runs a blocking full sync inside AlarmService on the calling thread, so server-side changes
     * such as tags are stored locally before it returns.
     */
    private void fullSync() {
        Robolectric.buildIntentService(AlarmService.class, new Intent(app, AlarmService.class).setAction("ACTION_FULLSYNC_BLOCKING"))
                .create().handleIntent();
    }

    /** A user the server tags "humanapi" keeps the import row in settings and gets the Human API feed card once. */
    @Test
    public void taggedUserGetsTheImportRowAndTheFeedCardOnce() throws Exception {
        RegisterGuest.createDefaulUser(app);
        RegisterGuest.createRegisterGuestRequest(app).runBlocking(app);
        User me = DatabaseManager.getInstance().getDefaultUser();
        // The tag is set on the server record, so it reaches the app only through the full sync
        // that follows.
        backend.getData().findByAccount(me.getEmail()).tags = "humanapi";
        fullSync();

        PreferencesScreenActivity settings = Robolectric.setupActivity(PreferencesScreenActivity.class);
        Preference row = settings.findPreference(PreferencesScreenActivity.KEY_IMPORT_MEDS);
        // The row's click listener is invoked directly. It starts the import screen, which the
        // next line checks.
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        assertEquals(WeldeNorImportMedsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        FeedsActivity feed = Robolectric.setupActivity(FeedsActivity.class);
        View cards = feed.findViewById(R.id.feed_cards_list);
        // The feed cards load asynchronously. This polls up to 4 s until the card's cancel button
        // exists; if it never does, the click below fails.
        for (int i = 0; i < 200 && cards.findViewById(R.id.human_api_cancel_button) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        cards.findViewById(R.id.human_api_cancel_button).performClick();
        fullSync(); // the card was shown: a later sync does not bring it back
        // After the card is dismissed and another sync runs, no feed items remain in the database.
        assertTrue(DatabaseManager.getInstance().getAllFeedDbItems().isEmpty());
    }
}
