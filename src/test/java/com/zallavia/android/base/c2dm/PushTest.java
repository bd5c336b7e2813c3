/*
 * Checks push handling end to end: setup registers a guest with the local BackendServer and
 * uploads the device's push token, and each test has the server's PushSender send a key/value
 * message to that token. push() delivers the message by idling the main looper and runs the
 * GcmIntentService that the receiver started on the test thread. The tests then check the effects:
 * a notification, a started service or stored feed items.
 */
package com.zallavia.android.base.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zallavia.android.base.activities.CrossAlarmActivity;
import com.zallavia.android.client.R;
import com.zallavia.android.base.client.net.response.handlers.RegisterGuest;
import com.zallavia.android.base.dataobjects.FeedDbItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;
import com.zallavia.android.base.service.DevLogService;
import com.zallavia.android.base.service.GcmIntentService;
import com.zallavia.android.client.MyApplication;
import com.zallavia.backend.BackendData;
import com.zallavia.backend.BackendServer;
import com.zallavia.backend.PushSender;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The device registers its push token with the backend replacement, which then pushes messages to it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private BackendServer backend;
    private MyApplication app;
    private User me;

    @Before
    public void registerDevice() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        backend = new BackendServer(BackendServer.configuredPort()).start();
        // The local default user must exist before the guest request runs, and the request must
        // succeed so that push() can find the account by this user's email.
        RegisterGuest.createDefaulUser(app);
        assertEquals(REQUEST_RESULT.SUCCESS, RegisterGuest.createRegisterGuestRequest(app).runBlocking(app));
        me = DatabaseManager.getInstance().getDefaultUser();
        app.setDefaultUser(me);
        // Calling doInBackground directly, not through execute, finishes the token upload on this
        // thread before any test runs.
        new GcmRegisterTask().doInBackground(app);
    }

    @After
    public void tearDown() {
        // Every setup starts a new server on BackendServer.configuredPort(), so each one is
        // stopped here.
        backend.stop();
    }

    /** Sends the push as the backend would; Android delivers it to the manifest's receiver, whose service then runs. */
    private void push(String... keyValues) {
        Map<String, String> message = new HashMap<String, String>();
        // Arguments are read as key, value pairs: push("type", "refreshFeed") gives
        // {type=refreshFeed}. An odd count throws at keyValues[i + 1], and a repeated key keeps
        // its last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            message.put(keyValues[i], keyValues[i + 1]);
        }
        assertTrue(new PushSender(app).send(backend.getData().findByAccount(me.getEmail()), message));
        // Idling delivers the push broadcast to the receiver, which must have started
        // GcmIntentService; if nothing was started, started is null and the next line fails.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's work synchronously, and the second idle runs whatever it
        // posted to the main thread, so callers can assert as soon as push() returns.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registeringUploadsTheTokenTheBackendPushesTo() {
        BackendData.UserRec rec = backend.getData().findByAccount(me.getEmail());
        // The token kept in the GCM preferences must equal the one on the server's record for this
        // account; a missing preference gives null and fails.
        assertEquals(GcmRegisterTask.getGCMPreferences(app).getString(GcmRegisterTask.PROPERTY_REG_ID, null), rec.gcmToken);
    }

    /** A crossAlarm for a known med friend posts notification 8 (its title as title, its sentence as text), which opens CrossAlarmActivity for that friend. */
    @Test
    public void crossAlarmPushShowsTheMedFriendAlert() throws Exception {
        User friend = new User();
        friend.setFirstName("Bob");
        friend.setServerId(4242);
        friend.setRelationType(User.RELATION_TYPE.MED_FRIEND);
        friend.setActive(true);
        // The friend carries the server id 4242 that the push's id field names.
        DatabaseManager.getInstance().addUserOrUpdateById(friend);

        push("type", "crossAlarm", "id", "4242", "serverId", "999");

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(8);
        assertNotNull(shown);
        assertEquals(app.getString(R.string.title_medfriend_alert), shadowOf(shown).getContentTitle().toString());
        assertEquals(app.getString(R.string.medfriend_forgot_message, StringHelper.getUserNameOrDefault(friend, app)),
                shadowOf(shown).getContentText().toString());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(CrossAlarmActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(4242, ((User) opens.getSerializableExtra("handledCrossAlarmUser")).getServerId());
    }

    @Test
    public void devLogRequestForThisUserStartsTheUpload() {
        push("type", "requestDevLog", "id", String.valueOf(me.getServerId()));

        // push() already took the GcmIntentService intent, so the next started service is the one
        // its handler started.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DevLogService.class.getName(), started.getComponent().getClassName());
    }

    /** refreshFeed: the service fetches the feed from the replacement and stores its remote card. */
    @Test
    public void refreshFeedPushFetchesAndStoresTheFeed() throws Exception {
        // The user's server id goes into feedRequests and one card into feedCards before the push;
        // the stored item's unique id comes from the card's cardid.
        backend.getData().feedRequests.add(me.getServerId());
        backend.getData().feedCards.add(new JSONObject().put("cardid", "tip-1").put("template", "two_button_template").put("title", "Drink water"));

        push("type", "refreshFeed");

        List<FeedDbItem> stored = DatabaseManager.getInstance().getAllFeedDbItems();
        assertEquals(1, stored.size());
        assertEquals("tip-1", stored.get(0).getUniqueId());
    }
}
