/*
 * Receives data-layer changes and peer connections from a paired wearable. onDataChanged copies
 * the event buffer and connects a GoogleApiClient. For each changed item whose URI contains
 * /watch_outbox, it reads the jsonData string, parses it into one WatchItemData, and forwards the
 * marked status to AlarmService as a take, snooze or dismiss intent. It also sends analytics
 * events and, if the default user is not yet a watch user, sets that flag and saves the user after
 * the server accepts the change. Both callbacks set the watch-intro preference when it has never
 * been written.
 */
package com.zallavia.android.base.service;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.apptimize.Apptimize;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.net.response.LoginResponse;
import com.zallavia.android.base.client.net.response.handlers.UserResponseHandler;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.client.MyApplication;
import com.zallavia.lib.obj.WatchItemData;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class WatchResponseService extends WearableListenerService {

    /**
     * Log tag for this listener.
     */
    private String tag = "syncservice.device.watchresponse";


    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        GoogleApiClient googleApiClient = null;
        try {

            // Runs before any connection or parsing, so the preference is set even if everything
            // below fails.
            setAllowShowWathIntroPref();


            // Copies the events into a list so they can be read after the buffer is released.
            List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);


            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Wearable.API)
                    .build();

            // Blocks for up to 30 seconds. If the connection fails, no event in this batch is
            // handled.
            if (!googleApiClient.blockingConnect(30L, TimeUnit.SECONDS).isSuccess()) {
                Log.e(tag, "WatchResponseService failed to connect to GoogleApiClient.");
                return;
            }

            Gson gson = new Gson();


            // Loop through the events and handle the actions marked on the watch
            for (DataEvent event : events) {

                Uri uri = event.getDataItem().getUri();
                Log.v(tag, ">> item uri: " + uri.toString());

                // only changed items from the watch outbox
                if (DataEvent.TYPE_CHANGED == event.getType() && uri.toString().contains("/watch_outbox")) {

                    // The item is fetched again by URI. If the fetch fails, the event is skipped
                    // without a log.
                    DataApi.DataItemResult result = Wearable.DataApi.getDataItem(googleApiClient, uri).await();
                    if(result.getStatus().isSuccess()) {

                        DataMapItem dataItem = DataMapItem.fromDataItem(result.getDataItem());
                        PutDataMapRequest dataMapItem = PutDataMapRequest.createFromDataMapItem(dataItem);
                        // Expected to hold a single WatchItemData object, not the list that is
                        // sent to the watch.
                        String jsonStr = dataMapItem.getDataMap().getString("jsonData");
                        Log.i(tag, "read pill data: " + jsonStr);

                        WatchItemData wiData = gson.fromJson(jsonStr, WatchItemData.class);

                        Intent srvIntent = new Intent(this, AlarmService.class);

                        // Mapping: "taken" becomes action take, "snooze" becomes snooze, and
                        // "dismissed" becomes dismiss, each carrying itemId as handledAlarmId. Any
                        // other status still starts the intent, with no action set and the label
                        // left as "?".
                        String action_label = "?";
                        if ("taken".equals(wiData.status)) {
                            action_label = "take";
                            srvIntent.putExtra("handledAlarmId", wiData.itemId);
                            srvIntent.setAction("take");
                            // The take time is when this event is handled, not the time of the
                            // scheduled item.
                            srvIntent.putExtra("take_time_ms", System.currentTimeMillis()); // take... notice the "now" time since we got the request (and not the 'original' log item date)

                        } else if ("snooze".equals(wiData.status)) {
                            action_label = "snooze";
                            srvIntent.putExtra("handledAlarmId", wiData.itemId);
                            // The snooze length sent from the watch is fixed at 10 minutes.
                            srvIntent.putExtra("alarm_snooze_min", 10);
                            srvIntent.setAction("snooze");

                        } else if ("dismissed".equals(wiData.status)) {
                            action_label = "skip";
                            srvIntent.putExtra("handledAlarmId", wiData.itemId);
                            srvIntent.setAction("dismiss");
                        }


                        startService(srvIntent);

                        // Reported only for take.
                        if ("taken".equals(wiData.status) && !Config.isMedTakenOnce(this)) {
                            // Sent only while Config.isMedTakenOnce returns false for this
                            // context.
                            AnalyticsHelper.sendGA("App usage", "First medicine", "take");
                            Apptimize.metricAchieved("First medicine - take");
                        }

                        AnalyticsHelper.sendGA("App usage", "Wear", "Marked pill as: "  + action_label);

                        // set default user as watch user
                        final MyApplication app = (MyApplication) this.getApplicationContext();
                        // getDefaultUser is dereferenced without a check, so a null default user
                        // throws and ends the batch.
                        User defUser = app.getDefaultUser();
                        if (!defUser.isWatchUser()) {
                            defUser.setIsWatchUser(true);
                            // runBlocking makes the server call on this thread. If the response is
                            // not ok, the flag stays set on the in-memory user but is not saved to
                            // the database.
                            LoginResponse response = (LoginResponse) UserResponseHandler.createUpdateMyUserRequest(defUser, this).runBlocking(this).getResponseDetails();
                            if (response.isOk()) {
                                try {
                                    DatabaseManager.getInstance().updateUser(defUser);
                                } catch (Exception dbEx) {
                                    dbEx.printStackTrace();
                                }
                            }
                        }

                    }
                }

            }
        } catch (Exception ex) {
            // Any exception in the loop lands here, so the remaining events in the batch are not
            // handled. The client is still disconnected in finally.
            Log.e(tag, "onDataChanged()", ex);
        } finally {
            if (googleApiClient != null) {
                googleApiClient.disconnect();
            }
        }


    }

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);
        // Runs the same preference check as onDataChanged, so either callback can create the key.
        setAllowShowWathIntroPref();

    }

    // set pref to show intro (if it doesnt exist yet..
    private void setAllowShowWathIntroPref() {
        Log.v(tag, "watch connected!");
        // Writes only when the key is absent, so a value stored earlier, including false, is never
        // overwritten.
        if (!Config.checkPrefKeyExists("PREF_KEY_CAN_SHOW_INTRO", this )) {
            Log.v(tag, "watch connected -> set show intro");
            Config.saveBooleanPref("PREF_KEY_CAN_SHOW_INTRO", true, this);
        }
    }

    /**
     * Saves the user to the database, then makes it the application's default user. If the save
     * throws, the exception is printed and the default user is left unchanged.
     */
    private void updateUser(User newUser, MyApplication app) {
        try {
            DatabaseManager.getInstance().updateUser(newUser);
            app.setDefaultUser(newUser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
