/*
 * Registers a user by email through AlarmService against a BackendServer started for each test,
 * has that backend assign a pending protocol on platform 1, and joins the user to that platform.
 * It then opens ProtocolReviewActivity, runs the ProtocolSyncService the screen starts, and
 * presses accept. That click starts AlarmService again. The test checks that exactly one schedule
 * group holds the protocol's medicine and dose time, that the screen is finishing, and that a
 * PROTOCOL_ACTION request is queued. Started services are consumed in the order the app started
 * them, so each runService call must match the next queued service.
 */
package com.zallavia.android.base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.enums.WebRequestType;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.base.service.ProtocolSyncService;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;
import com.zallavia.backend.BackendData;
import com.zallavia.backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A doctor's protocol from the backend replacement is synced, reviewed and accepted; its medication is saved. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolReviewActivityTest {

    private BackendServer backend;
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // A backend is started before each test and stopped in tearDown, so every test begins with
        // its own server on the configured port.
        backend = new BackendServer(BackendServer.configuredPort()).start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Takes the next service the application started and asserts its class. It runs the service's
     * handler synchronously, then drains the main looper so callbacks posted by the service run
     * before the next step.
     */
    private void runService(Class<? extends android.app.IntentService> type) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(type, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void acceptedProtocolAddsItsMedication() throws Exception {
        User user = new User();
        user.setFirstName("Pat");
        user.setEmail("pat@example.com");
        user.setPasswordMD5("5eb65d433a752f20d1da4eb86c784c8a");
        // The register_email action only queues the service, so the user exists only after the
        // following runService call.
        app.startService(new Intent(app, AlarmService.class).setAction("register_email").putExtra("handledUser", user));
        runService(AlarmService.class);
        User me = DatabaseManager.getInstance().getDefaultUser();
        // a doctor on platform 1 assigns a protocol; the user accepted the platform's terms
        BackendData.UserRec rec = backend.getData().findByAccount("pat@example.com");
        // The protocol is PENDING_USER_APPROVAL_ADD and has one internal group. Its
        // consumptionHoursString '8.5' is expected back as "8:30" at the end: 8.5 hours is 8 hours
        // and 30 minutes.
        backend.getData().assignProtocol(rec, 1, new JSONObject("{code: 77, status: 'PENDING_USER_APPROVAL_ADD', appointments: [],"
                + " groups_internal: [{id: 501, startDate: '2024-01-01T08:00:00Z', continues: true, days: 0, everyXDays: 1,"
                + " consumptionHoursString: '8.5', medicine: {commercialName: 'Ribavirin'}}]}"));
        // The user's platform id must equal the platform the protocol was assigned on (1). It is
        // saved to both the database and the application before the join request reads it.
        me.setPlatformId(1);
        DatabaseManager.getInstance().updateUser(me);
        app.setDefaultUser(me);
        WebServiceHelper.createProtocolJoinPlatformRequest(true, app).runBlocking(app);

        ProtocolReviewActivity review = Robolectric.buildActivity(ProtocolReviewActivity.class).setup().get();
        // Creating the screen starts ProtocolSyncService. It must run before the accept click so
        // the screen has the protocol to accept.
        runService(ProtocolSyncService.class);
        review.findViewById(R.id.protocol_review_btn_accept).performClick();
        // The accept click queues an AlarmService intent, and that service writes the medication
        // group checked below.
        runService(AlarmService.class);

        List<ScheduleGroup> groups = DatabaseManager.getInstance().getAllUserGroups(me);
        assertEquals(1, groups.size());
        assertEquals("Ribavirin", groups.get(0).getMedicine().getName());
        assertEquals("8:30", groups.get(0).getConsumptionHoursString());
        assertTrue(review.isFinishing());
        assertTrue(DatabaseManager.getInstance().checkWsQueueItemExists(WebRequestType.PROTOCOL_ACTION));
    }
}
