/*
 * Drives the app's own request code against the local BackendServer and compares what the client
 * stores with the server's records. Each test starts a server and registers a guest through
 * registerGuest. It then runs queue items with runBlocking, so each request and its response
 * handler finish before the asserts. The server data, such as user records and token lifetime, is
 * read and changed directly between requests.
 */
package com.zallavia.android.base.client.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.zallavia.android.base.client.enums.WebRequestType;
import com.zallavia.android.base.client.net.response.handlers.RegisterGuest;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;
import com.zallavia.backend.BackendData;
import com.zallavia.backend.BackendServer;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests through the app's queue items and handlers against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class BackendRoundTripTest {

    private BackendServer backend;
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the app reaches the replacement through the server setting
        backend = new BackendServer(BackendServer.configuredPort()).start();
        // Fails at once if requests would go anywhere but this server's port on the loopback
        // address.
        assertEquals("http://127.0.0.1:" + backend.getPort(), WebServiceHelper.getServerUrl(WebServiceHelper.SERVER.SYNC));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private User registerGuest() throws Exception {
        // createDefaulUser must run first: the register request works on that local default user,
        // which is then read back with its server values.
        RegisterGuest.createDefaulUser(app);
        assertEquals(REQUEST_RESULT.SUCCESS, RegisterGuest.createRegisterGuestRequest(app).runBlocking(app));
        return DatabaseManager.getInstance().getDefaultUser();
    }

    /** The guest registered by the replacement gets its server id and token in the database. */
    @Test
    public void guestRegistrationStoresServerIdAndToken() throws Exception {
        User guest = registerGuest();
        BackendData.UserRec rec = backend.getData().findByAccount(guest.getEmail());
        assertEquals(rec.id, guest.getServerId());
        assertEquals(rec.authToken, guest.getAuthToken());
    }

    /** A refused expired token queues a token request, which stores the new token. */
    @Test
    public void expiredTokenIsRenewed() throws Exception {
        User guest = registerGuest();
        // With a lifetime of 0 the token just issued is refused, so the check request fails with
        // FAILED_AUTH_ERROR and a GENERATE_TOKEN item is queued.
        backend.getData().tokenLifetimeMillis = 0;
        assertEquals(REQUEST_RESULT.FAILED_AUTH_ERROR, WebServiceHelper.createCheckMissingItemsRequest(app).runBlocking(app));
        // The lifetime is restored before the token request runs, so the token it issues is still
        // accepted by the final check.
        backend.getData().tokenLifetimeMillis = 60000;

        // The token request is expected to be the top queue item.
        WebServiceQueueItem tokenRequest = DatabaseManager.getInstance().getTopWsQueueItem();
        assertEquals(WebRequestType.GENERATE_TOKEN, tokenRequest.getRequestType());
        assertEquals(REQUEST_RESULT.SUCCESS, tokenRequest.runBlocking(app));
        // The user is read from the database again, since only the stored row shows what the
        // response handler wrote.
        String newToken = DatabaseManager.getInstance().getUserById(guest.getId()).getAuthToken();
        assertEquals(backend.getData().findByAccount(guest.getEmail()).authToken, newToken);
        assertEquals(REQUEST_RESULT.SUCCESS, WebServiceHelper.createCheckMissingItemsRequest(app).runBlocking(app));
    }

    /** A group sent to the replacement comes back into an emptied database by a full sync. */
    @Test
    public void fullSyncBringsUploadedGroupBack() throws Exception {
        User guest = registerGuest();
        ScheduleGroup group = new ScheduleGroup();
        group.setId(7);
        group.setUser(guest);
        group.setStartDate(new Date());
        group.setConsumptionHoursString("8:00, 20:30");
        Medicine medicine = new Medicine();
        medicine.setName("Ibuprofen 200 mg");
        group.setMedicine(medicine);
        assertEquals(REQUEST_RESULT.SUCCESS,
                WebServiceHelper.createScheduleGroupAndMedicineJsonRequest(group, "[]", 0, app).runBlocking(app));
        // The upload leaves no group in the local database, so a group found after the sync can
        // only have come from the server.
        assertTrue(DatabaseManager.getInstance().getAllUserGroups(guest).isEmpty());

        // A FULLSYNC item for the guest's local id with an empty payload, run directly rather than
        // added to the queue.
        WebServiceQueueItem fullSync = new WebServiceQueueItem(WebRequestType.FULLSYNC, "", guest.getId());
        assertEquals(REQUEST_RESULT.SUCCESS, fullSync.runBlocking(app));

        List<ScheduleGroup> groups = DatabaseManager.getInstance().getAllUserGroups(guest);
        assertEquals(1, groups.size());
        assertEquals("Ibuprofen 200 mg", groups.get(0).getMedicine().getName());
        // The consumption hours string comes back unchanged, so the server keeps it exactly as it
        // was sent.
        assertEquals("8:00, 20:30", groups.get(0).getConsumptionHoursString());
    }
}
