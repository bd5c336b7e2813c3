/*
 * Exercises user-facing features through the app's own classes against the local BackendServer,
 * with HostMap sending requests for outside hosts to the same port. It covers the feed fragment,
 * the FAQ task, the coupon price lookup and card request, the contest sign-up and the weekend mode
 * setting. await() waits for work that finishes on background threads by idling the main looper
 * until a condition holds. Setup registers a guest whose server id the feed test hands to the
 * server.
 */
package com.zallavia.android.base.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.zallavia.android.base.activities.ContestInfoActivity;
import com.zallavia.android.base.activities.GetCouponsActivity;
import com.zallavia.android.base.activities.PreferencesScreenActivity;
import com.zallavia.android.base.client.fragments.FeedFragment;
import com.zallavia.android.base.client.fragments.RequestRXCouponFragment;
import com.zallavia.android.base.client.net.response.FAQTask;
import com.zallavia.android.base.client.net.response.handlers.RegisterGuest;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.GotFAQJsonEvent;
import com.zallavia.android.base.feed.cards.ContestCard;
import com.zallavia.android.base.feed.cards.FeedCard;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.GoodRxHelper;
import com.zallavia.android.base.helpers.GoodRxTask;
import com.zallavia.android.base.service.QueueService;
import com.zallavia.android.pain.R;
import com.zallavia.backend.BackendServer;
import com.zallavia.backend.HostMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** Feed, FAQ, coupons, contest and settings through the app's code against the replacements. */
@RunWith(RobolectricTestRunner.class)
public class FeedAndCouponsTest {

    private BackendServer backend;
    private Context app;
    private User guest;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = new BackendServer(BackendServer.configuredPort()).start();
        // From here on, requests to outside hosts, such as the FAQ and coupon services, go to the
        // local server.
        HostMap.mapOutsideHosts(backend.getPort());
        RegisterGuest.createDefaulUser(app);
        // The result is not asserted here; guest is whatever default user is stored afterwards.
        RegisterGuest.createRegisterGuestRequest(app).runBlocking(app);
        guest = DatabaseManager.getInstance().getDefaultUser();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds (background loaders and tasks post back to it). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 seconds; the condition is checked before each idle, so one that
        // already holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads time to finish and post back before the
            // next idle.
            Thread.sleep(20);
        }
    }

    /** The feed shows the stored and the remote card; the remote card's "later" button takes it off. */
    @Test
    public void feedShowsStoredAndRemoteCardsAndLaterDismisses() throws Exception {
        // The server gets this user's id and one remote card with a read and a later button.
        backend.getData().feedRequests.add(guest.getServerId());
        backend.getData().feedCards.add(new JSONObject().put("cardid", "tip-1").put("template", "two_button_template")
                .put("title", "Drink water").put("summary", "Take pills with a full glass")
                .put("url", "https://tips.example/water")
                .put("buttons", new JSONArray().put(new JSONObject().put("type", "read")).put(new JSONObject().put("type", "later"))));
        // The feed pref and the contest card give the fragment a stored card to show next to the
        // remote one.
        Config.saveBooleanPref("is_feed_user", true, app);
        ContestCard.addContestCard();

        Activity host = Robolectric.setupActivity(Activity.class);
        final FeedFragment feed = FeedFragment.newInstance();
        // commitNow attaches the fragment at once, so its view exists and its loading has begun
        // before await.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, feed).commitNow();
        await(() -> feed.getShownCards().size() == 2);
        // The card at index 1 is the stored contest card; index 0 is the remote one, as the list's
        // first child shows.
        assertEquals("546318", feed.getShownCards().get(1).getUniqueId());

        ViewGroup list = (ViewGroup) feed.getView().findViewById(R.id.feed_cards_list);
        View remote = list.getChildAt(0);
        assertEquals("Drink water", ((TextView) remote.findViewById(R.id.feed_templ_title)).getText().toString());
        ViewGroup buttons = (ViewGroup) remote.findViewById(R.id.feed_templ_btn_wrap);
        // The test expects the later button at child index 2 of the button wrap, labelled with the
        // dismiss text.
        Button later = (Button) buttons.getChildAt(2);
        assertEquals(app.getString(R.string.button_dismiss_card), later.getText().toString());
        later.performClick();

        List<FeedCard> shown = feed.getShownCards();
        assertEquals(1, shown.size());
        // Dismissing removes the card both from the fragment's list and from the list view.
        assertEquals(1, list.getChildCount());
    }

    /** FAQTask reads the questions from the FAQ replacement. */
    @Test
    public void faqComesFromTheFaqService() throws Exception {
        // One-element arrays let the anonymous listener and the lambda share a result, since
        // captured locals must be effectively final.
        final GotFAQJsonEvent[] got = new GotFAQJsonEvent[1];
        Object listener = new Object() {
            @Subscribe
            public void on(GotFAQJsonEvent e) {
                got[0] = e;
            }
        };
        // The listener is registered before the task runs, so the event cannot be posted before
        // anyone listens, and it is unregistered once the event has arrived.
        BusProvider.getInstance().register(listener);
        new FAQTask(app).execute("https://www.faq-provider.example/api/?type=android");
        await(() -> got[0] != null);
        BusProvider.getInstance().unregister(listener);
        assertTrue(got[0].success);
        assertEquals("How do I add a medication?", got[0].faq.getJSONObject(0).getString("title"));
    }

    /** The GoodRx price of a medicine, and a HelpRx card stored and shown. */
    @Test
    public void goodRxPriceAndHelpRxCard() throws Exception {
        ScheduleGroup group = new ScheduleGroup();
        Medicine med = new Medicine();
        med.setName("Lipitor");
        group.setMedicine(med);
        final GoodRxTask.GetCouponLine[] line = new GoodRxTask.GetCouponLine[1];
        new GoodRxHelper(app, new GoodRxTask.GoodRxListener() {
            @Override
            public void onGoodRxDataFetched(GoodRxTask.GetCouponLine ln) {
                line[0] = ln;
            }
        }).getRxCoupons(group);
        // The price and link come from the local server's coupon response.
        await(() -> line[0] != null);
        assertEquals("12.34 USD", line[0].price);
        assertEquals("https://m.goodrx.com/?drug=lipitor", line[0].url);

        // the coupons screen's menu offers the card; OK in its dialog requests it
        GetCouponsActivity coupons = Robolectric.setupActivity(GetCouponsActivity.class);
        shadowOf(coupons).clickMenuItem(R.id.good_rx_menu_discount_card);
        // executePendingTransactions makes the menu's dialog fragment findable by its tag right
        // away.
        coupons.getFragmentManager().executePendingTransactions();
        RequestRXCouponFragment request = (RequestRXCouponFragment) coupons.getFragmentManager()
                .findFragmentByTag(RequestRXCouponFragment.class.getSimpleName());
        ((AlertDialog) request.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The fragment tagged show_RX_coupon appears once the card request has returned; the saved
        // card then holds the server's group number.
        await(() -> coupons.getFragmentManager().findFragmentByTag("show_RX_coupon") != null);
        assertEquals("HLPRX53", Config.loadRXCoupon(app).GroupNumber);
    }

    /** Signing up for the contest reaches the replacement. */
    @Test
    public void contestSignUpReachesTheServer() throws Exception {
        ContestInfoActivity contest = Robolectric.setupActivity(ContestInfoActivity.class);
        ((EditText) contest.findViewById(R.id.editTextEmail)).setText("pat@mail.example");
        contest.findViewById(R.id.buttonJoin).performClick();
        // the join queues its request and starts the queue service, which the test runs
        Intent started = shadowOf(contest.getApplication()).getNextStartedService();
        // Other services may have been started first, so intents are taken until QueueService's;
        // null means it never started.
        while (started != null && !QueueService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(contest.getApplication()).getNextStartedService();
        }
        assertTrue("queue service not started", started != null);
        // handleIntent sends the queued sign-up on this thread; await then runs whatever the
        // response posts to the main looper.
        Robolectric.buildIntentService(QueueService.class, started).create().handleIntent();
        await(() -> backend.getData().promoSignups.contains("pat@mail.example"));
        // the join panel fades out and the success panel, in words, fades in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, contest.findViewById(R.id.linearLayoutJoin).getVisibility());
        ViewGroup success = (ViewGroup) contest.findViewById(R.id.linearLayoutSuccess);
        assertEquals(View.VISIBLE, success.getVisibility());
        assertEquals(app.getString(R.string.contest_success_title), ((TextView) success.getChildAt(0)).getText().toString());
    }

    /** The weekend days picked in WeekendModeActivity are the ones Config reads. */
    @Test
    public void weekendDaysAreStoredForTheirReader() throws Exception {
        PreferencesScreenActivity prefs = Robolectric.setupActivity(PreferencesScreenActivity.class);
        // switching weekend mode on opens the day picker, whose result comes back below
        Preference toggle = prefs.findPreference("settings_weekend_mode_toggle");
        // Calling the change listener directly, as switching to true would, is what opens the day
        // picker for a result.
        toggle.getOnPreferenceChangeListener().onPreferenceChange(toggle, true);
        Intent result = new Intent().putExtra("weekend_mode_days", 65);
        // The result arrives as if the picker returned RESULT_OK with 65 in weekend_mode_days;
        // Config must read back the same 65.
        shadowOf(prefs).receiveResult(new Intent(prefs, com.zallavia.android.base.activities.WeekendModeActivity.class),
                Activity.RESULT_OK, result);
        assertEquals(65, Config.loadWeekendModeDaysPref(app));
    }
}
