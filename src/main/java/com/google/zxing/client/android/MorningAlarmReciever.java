package com.google.zxing.client.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Daily morning reminder armed by ScheduleHelper.setMorningAlarm. */
public class MorningAlarmReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
