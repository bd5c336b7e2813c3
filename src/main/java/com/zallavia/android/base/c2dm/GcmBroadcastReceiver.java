package com.zallavia.android.base.c2dm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.service.GcmIntentService;

/**
 * This class is excuted on a UI thread! it should return imediatly
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver
{
	public static final String tag = "gcm";
	
	/**
	 * Hands the push intent to GcmIntentService under a wake lock; any exception is logged and
	 * swallowed, so a malformed message never crashes the receiver.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Mlog.v(tag, "recieved push message");
		
		try
		{
			// Throws if the intent carries no extras; the catch below then skips starting the
			// service.
			Mlog.d(tag, "push message type: " + intent.getExtras().getString(GcmConfig.GCM_MESSAGE_TYPE));
			
			// Explicitly specify that GcmIntentService will handle the intent.
			ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
			// Start the service, keeping the device awake while it is launching.
			Mlog.i(tag, "Starting GcmIntentService from receiver");
			// The same intent is reused with its component replaced, so every extra from the push
			// reaches GcmIntentService unchanged.
			startWakefulService(context, (intent.setComponent(comp)));
			setResultCode(Activity.RESULT_OK);
		}
		catch (Exception e)
		{
			Mlog.e(tag, "GcmBroadcastReceiver.onReceive()", e);
		}
	}
}
