/*
 * Broadcast receiver that reports each received intent: it logs the action, MIME type and
 * EXTRA_SESSION extra, shows action and type in a long toast, and posts a notification with the
 * same text.
 */
package com.zallavia.android.base.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zallavia.android.pain.R;

public class GoogleFitActivityReceiver extends BroadcastReceiver {

    public static final String tag = "fit.activity.receiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // getType returns the intent's MIME type, which is reported as the activity type.
        String activityType = intent.getType();
        String session = intent.getStringExtra("EXTRA_SESSION");

        Mlog.e(tag, "action: " + action);
        Mlog.e(tag, "activityType: " + activityType);
        Mlog.e(tag, "session: " + session);

        String text = "Action: " + action + ", type: " + activityType;

        // Toast errors are ignored so the notification below is still posted.
        try {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        } catch (Exception e) {

        }

        NotificationHelper.showNotification(text, "Fit activity", 5, R.drawable.ic_stat_icon_status_bar2, null, context, null);
    }
}
