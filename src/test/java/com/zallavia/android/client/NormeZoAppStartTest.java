/*
 * Runs the app through three launcher starts against a local feedback server that holds one rule.
 * The first two starts must open no page from com.normezo, and the third must open the rating
 * page. The test then taps the page's first option and polls the server for the reported result.
 * setUp creates the server and hands its URL over through a system property before any activity
 * exists. tearDown resets the app-wide singletons with FreshProcess, stops the server and clears
 * the property. Between starts, the same reset followed by app.onCreate() counts as a new process.
 */
package com.zallavia.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.widget.TextView;
import android.content.Intent;
import android.os.Looper;

import com.normezo.view.base.NormeZoActivity;
import com.zallavia.android.base.activities.MainActivity;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

import servers.normezo.NormeZoServer;

/** The app's own start (MyApplication, the launcher, MainActivity) drives the feedback SDK. */
@RunWith(RobolectricTestRunner.class)
public class NormeZoAppStartTest {

    /**
     * Made in setUp and stopped in tearDown, so each test gets its own server and rules.
     */
    private NormeZoServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed, and the URL actually in use is read back with getUrl on the next line.
        server = new NormeZoServer(0);
        System.setProperty("normezo.server.url", server.getUrl());
    }

    @After
    public void tearDown() {
        // The singleton reset runs while the server is still up, and the server is stopped only
        // afterwards.
        new FreshProcess().onSetupApplicationState();
        server.stop();
        System.clearProperty("normezo.server.url");
    }

    /** The launcher's route for a registered user: SplashActivity, then MainActivity. */
    private static ActivityController<MainActivity> startFromLauncher() {
        // The launcher's MAIN/LAUNCHER intent makes SplashActivity see the same start as a tap on
        // the home screen.
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The splash posts its move on with a delay, so nothing is queued until the main looper is
        // idled 300 ms forward.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is built from the exact intent the splash started, so any extras the splash
        // put on it arrive.
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /**
     * Polls 240 times at 50 ms, about 12 s, for a queued start whose class begins with
     * com.normezo, and returns null when none shows up. peek leaves the intent in the queue, and
     * the thread sleeps without idling the looper.
     */
    private static Intent awaitStarted(Activity activity) throws Exception {
        for (int i = 0; i < 240; i++) {
            Intent started = shadowOf(activity).peekNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && started.getComponent().getClassName().startsWith("com.normezo")) {
                return started;
            }
            Thread.sleep(50);
        }
        return null;
    }

    // With a rule that asks for a rating after the third session, the third start opens the
    // rating page; its "rate" opens the store and the result reaches the server.
    @Test
    public void theThirdStartOfTheAppOpensTheRatingPage() throws Exception {
        JSONObject rule = new JSONObject().put("id", 7).put("ruleActionType", 1).put("timeToActivateInSeconds", 0)
                .put("steps", new JSONArray().put(new JSONObject().put("stepType", 2).put("stepLevel", 1).put("id", 71)
                        .put("params", new JSONArray().put(new JSONObject().put("paramType", 4).put("value", "3")))));
        // The rules are stored under this API key string; the JSON is passed on exactly as built.
        server.getHandler().putRules("YOUR_NORMEZO_API_KEY", new JSONObject().put("token", 1)
                .put("B", new JSONArray().put(new JSONObject().put("C", 1).put("A", 1).put("B", new JSONArray().put(3))))
                .put("rules", new JSONArray().put(rule)));
        // A default, active user with relation ME makes the splash choose MainActivity, which
        // startFromLauncher asserts.
        User me = new User();
        me.setDefaultUser(true);
        me.setRelationType(User.RELATION_TYPE.ME);
        me.setActive(true);
        DatabaseManager.getInstance().addUserOrUpdateById(me);

        // The same application object serves all three starts; only its onCreate is run again.
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        Intent opened = null;
        for (int start = 1; start <= 3; start++) {
            // Start 1 uses the application as Robolectric made it, while starts 2 and 3 first
            // reset the singletons and rerun onCreate.
            if (start > 1) {
                // a new process of the app: its singletons start again, as after a restart
                new FreshProcess().onSetupApplicationState();
                app.onCreate();
            }
            ActivityController<MainActivity> main = startFromLauncher();
            // On starts 1 and 2 a pass means waiting the full 240 × 50 ms = 12 s before null comes
            // back.
            opened = awaitStarted(main.get());
            if (start < 3) {
                assertNull(opened);
                // The session's MainActivity is paused and stopped before the next start.
                main.pause().stop();
                continue;
            }
            assertNotNull(opened);
            assertEquals("com.normezo.view.base.NormeZoActivity", opened.getComponent().getClassName());
            assertEquals(1, opened.getBundleExtra("TR_INTENT_BUNDLE_PARAM").getInt("TR_INTENT_EVENT_TYPE_PARAM"));
        }

        // "Rate" opens the store, and the result reaches the server.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Details");
        // The store activity is registered with a market: VIEW filter, so the rate button's intent
        // has an activity to resolve to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        market.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
        // The page is built from the intent the feedback code queued, so it carries the bundle
        // checked above.
        NormeZoActivity page = Robolectric.buildActivity(NormeZoActivity.class, opened).setup().get();
        assertEquals("ENJOYING PAIN?", ((TextView) page.findViewById(com.normezo.R.id.normeZoMainHeaderTxt)).getText().toString());
        page.findViewById(com.normezo.R.id.normeZoOption1Btn).performClick();
        Intent rate = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());
        boolean reported = false;
        // Up to 200 rounds of 50 ms, about 10 s; each round rereads every report, and |= keeps
        // reported true once any report matches.
        for (int i = 0; i < 200 && !reported; i++) {
            for (JSONObject report : server.getHandler().getReports()) {
                reported |= report.getInt("type") == 1 && report.getInt("result") == 1; // POSITIVE
            }
            Thread.sleep(50);
        }
        assertTrue(reported);
    }
}
