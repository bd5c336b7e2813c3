/*
 * IntentService that, on each run, asks ScheduleHelper for watch sync items using a time 24 hours
 * ahead and hands them to SendDataToWatchService. A non-empty result is sent with the SYNC_ADD
 * action, and an empty one becomes SYNC_DEL_ALL with the empty list. startSync starts a run from
 * any Context, and IntentService handles each run on its worker thread, one intent at a time.
 */
package com.zallavia.android.base.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.ScheduleHelper;

import java.util.Calendar;
import java.util.List;

public class DalyWatchSyncService extends IntentService {

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            String TAG = "DalyWatchSyncService";
            Log.i(TAG,"DalyWatchSyncService running");
            Calendar calendar = Calendar.getInstance();
            // Adding to HOUR_OF_DAY rolls the date forward, so this lands 24 hours after now, in
            // the next day.
            calendar.add(Calendar.HOUR_OF_DAY, 24);
            List itemsToSend = null;
            String action;
            ScheduleHelper scheduleHelper = new ScheduleHelper(getApplication());
            itemsToSend = scheduleHelper.getItemsForWatchSync(calendar);
            action = "SYNC_ADD";

            if (itemsToSend.isEmpty()){
                action = "SYNC_DEL_ALL";
            }

            if (!itemsToSend.isEmpty()) {
                Mlog.v(TAG, "sending " + itemsToSend.size());
            } else {
                Mlog.v(TAG, "sending DELETE action");
            }
            Intent sendIntent = SendDataToWatchService.createSyncIntent(itemsToSend,action,this);
            startService(sendIntent);    
        } catch (Exception e){
            e.printStackTrace();
        }
        

    }

    public static void startSync(Context context){
        Intent serviceIntent = new Intent(context, DalyWatchSyncService.class);
        context.startService(serviceIntent);
    }

    public DalyWatchSyncService() {
        // Names the worker thread that IntentService creates.
        super("daily sync service");
    }
}
