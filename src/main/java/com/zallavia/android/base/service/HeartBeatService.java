/*
 * Reports an analytics heartbeat each time one of its alarms fires, through AloomaWrapper and
 * AnalyticsHelper.sendGA. schedule arms an hourly and a daily repeating alarm; a daily beat first
 * cancels the hourly alarm, then reports like any other beat.
 */
package com.zallavia.android.base.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;

public class HeartBeatService extends IntentService{


	public static final String ACTION_DAILY_HEART_BIT   = "daily heart beat";
	public static final String ACTION_HOURLY_HEART_BIT  = "hourly heart beat";

	@Override
	protected void onHandleIntent(Intent intent) {
		
		/* the daily heartbeat cancels the hourly heartbeat alarm */
		if(ACTION_DAILY_HEART_BIT.equalsIgnoreCase(intent.getAction())){
			AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			Intent intentToHourly = new Intent(this, HeartBeatService.class);
			intentToHourly.setAction(ACTION_HOURLY_HEART_BIT);
			// Request code, component and hourly action match what schedule registered, so
			// am.cancel stops the hourly alarm; FLAG_CANCEL_CURRENT also cancels the old
			// PendingIntent itself.
			PendingIntent pi = PendingIntent.getService(this, 12, intentToHourly, PendingIntent.FLAG_CANCEL_CURRENT);
			am.cancel(pi);
		}
		
		
		// Hourly and daily beats report the same event name.
		new AloomaWrapper().trackEvent("heartbeat");
        AnalyticsHelper.sendGA("Development", "alooma heartbeat");
		
	}

	/**
	 * Arms the heartbeats, once per install: hourly until the first daily beat cancels it, and
	 * daily after. Both use request code 12; their actions tell them apart.
	 */
	public static void schedule(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent hourly = new Intent(context, HeartBeatService.class).setAction(ACTION_HOURLY_HEART_BIT);
		Intent daily = new Intent(context, HeartBeatService.class).setAction(ACTION_DAILY_HEART_BIT);
		long now = System.currentTimeMillis();
		// RTC alarms do not wake a sleeping device, and inexact repeating lets the system shift
		// them, so the first beat comes roughly an hour after scheduling.
		am.setInexactRepeating(AlarmManager.RTC, now + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR,
				PendingIntent.getService(context, 12, hourly, 0));
		am.setInexactRepeating(AlarmManager.RTC, now + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY,
				PendingIntent.getService(context, 12, daily, 0));
	}

	public HeartBeatService() {
		super("heart beat service");
	}

	/**
	 * Lets a caller choose the worker thread name.
	 */
	public HeartBeatService(String name) {
		super(name);
	}

}
