package com.zallavia.android.base.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Receiver that refreshes the main screen when sync, user or scheduling broadcasts arrive.
 */
public class MainActivity$AlarmServiceReciever extends BroadcastReceiver {
    final MainActivity activity;

    public MainActivity$AlarmServiceReciever(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Mlog.d("main", "recieved broadcast message from alarm service: " + intent.getAction());

        try
        {
            // A broadcast without an action throws here; the catch below logs it instead of
            // crashing.
            if (intent.getAction().equals("syncupdate")) {
                // update data in all loaded fragments
                activity.refreshLoadedFragmentsData();
            }
            else if (intent.getAction().equals("newuser")) {
                // reload the layouts for the current user
                activity.refreshUserLayoutsAndReload();
            }
            else if (intent.getAction().equals("newexternalgroup")) {
                // update data in all loaded fragments
                activity.refreshLoadedFragmentsData();
            }
            else if (intent.getAction().equals("itemscreateend")) {
                // update data in all loaded fragments
                Mlog.d("main","broadcast end create");
                activity.refreshLoadedFragmentsData();

                // The first-time toast is shown only when the extra is present and set to true.
                if (intent.getExtras() != null) {
                    if (intent.getExtras().containsKey("showFirstAlarm")) {
                        if (intent.getExtras().getBoolean("showFirstAlarm", false)) {
                            // show toast with the medicine name and its first scheduled time
                            ScheduleItem firstGroupItemClean = (ScheduleItem) intent.getExtras().getSerializable("firstGroupItem");
                            // Today's times show just the clock; other days add a ", dd-MMM" date
                            // suffix to the format.
                            boolean isToday = GeneralHelper.isSameDay(new Date(), firstGroupItemClean.getActualDateTime());
                            SimpleDateFormat sdf = UIHelper.createTimeFormat(context, isToday? "" : ", dd-MMM");
                            // The date is taken from the original time, while the today check uses
                            // the actual time.
                            String dateStr = "" + sdf.format(firstGroupItemClean.getOriginalDateTime());
                            Toast.makeText(context, firstGroupItemClean.getGroup().getMedicine().getName() + " " + activity.getString(R.string.msg_schedule) + " " + dateStr, Toast.LENGTH_LONG).show();
                            Mlog.d("main", "showing first alarm date");
                        }
                    }
                }
            }
            else if (intent.getAction().equals("BROADCAST_FULLSYNC_START")) {
                activity.showActionBarProgress();
            }
            else if (intent.getAction().equals("BROADCAST_FULLSYNC_END")) {
                activity.hideActionBarProgress();
            }

        } catch (Exception e) {
            // All failures, including a missing or malformed schedule item extra, are only logged.
            Mlog.e("main", "MainActivity.onReceive() error", e);
        }
    }
}
