/*
 * Builds schedule-item data for a paired wearable and delivers it. The static createSyncIntent
 * turns ScheduleItem objects into WatchItemData records, serializes them into one JSON string and
 * packs it into an intent extra. onHandleIntent runs on the IntentService worker thread: it reads
 * that extra, connects a GoogleApiClient with the Wearable API and writes the string into the data
 * item at /watch_inbox/items/list. The extra key "jsonListStr" is the only link between the two
 * methods, so both sides must use the same key.
 */
package com.zallavia.android.base.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.lib.obj.WatchItemData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Sends schedule item data to the watch as a JSON list in a wearable data item.
 */
public class SendDataToWatchService extends IntentService {

    /**
     * Log tag used by both onHandleIntent and createSyncIntent.
     */
    public static final String tag = "syncservice.device.send";

    public SendDataToWatchService() {
        super("w-sync service");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Declared outside the try so the finally block can disconnect it. It stays null if
        // building throws, which is why finally checks for null.
        GoogleApiClient googleApiClient = null;
        try {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Wearable.API)
                    .build();

            // Blocks the worker thread for up to 30 seconds. On failure the method returns early,
            // and finally still disconnects the client.
            if (!googleApiClient.blockingConnect(30L, TimeUnit.SECONDS).isSuccess()) {
                Log.e(tag, "WatchResponseService failed to connect to GoogleApiClient.");
                return;
            }

            // The path is fixed, so each send writes the same data item and carries the whole list
            // built by createSyncIntent.
            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/watch_inbox/items/list");
            // This is null if the intent was not built by createSyncIntent, and the null is stored
            // as-is under "jsonData".
            String jsonStr = intent.getStringExtra("jsonListStr");
            putDataMapRequest.getDataMap().putString("jsonData", jsonStr);

            PutDataRequest request = putDataMapRequest.asPutDataRequest();

            // await blocks until the put completes. A failed status is only logged, and the
            // verbose log below still runs.
            DataApi.DataItemResult dataItemResult = Wearable.DataApi.putDataItem(googleApiClient, request).await();
            if (!dataItemResult.getStatus().isSuccess()) {
                Mlog.e(tag, "ERROR: failed to putDataItem: " + dataItemResult.getStatus());
            }

            Log.v(tag, "send to W: " + jsonStr);


        } catch (Exception ex) {
            // Every failure, including a connection or serialization error, ends here and is
            // logged. Nothing is retried, and the client is still disconnected in finally.
            Mlog.e("wear", "Error sending data to watch", ex);
        } finally {
            if (googleApiClient != null) {
                googleApiClient.disconnect();
            }
        }

    }

    /**
     *
     * @param items the items for which we should send the intent. For delete all - this can be null.
     * @param syncAction - the sync action stored on every sent item
     * @param act - the context used for the item details and the intent
     * @return the intent that starts this service with the items as a JSON list.
     */
    public static Intent createSyncIntent(List<ScheduleItem> items, String syncAction,
                                             Context act) {

        List<WatchItemData> watchItems = new ArrayList<>();

        // For SYNC_DEL_ALL the list holds one record with only syncAction set, and items is never
        // read, so null is accepted. Any other action needs a non-null items list, or the loop
        // throws.
        if ("SYNC_DEL_ALL".equals(syncAction)) {
            WatchItemData watchItemData = new WatchItemData();
            watchItemData.syncAction = syncAction;
            watchItems.add(watchItemData);
        } else {

            // Each item must have its group, the group's medicine and an actual date time loaded,
            // because all of them are dereferenced below.
            for (ScheduleItem scheduleItem : items) {
                WatchItemData watchItemData = new WatchItemData();
                watchItemData.syncAction = syncAction;
                watchItemData.itemId = scheduleItem.getId();
                watchItemData.pillName = scheduleItem.getGroup().getMedicine().getName();
                watchItemData.detailsText = AlarmService.createSinglePillDetails(scheduleItem, act);
                watchItemData.status = scheduleItem.getStatus();
                // Stored as epoch milliseconds from Date.getTime.
                watchItemData.alarmTime = scheduleItem.getActualDateTime().getTime();
                watchItemData.pillShape = scheduleItem.getGroup().getMedicine().getShape();
                watchItemData.pillColor = scheduleItem.getGroup().getMedicine().getColor();
                watchItemData.markChangedTs();
                watchItems.add(watchItemData);

                Log.v(tag, "adding " + watchItemData.itemId + " " + watchItemData.status + " " + watchItemData.alarmTime);

            }

        }

        Gson gson = new Gson();
        // The TypeToken keeps the element type, so the output is a JSON array of WatchItemData
        // objects. An empty items list gives "[]".
        String jsonList = gson.toJson(watchItems, new TypeToken<List<WatchItemData>>() {}.getType());

        // The intent is only built here; the caller must start the service with it.
        Intent si = new Intent(act, SendDataToWatchService.class);
        si.putExtra("jsonListStr", jsonList);
        return si;
    }

}
