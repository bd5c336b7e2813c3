/*
 * Exercises the SDK in Robolectric against a local NormeZoServer, whose URL is published as a
 * system property before any core is made. startApp replaces the SdkCore singleton and initialises
 * it, so one test can simulate several app starts. HostActivity registers on start and unregisters
 * on stop, which opens and closes sessions and screen visits. Work runs on the core's executor and
 * scheduler: drainExecutor waits for queued work, and await polls for results that arrive later.
 * The tests cover stored screen visits, rules loaded from the server or its cache, session and
 * time rules, screen include and exclude lists, and the rating, feedback and share pages.
 */
package com.normezo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;
import android.database.Cursor;

import com.normezo.R;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.view.base.NormeZoActivity;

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
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import servers.normezo.NormeZoServer;

/**
 * Runs the tests under a plain Application rather than the one the manifest names, so the SDK is
 * started only by startApp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NormeZoSdkTest {

    /** A host screen that registers as the app's screens do. */
    public static class HostActivity extends Activity {
        /**
         * Registers after super.onStart so the screen is started when the SDK records it.
         */
        @Override
        protected void onStart() {
            super.onStart();
            NormeZo.register(this);
        }

        @Override
        protected void onStop() {
            super.onStop();
            NormeZo.unRegister(this);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private NormeZoServer server;

    @Before
    public void setUp() throws Exception {
        // The server's URL is set as a system property before any test starts a core, and it is
        // cleared in tearDown.
        server = new NormeZoServer(0);
        System.setProperty("normezo.server.url", server.getUrl());
        // Releasing the local database before and after each test keeps stored sessions and rules
        // from carrying over between tests.
        LocalDatabase.release();
    }

    @After
    public void tearDown() {
        // Stops the core's threads before the server goes down.
        stopCore();
        server.stop();
        System.clearProperty("normezo.server.url");
        LocalDatabase.release();
    }

    /** A fresh start of the app: a new SDK core, initialised as MyApplication does. */
    private void startApp() {
        // The old core is stopped first so its background tasks cannot run alongside the new one;
        // the api key matches the one the tests give the server's rules.
        stopCore();
        SdkCore.instance = new SdkCore();
        NormeZo.init("api-1", "auth-1", new WeakReference<android.content.Context>(app), "Pain Reminder");
    }

    private static void stopCore() {
        SdkCore core = SdkCore.instance;
        // A null executor means the core was never initialised, so there is nothing to stop.
        if (core.executor != null) {
            core.resetDispatcher();
            core.executor.shutdownNow();
            core.scheduler.shutdownNow();
        }
    }

    private static void drainExecutor() throws Exception {
        // Blocks until an empty task submitted now has run on the core's executor; the tests use
        // it to let work queued earlier finish.
        SdkCore.getInstance().executor.submit(new Runnable() {
            public void run() {
            }
        }).get();
    }

    private static <T> T await(Callable<T> value) throws Exception {
        // Polls up to 200 times, 50 ms apart (about 10 s), and returns the first value that is
        // neither null nor Boolean.FALSE, or null once time runs out.
        for (int i = 0; i < 200; i++) {
            T v = value.call();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static JSONObject payload(JSONArray rules) throws Exception {
        // The server's rules response: the "E" value becomes the support e-mail, as a test below
        // checks, and the rules array holds the given rules.
        return new JSONObject()
                .put("token", 42)
                .put("E", "help@pain.example")
                .put("A", new JSONArray().put(new JSONObject().put("A", 1).put("id", 5).put("B", new JSONArray())))
                .put("B", new JSONArray().put(new JSONObject().put("C", 1).put("A", 1).put("B", new JSONArray().put(3))))
                .put("rules", rules);
    }

    /** A rate request once the session count reaches the given number. */
    private static JSONObject rateAfterSessions(int sessions) throws Exception {
        // Takes effect immediately; the session count goes in as a string parameter value.
        return new JSONObject().put("id", 7).put("ruleActionType", 1).put("timeToActivateInSeconds", 0)
                .put("steps", new JSONArray().put(new JSONObject().put("stepType", 2).put("stepLevel", 1).put("id", 71)
                        .put("params", new JSONArray().put(new JSONObject().put("paramType", 4).put("value", String.valueOf(sessions))))));
    }

    /** A rate request once a screen that never opens has been seen. */
    private static JSONObject rateAfterScreen(String page) throws Exception {
        // The page name goes in as the step's only parameter.
        return new JSONObject().put("id", 8).put("ruleActionType", 1)
                .put("steps", new JSONArray().put(new JSONObject().put("stepType", 14).put("stepLevel", 1).put("id", 81)
                        .put("params", new JSONArray().put(new JSONObject().put("paramType", 1).put("value", page)))));
    }

    @Test
    public void screenVisitsOfASessionAreRecordedInTheStore() throws Exception {
        startApp();
        ActivityController<HostActivity> screen = Robolectric.buildActivity(HostActivity.class).setup();
        // The session is created on the executor, so its id is read only after the queue has
        // drained.
        drainExecutor();
        String session = SdkCore.getInstance().getSessionId();
        assertNotNull(session);
        // Stopping unregisters the screen; the drain lets the visit's end time and the session's
        // end time be written.
        screen.stop();
        drainExecutor();

        Cursor c = LocalDatabase.getInstance().getDatabase().rawQuery(
                "SELECT class_name, start_time, end_time FROM screen_events WHERE session_id = ?", new String[]{session});
        assertTrue(c.moveToFirst());
        assertEquals(HostActivity.class.getName(), c.getString(0));
        // The visit must have closed at or after it opened, with a non-zero end.
        assertTrue(c.getLong(2) >= c.getLong(1) && c.getLong(2) > 0);
        c.close();
        c = LocalDatabase.getInstance().getDatabase().rawQuery("SELECT end_time FROM sessions WHERE session_id = ?", new String[]{session});
        assertTrue(c.moveToFirst());
        assertTrue(c.getLong(0) > 0);
        c.close();
    }

    @Test
    public void rulesComeFromTheServerAndFromTheCacheWhenItIsGone() throws Exception {
        server.getHandler().putRules("api-1", payload(new JSONArray().put(rateAfterScreen("com.app.Nowhere"))));
        startApp();
        Robolectric.buildActivity(HostActivity.class).setup();
        // Rules load in the background: the dispatcher appears first and becomes ready later.
        assertNotNull(await(() -> SdkCore.getInstance().getDispatcher()));
        assertTrue(await(() -> SdkCore.getInstance().getDispatcher().ready));
        assertEquals("help@pain.example", NormeZo.getConf().getSupportEmail());
        assertTrue(SdkCore.getInstance().getDispatcher().stepsByType.containsKey(NormeZoEventTypes.REQUEST_FOR_RATE_EVENT));

        // With the server stopped, the second start can only get its rules from the local cache.
        server.stop();
        startApp();
        Robolectric.buildActivity(HostActivity.class).setup();
        EventDispatcher cached = await(() -> SdkCore.getInstance().getDispatcher());
        assertNotNull(cached);
        assertTrue(await(() -> cached.ready));
        assertTrue(cached.stepsByType.containsKey(NormeZoEventTypes.REQUEST_FOR_RATE_EVENT));
        // One rules request in all shows the second start did not reach the server.
        assertEquals(1, server.getHandler().getRulesRequests());
    }

    @Test
    public void theThirdSessionOpensTheRatingPage() throws Exception {
        server.getHandler().putRules("api-1", payload(new JSONArray().put(rateAfterSessions(3))));
        ActivityController<HostActivity> screen = null;
        // Each pass is a fresh app start; the previous screen is stopped and drained first so its
        // session closes before the next one opens.
        for (int start = 1; start <= 3; start++) {
            if (screen != null) {
                screen.stop();
                drainExecutor();
            }
            startApp();
            screen = Robolectric.buildActivity(HostActivity.class).setup();
            final HostActivity host = screen.get();
            // On the first two starts nothing opens, so await polls for its full time (about 10 s)
            // and returns null.
            Intent opened = await(() -> shadowOf(host).peekNextStartedActivity());
            if (start < 3) {
                assertEquals(null, opened);
                continue;
            }
            assertNotNull(opened);
            assertEquals("com.normezo.view.base.NormeZoActivity", opened.getComponent().getClassName());
            // The page learns which event to show from the event-type id inside the bundle extra.
            assertEquals(NormeZoEventTypes.REQUEST_FOR_RATE_EVENT.getId(),
                    opened.getBundleExtra("TR_INTENT_BUNDLE_PARAM").getInt("TR_INTENT_EVENT_TYPE_PARAM"));
        }
    }

    @Test
    public void timeSinceSessionCountsFromTheSessionStart() throws Exception {
        startApp();
        Robolectric.buildActivity(HostActivity.class).setup();
        drainExecutor();
        Map<RuleParamType, RuleParam<?>> params = new HashMap<RuleParamType, RuleParam<?>>();
        // A raw RuleParam of five minutes; the session was started just before this, so the rule
        // does not match yet.
        RuleParam<?> minutes = new RuleParam(new JSONObject().put("paramType", 2).put("value", "5"));
        params.put(RuleParamType.RULE_STEP_PARAM_TYPE_MINUTES_PASSED, minutes);
        // comparison 8 (the default): at least 5 minutes since the session started
        assertFalse(new TimeSinceSessionRule(1, (short) 6, 1, params).matches(null));
    }

    @Test
    public void includeAndExcludeListsPickTheScreens() throws Exception {
        // "D" and "E" hold the include and exclude lists; the assertions show that a name
        // containing an include entry matches unless it also contains an exclude entry, and a name
        // with neither does not match.
        EventRule rule = Factory.create(new JSONObject().put("id", 3).put("ruleActionType", 1)
                .put("D", new JSONArray().put("Main")).put("E", new JSONArray().put("Settings")));
        assertTrue(rule.matches(new ClassInfo("com.app.MainActivity")));
        assertFalse(rule.matches(new ClassInfo("com.app.MainSettingsActivity")));
        assertFalse(rule.matches(new ClassInfo("com.app.AboutActivity")));
    }

    /** An app on the device whose activity takes intents of this filter. */
    private void installApp(String pkg, IntentFilter filter) {
        // Adds a fake app's Main activity to the package manager, so startActivity with a matching
        // implicit intent can resolve to it.
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        // Implicit intents started with startActivity only resolve to activities whose filter
        // includes the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private static IntentFilter textSend() throws Exception {
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        return send;
    }

    /** NormeZoActivity as ShareTask starts it, for a page type and its parameters. */
    private static NormeZoActivity openPage(NormeZoEventTypes type, Bundle params) {
        // The event type is written into the caller's bundle, which then becomes the intent's
        // bundle extra.
        params.putInt("TR_INTENT_EVENT_TYPE_PARAM", type.getId());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NormeZoActivity.class).putExtra("TR_INTENT_BUNDLE_PARAM", params);
        return Robolectric.buildActivity(NormeZoActivity.class, intent).setup().get();
    }

    private static String text(NormeZoActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    // The rating page shows its texts; "rate" opens the store, "needs improvement" the feedback e-mail.
    @Test
    public void ratingPageOpensTheStoreOrTheFeedbackEmail() throws Exception {
        // Starts a core as the app does before any page opens.
        startApp();
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        // A store app for market: links and a mail app for plain-text sends, so both of the page's
        // intents can resolve.
        installApp("com.android.vending", market);
        installApp("com.google.android.gm", textSend());

        NormeZoActivity page = openPage(NormeZoEventTypes.REQUEST_FOR_RATE_EVENT, new Bundle());
        assertEquals("ENJOYING PAIN REMINDER?", text(page, R.id.normeZoMainHeaderTxt));
        assertEquals("Rate it now", text(page, R.id.normeZoOption1BtnTxt));
        assertEquals("Remind me later", text(page, R.id.normeZoOption3BtnTxt));
        page.findViewById(R.id.normeZoOption1Btn).performClick();
        Intent store = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

        // A new page, since the first one has already started the store.
        page = openPage(NormeZoEventTypes.REQUEST_FOR_RATE_EVENT, new Bundle());
        page.findViewById(R.id.normeZoOption2Btn).performClick();
        Intent mail = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("com.google.android.gm", mail.getPackage());
        assertEquals(NormeZo.getConf().getSupportEmail(), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback about Pain Reminder", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // The feedback page's "could be better" sends the e-mail with the chosen app.
    @Test
    public void feedbackPageSendsTheEmail() throws Exception {
        startApp();
        installApp("com.google.android.gm", textSend());
        Bundle params = new Bundle();
        // Names the mail app the page should send with.
        params.putString("TR_INTENT_APP_PACKAGE_NAME_PARAM", "com.google.android.gm");
        NormeZoActivity page = openPage(NormeZoEventTypes.FEEDBACK_EVENT, params);
        assertEquals("It could be better", text(page, R.id.normeZoOption2BtnTxt));
        page.findViewById(R.id.normeZoOption2Btn).performClick();
        Intent mail = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("com.google.android.gm", mail.getPackage());
        assertEquals(NormeZo.getConf().getSupportEmail(), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("What could be better in Pain Reminder", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // A share rule opens the share page with the text and link the SDK built; "share" sends it to the app.
    @Test
    public void sharePageSendsTheTextWithItsLink() throws Exception {
        // The share app is installed before the rule fires, so the share page has an app to send
        // to.
        installApp("com.whatsapp", textSend());
        // Reuses the one-session rule so the share fires on the first start, with its action set
        // to the share event.
        JSONObject share = rateAfterSessions(1).put("ruleActionType", NormeZoEventTypes.SHARE_APP_TO_WHATSAPP_EVENT.getId());
        server.getHandler().putRules("api-1", payload(new JSONArray().put(share)));
        startApp();
        final HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        Intent opened = await(() -> shadowOf(host).peekNextStartedActivity());
        assertNotNull(opened);
        String text = opened.getBundleExtra("TR_INTENT_BUNDLE_PARAM").getString("TR_INTENT_TEXT_TO_SHARE_PARAM");
        String prefix = "Check out #PainReminder for #Android ";
        // The link is either a short link served by the local server or the fallback share link;
        // the text is the failure message so a mismatch shows what was built.
        assertTrue(text, text.startsWith(prefix + server.getUrl() + "/s/") || text.startsWith(prefix + "https://r.share-link.example/?token="));

        NormeZoActivity page = Robolectric.buildActivity(NormeZoActivity.class, opened).setup().get();
        assertEquals("Share", text(page, R.id.normeZoOption1BtnTxt));
        // The click is made on the button's layout rather than the button itself.
        page.findViewById(R.id.normeZoOption1BtnLayout).performClick();
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
