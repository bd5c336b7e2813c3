/*
 * Runs the med friend flows end to end against a local BackendServer, started on its configured
 * port before each test and stopped after it. Requests go out in two ways: through helper-built
 * requests and queue items run with runBlocking, or through a screen's AlarmService intent handed
 * to a built service. The backend's data is then read directly to check what the server stored.
 * Tests that model a second install wipe the database, the default shared preferences and the
 * app's default user before registering again. Only the invite code and the inviter's server id
 * carry across that wipe.
 */
package com.zallavia.android.base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.zxing.client.android.AlarmService;
import com.squareup.otto.Subscribe;
import com.zallavia.android.base.client.enums.WebRequestType;
import com.zallavia.android.base.client.net.response.AddMedfriendResponse;
import com.zallavia.android.base.client.net.response.handlers.RegisterGuest;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.ConnectedToUserEvent;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;
import com.zallavia.android.base.helpers.ZallaViaInstallReferrer;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;
import com.zallavia.backend.BackendData;
import com.zallavia.backend.BackendServer;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Med friends (invite, connect) through the app's screens and requests against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class MedFriendsTest {

    private BackendServer backend;
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // A new server object for each test, stopped in tearDown.
        backend = new BackendServer(BackendServer.configuredPort()).start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private User registerGuest(String firstName) throws Exception {
        // Creates the local default user that the registration request then registers.
        RegisterGuest.createDefaulUser(app);
        // runBlocking sends the request on this thread and returns its result; registration must
        // succeed for the later steps.
        assertEquals(REQUEST_RESULT.SUCCESS, RegisterGuest.createRegisterGuestRequest(app).runBlocking(app));
        User me = DatabaseManager.getInstance().getDefaultUser();
        me.setFirstName(firstName);
        DatabaseManager.getInstance().updateUser(me);
        // The app holds its own default user object, so it is replaced with the renamed copy.
        app.setDefaultUser(me);
        return me;
    }

    /** The invite form goes through AlarmService to the replacement; the code it issues is shown and shared. */
    @Test
    public void invitingAMedFriendShowsAndSharesTheInviteCode() throws Exception {
        User me = registerGuest("Ann");
        AddMedFriendActivity form = Robolectric.setupActivity(AddMedFriendActivity.class);
        form.nameText.setText("Bob");
        shadowOf(form).clickMenuItem(R.id.invite);

        // The menu click only queues the service intent; the test runs it itself.
        Intent service = shadowOf(form).getNextStartedService();
        assertEquals("add_med_friend", service.getAction());
        // AlarmService is built as a plain service and given one start command, so its work runs
        // on the IntentService worker thread rather than this one; the loop below waits for the
        // result.
        Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);
        Intent shown = null;
        // Polls up to 200 times, 50 ms apart (about ten seconds), idling the main looper so the
        // screen can react and start the next activity.
        for (int i = 0; i < 200 && shown == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shown = shadowOf(form).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull(shown);
        String code = shown.getStringExtra("inviteCode");
        // The server's invite record for the shown code names Ann's server account as the inviter.
        assertEquals(backend.getData().findByAccount(me.getEmail()).id, backend.getData().invites.get(code).inviterId);

        SendInviteCodeScreen screen = Robolectric.buildActivity(SendInviteCodeScreen.class, shown).setup().get();
        assertEquals(code, ((TextView) screen.findViewById(R.id.invite_code_text)).getText().toString());
        screen.findViewById(R.id.invite_share_btn).performClick();
        // The share button starts a chooser, and the share intent itself sits in its EXTRA_INTENT.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(code));
    }

    /** A code from the install referrer connects a second install after its registration; the inviter's meds follow by a not-self full sync. */
    @Test
    public void installReferrerCodeConnectsAndBringsTheInvitersMeds() throws Exception {
        // first install: Ann uploads a medication and invites with all meds shared
        User ann = registerGuest("Ann");
        ScheduleGroup group = new ScheduleGroup();
        group.setId(7);
        group.setUser(ann);
        group.setStartDate(new Date());
        group.setConsumptionHoursString("8:00");
        Medicine medicine = new Medicine();
        medicine.setName("Ibuprofen 200 mg");
        group.setMedicine(medicine);
        // Uploads the group and its medicine directly, without going through AlarmService.
        assertEquals(REQUEST_RESULT.SUCCESS, WebServiceHelper.createScheduleGroupAndMedicineJsonRequest(group, "[]", 0, app).runBlocking(app));
        assertEquals(REQUEST_RESULT.SUCCESS, new WebServiceQueueItem(WebRequestType.INVITE_MEDFRIEND, "fname=Bob&syncAllMeds=true", ann.getId()).runBlocking(app));
        // The response details come from the shared SUCCESS constant, so they belong to the
        // request just run and must be read before another one runs.
        String code = ((AddMedfriendResponse) REQUEST_RESULT.SUCCESS.getResponseDetails()).inviteCode;
        // Kept before the reset, which wipes Ann's local record.
        int annServerId = ann.getServerId();

        // second install: the referrer comes before registration
        DatabaseManager.getInstance().resetDB();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        app.setDefaultUser(null);
        // The code travels as utm_content under the mf_code_invite campaign and arrives while
        // there is no local user yet.
        new ZallaViaInstallReferrer().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_campaign=mf_code_invite&utm_content=" + code));
        registerGuest("Bob");

        // Registration leaves the connect request at the head of the web-service queue; the test
        // runs that item itself.
        WebServiceQueueItem connect = DatabaseManager.getInstance().getTopWsQueueItem();
        assertEquals(WebRequestType.CONNECT_TO_USER, connect.getRequestType());
        assertEquals(REQUEST_RESULT.SUCCESS, connect.runBlocking(app));
        // After the connect, Ann exists locally under her server id as a med friend.
        User friend = DatabaseManager.getInstance().getUserByServerId(annServerId);
        assertTrue(friend.isMedFriendRelation());

        // A sync of users other than the default one brings down the inviter's medication, exactly
        // one group of it.
        assertEquals(REQUEST_RESULT.SUCCESS, WebServiceHelper.createFullSyncNotSelfRequest(app).runBlocking(app));
        List<ScheduleGroup> groups = DatabaseManager.getInstance().getAllUserGroups(friend);
        assertEquals(1, groups.size());
        assertEquals("Ibuprofen 200 mg", groups.get(0).getMedicine().getName());
    }

    /** A referrer that comes after the start made the local user is kept, and connects once the guest registration answers. */
    @Test
    public void installReferrerAfterTheLocalUserIsMadeConnectsOnRegistration() throws Exception {
        User ann = registerGuest("Ann");
        assertEquals(REQUEST_RESULT.SUCCESS, new WebServiceQueueItem(WebRequestType.INVITE_MEDFRIEND, "fname=Bob", ann.getId()).runBlocking(app));
        String code = ((AddMedfriendResponse) REQUEST_RESULT.SUCCESS.getResponseDetails()).inviteCode;
        int annServerId = ann.getServerId();

        DatabaseManager.getInstance().resetDB();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        app.setDefaultUser(null);
        // Unlike the previous test, the local user exists before the referrer arrives, and
        // registration is sent only after it.
        RegisterGuest.createDefaulUser(app);
        new ZallaViaInstallReferrer().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_campaign=mf_code_invite&utm_content=" + code));
        assertEquals(REQUEST_RESULT.SUCCESS, RegisterGuest.createRegisterGuestRequest(app).runBlocking(app));

        // The code is kept through registration and becomes the queued connect request.
        WebServiceQueueItem connect = DatabaseManager.getInstance().getTopWsQueueItem();
        assertEquals(WebRequestType.CONNECT_TO_USER, connect.getRequestType());
        assertEquals(REQUEST_RESULT.SUCCESS, connect.runBlocking(app));
        assertTrue(DatabaseManager.getInstance().getUserByServerId(annServerId).isMedFriendRelation());
    }

    /**
     * Otto subscriber that keeps the last ConnectedToUserEvent posted on the bus.
     */
    public static class EventCatcher {
        ConnectedToUserEvent event;

        @Subscribe
        public void onConnected(ConnectedToUserEvent e) {
            event = e;
        }
    }

    /** An unknown code is a known rejection: no retry, and error code 2 for its message. */
    @Test
    public void unknownInviteCodeIsRejectedWithItsErrorCode() throws Exception {
        registerGuest("Bob");
        EventCatcher catcher = new EventCatcher();
        BusProvider.getInstance().register(catcher);
        // The finally block takes the catcher off the app-wide bus even if the request throws.
        try {
            // SUCCESS means the request was handled, even though the server rejected the code.
            assertEquals(REQUEST_RESULT.SUCCESS, WebServiceHelper.createConnectToUserRequest("NOPE12", app).runBlocking(app));
        } finally {
            BusProvider.getInstance().unregister(catcher);
        }
        // catcher.event is null if no event was posted, and this line then fails with a
        // NullPointerException.
        assertEquals(ConnectedToUserEvent.ERROR_CODE_NOT_FOUND, catcher.event.errorCode);
    }
}
