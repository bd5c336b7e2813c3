/*
 * Counts the doses still due between now and the end of today and posts one notification with that
 * count, which opens the app's launch activity when tapped. The receiver and the static method
 * share one id, used both for the notification and as the pending intent's request code.
 */
package com.google.zxing.client.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.NotificationHelper;
import com.zallavia.android.pain.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Daily morning reminder armed by ScheduleHelper.setMorningAlarm: notifies of the doses still
 * ahead today, if there are any.
 */
public class MorningAlarmReciever extends BroadcastReceiver {

    static final int MORNING_NOTIFICATION_ID = 9;

    @Override
    public void onReceive(Context context, Intent intent) {
        showMorningNotification(context);
    }

    static void showMorningNotification(Context context) {
        // Milliseconds are kept from the current time, so the cutoff falls somewhere in the last
        // second of today.
        Calendar endOfDay = Calendar.getInstance();
        endOfDay.set(Calendar.HOUR_OF_DAY, 23);
        endOfDay.set(Calendar.MINUTE, 59);
        endOfDay.set(Calendar.SECOND, 59);
        // A null result is treated the same as an empty list.
        List<ScheduleItem> items = DatabaseManager.getInstance().getNextPills(new Date());
        int count = 0;
        if (items != null) {
            for (ScheduleItem item : items) {
                // For example, at 07:00 with items at 09:00, 21:00 and tomorrow 08:00, the count
                // is 2.
                if (item.getActualDateTime().before(endOfDay.getTime())) {
                    count++;
                }
            }
        }
        // Nothing is posted when no dose remains today.
        if (count == 0) {
            return;
        }
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT reuses any existing pending intent with this request code and
        // refreshes its extras, and FLAG_IMMUTABLE keeps other apps from altering it.
        PendingIntent contentIntent = PendingIntent.getActivity(context, MORNING_NOTIFICATION_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationHelper.showNotification(context.getString(R.string.morning_reminder_ntf, count),
                context.getString(R.string.app_name), MORNING_NOTIFICATION_ID,
                R.drawable.ic_stat_icon_status_bar2, Config.loadNotificationSoundPref(context), context, contentIntent);
    }
}
