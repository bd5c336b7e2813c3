package com.zallavia.android.base.service;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.apptimize.Apptimize;
import com.google.android.gms.common.api.p;
import com.google.android.gms.common.api.q;
import com.google.android.gms.common.data.e;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.android.gms.wearable.g;
import com.google.android.gms.wearable.i;
import com.google.android.gms.wearable.j;
import com.google.android.gms.wearable.n;
import com.google.android.gms.wearable.r;
import com.google.android.gms.wearable.w;
import com.google.android.gms.wearable.x;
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

/**
 * Turns actions marked on the watch into AlarmService intents and flags the default user as a
 * watch user.
 */
public class WatchResponseService extends WearableListenerService {

    private String tag = "syncservice.device.watchresponse";


    @Override
    public void onDataChanged(j dataEvents) {
        try {

            // Runs on every data change, so the intro flag is set even if the watch never fired
            // onPeerConnected.
            setAllowShowWathIntroPref();


            List<i> events = e.a(dataEvents);


            p googleApiClient = new q(this)
                    .a(x.k)
                    .b();

            // Waits up to 30 seconds; on failure all events in this batch are dropped.
            if (!googleApiClient.a(30L, TimeUnit.SECONDS).b()) {
                Log.e(tag, "WatchResponseService failed to connect to GoogleApiClient.");
                return;
            }

            Gson gson = new Gson();


            // Loop through the events and handle the actions marked on the watch
            for (i event : events) {

                Uri uri = event.b().b();
                Log.v(tag, ">> item uri: " + uri.toString());

                // only changed items from the watch outbox
                if (1 == event.c() && uri.toString().contains("/watch_outbox")) {

                    g result = (g) x.a.a(googleApiClient, uri).b();
                    if(result.a().e()) {

                        n dataItem = n.a(result.b());
                        w dataMapItem = w.a(dataItem);
                        String jsonStr = dataMapItem.a().b("jsonData");
                        Log.i(tag, "read pill data: " + jsonStr);

                        // The watch outbox item holds one WatchItemData object, not the list the
                        // phone sends.
                        WatchItemData wiData = gson.fromJson(jsonStr, WatchItemData.class);

                        Intent srvIntent = new Intent(this, AlarmService.class);

                        String action_label = "?";
                        if ("taken".equals(wiData.status)) {
                            action_label = "take";
                            srvIntent.putExtra("handledAlarmId", wiData.itemId);
                            srvIntent.setAction("take");
                            // Uses the time the request arrived, not the item's scheduled time, as
                            // the take time.
                            srvIntent.putExtra("take_time_ms", System.currentTimeMillis()); // take... notice the "now" time since we got the request (and not the 'original' log item date)

                        } else if ("snooze".equals(wiData.status)) {
                            action_label = "snooze";
                            srvIntent.putExtra("handledAlarmId", wiData.itemId);
                            // Snooze from the watch is fixed at 10 minutes.
                            srvIntent.putExtra("alarm_snooze_min", 10);
                            srvIntent.setAction("snooze");

                        } else if ("dismissed".equals(wiData.status)) {
                            action_label = "skip";
                            srvIntent.putExtra("handledAlarmId", wiData.itemId);
                            srvIntent.setAction("dismiss");
                        }


                        // An unknown status still starts AlarmService with an intent that has no
                        // action and no item id.
                        startService(srvIntent);

                        // Reported for any status, not only take.
                        if (!Config.isMedTakenOnce(this)) {
                            AnalyticsHelper.sendGA("App usage", "First medicine", "take");
                            Apptimize.metricAchieved("First medicine - take");
                        }

                        AnalyticsHelper.sendGA("App usage", "Wear", "Marked pill as: "  + action_label);

                        // set default user as watch user
                        final MyApplication app = (MyApplication) this.getApplicationContext();
                        User defUser = app.getDefaultUser();
                        if (!defUser.isWatchUser()) {
                            defUser.setIsWatchUser(true);
                            // Blocking server call; the local user is saved only after the server
                            // accepts it.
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
            Log.e(tag, "onDataChanged()", ex);
        }


    }

    @Override
    public void onPeerConnected(r peer) {
        super.onPeerConnected(peer);
        setAllowShowWathIntroPref();

    }

    // set pref to show intro (if it doesnt exist yet..
    private void setAllowShowWathIntroPref() {
        Log.v(tag, "watch connected!");
        // Writes the flag once; later calls keep any value already stored.
        if (!Config.checkPrefKeyExists("PREF_KEY_CAN_SHOW_INTRO", this )) {
            Log.v(tag, "watch connected -> set show intro");
            Config.saveBooleanPref("PREF_KEY_CAN_SHOW_INTRO", true, this);
        }
    }

    private void updateUser(User newUser, MyApplication app) {
        try {
            DatabaseManager.getInstance().updateUser(newUser);
            app.setDefaultUser(newUser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
