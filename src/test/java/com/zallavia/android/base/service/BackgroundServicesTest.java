/*
 * Robolectric tests that run two IntentServices by hand against a BackendServer started for each
 * test. setUp creates the default user, registers it as a guest with a blocking call and makes it
 * the application's default user. One test follows DevLogService's log upload through the
 * QueueService it starts. The other checks what UpgradeGroupsService does to an old scheduled
 * group with no doses.
 */
package com.zallavia.android.base.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zallavia.android.base.client.enums.WebRequestType;
import com.zallavia.android.base.client.net.response.handlers.RegisterGuest;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.client.MyApplication;
import com.zallavia.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** Background services do their work when started. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

    private BackendServer backend;
    private MyApplication app;
    private User me;

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        backend = new BackendServer(BackendServer.configuredPort()).start();
        RegisterGuest.createDefaulUser(app);
        // runBlocking completes the registration before the next line reads the default user back.
        RegisterGuest.createRegisterGuestRequest(app).runBlocking(app);
        me = DatabaseManager.getInstance().getDefaultUser();
        app.setDefaultUser(me);
    }

    @After
    public void tearDown() {
        // Stopping the server after each test frees the configured port for the next setUp.
        backend.stop();
    }

    /** The requestDevLog push starts DevLogService (PushTest); its log reaches the server through the queue. */
    @Test
    public void devLogServiceUploadsTheLog() throws Exception {
        Intent start = new Intent(app, DevLogService.class);
        // handleIntent runs the service's work on this thread. The log reaches the server only
        // once the QueueService it starts has been run below.
        Robolectric.buildIntentService(DevLogService.class, start).create().handleIntent();
        Intent queue = shadowOf(app).getNextStartedService();
        assertEquals(QueueService.class.getName(), queue.getComponent().getClassName());
        Robolectric.buildIntentService(QueueService.class, queue).create().handleIntent();

        assertEquals(1, backend.getData().devLogs.size());
        // The log is tied to the server-side account found by the registered user's email.
        assertEquals(backend.getData().findByAccount(me.getEmail()).id, backend.getData().devLogs.get(0).getInt("userId"));
    }

    /** Nothing in the app starts UpgradeGroupsService; started, it retires a scheduled group with no recent doses. */
    @Test
    public void upgradeGroupsServiceRetiresAStaleGroup() throws Exception {
        Medicine medicine = new Medicine();
        medicine.setName("Ibuprofen");
        DatabaseManager.getInstance().addMedicine(medicine);
        ScheduleGroup group = new ScheduleGroup();
        group.setUser(me);
        group.setMedicine(medicine);
        // The group starts 30 × 24 × 3,600,000 = 2,592,000,000 ms ago and has no doses added, so
        // it has no recent doses.
        group.setStartDate(new Date(System.currentTimeMillis() - 30 * 24 * 3600000L));
        DatabaseManager.getInstance().addScheduleGroup(group);

        Robolectric.buildIntentService(UpgradeGroupsService.class, new Intent(app, UpgradeGroupsService.class)).create().handleIntent();

        assertTrue(DatabaseManager.getInstance().getAllUserGroups(me).get(0).isDeleted());
        // Retiring marks the group as deleted locally and queues an UPDATEGROUP request.
        assertTrue(DatabaseManager.getInstance().checkWsQueueItemExists(WebRequestType.UPDATEGROUP));
    }
}
