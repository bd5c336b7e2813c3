/*
 * Robolectric test of the phone-to-watch round trip, run against a BackendServer started for each
 * test. A registered guest's group gets one pending dose an hour ahead. The daily sync and
 * SendDataToWatchService put that dose into the watch inbox data item. A watch-side client reads
 * it back as JSON, marks it taken and writes it to the outbox. The WatchResponseService is created
 * and the AlarmService that is started next is run, after which the dose is stored as taken.
 */
package com.zallavia.android.base.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.net.response.handlers.RegisterGuest;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.client.MyApplication;
import com.zallavia.backend.BackendServer;
import com.zallavia.lib.obj.WatchItemData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Today's dose goes to the watch's inbox; the watch marks it taken and the phone records it. */
@RunWith(RobolectricTestRunner.class)
public class WatchSyncTest {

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
     * Takes the next service the app started and fails if it is not of the given type. It then
     * runs that service's work on this thread, so services are handled in the order they were
     * started.
     */
    private void runService(Class<? extends android.app.IntentService> type) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(type, started).create().handleIntent();
        // Idling the main looper runs anything the service posted to the main thread before the
        // next step starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void watchTakeMarksTheSyncedDoseTaken() throws Exception {
        RegisterGuest.createDefaulUser(app);
        RegisterGuest.createRegisterGuestRequest(app).runBlocking(app);
        User me = DatabaseManager.getInstance().getDefaultUser();
        app.setDefaultUser(me);
        Medicine medicine = new Medicine();
        medicine.setName("Ibuprofen");
        DatabaseManager.getInstance().addMedicine(medicine);
        ScheduleGroup group = new ScheduleGroup();
        group.setUser(me);
        group.setMedicine(medicine);
        group.setStartDate(new Date());
        DatabaseManager.getInstance().addScheduleGroup(group);
        ScheduleItem item = new ScheduleItem();
        item.setGroup(group);
        item.setStatus(ScheduleItem.STATUS_PENDING);
        item.setQuantity(1);
        // The planned time is now plus 3,600,000 ms, one hour, and the actual time is the same
        // Date.
        item.setOriginalDateTime(new Date(System.currentTimeMillis() + 3600000));
        item.setActualDateTime(item.getOriginalDateTime());
        DatabaseManager.getInstance().addSchedule(item);

        // startSync only starts DalyWatchSyncService. The two runService calls then run it and the
        // SendDataToWatchService it starts in turn.
        DalyWatchSyncService.startSync(app);
        runService(DalyWatchSyncService.class);
        runService(SendDataToWatchService.class);

        // the watch reads its inbox and marks the dose taken in its outbox
        GoogleApiClient watch = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        watch.blockingConnect(1, TimeUnit.SECONDS);
        DataApi.DataItemResult inbox = Wearable.DataApi.getDataItem(watch, Uri.parse("wear:/watch_inbox/items/list")).await();
        Gson gson = new Gson();
        // The inbox item holds a JSON array of WatchItemData under the jsonData key.
        WatchItemData[] sent = gson.fromJson(DataMapItem.fromDataItem(inbox.getDataItem()).getDataMap().getString("jsonData"), WatchItemData[].class);
        assertEquals(1, sent.length);
        assertEquals(item.getId(), sent[0].itemId);
        // The single dose is sent as an addition and is matched to the phone's item by its id.
        assertEquals("SYNC_ADD", sent[0].syncAction);

        // The service is created before the outbox write, so it already exists when the item
        // changes.
        Robolectric.buildService(WatchResponseService.class).create();
        sent[0].status = "taken";
        // The sent item, with its status changed to taken, is written back as JSON under the same
        // jsonData key.
        PutDataMapRequest outbox = PutDataMapRequest.createWithUri(Uri.parse("wear://watch1/watch_outbox/item"));
        outbox.getDataMap().putString("jsonData", gson.toJson(sent[0]));
        Wearable.DataApi.putDataItem(watch, outbox.asPutDataRequest());
        // The next started service must be AlarmService, and running it records the taken status.
        runService(AlarmService.class);

        // The status is read again from the database by the dose's id.
        assertEquals(ScheduleItem.STATUS_TAKEN, DatabaseManager.getInstance().getScheduleDataById(item.getId()).getStatus());
    }
}
