/*
 * Broadcast receiver that only logs the default time zone ID at the moment a broadcast arrives.
 */
package com.zallavia.android.base.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zallavia.android.base.helpers.Mlog;

import java.util.TimeZone;

public class ChangeTimeZoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

		Mlog.d("ChangeTimeZoneReceiver", "Time Zone has changed to: " + TimeZone.getDefault().getID());
    }

}
