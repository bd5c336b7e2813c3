package com.google.zxing.client.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** One-shot twin of MorningAlarmReciever, armed by ScheduleHelper.setSingleMorningAlarm. */
public class SingleMorningAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MorningAlarmReciever.showMorningNotification(context);
    }
}
