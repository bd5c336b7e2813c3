package com.zallavia.android.base.c2dm;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zallavia.android.base.activities.MainActivity;
import com.zallavia.android.base.helpers.AuthHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.WebServiceHelper;

import java.io.IOException;

/**
 * Ensures a GCM token exists for the current app version and has been uploaded to the server. Runs
 * blocking network calls, so it must stay off the UI thread; params[0] must be the Application.
 */
public class GcmRegisterTask extends AsyncTask<Application, Void, Void>
{
	public static final String tag = "gcm.register";
	
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PROPERTY_TOKEN_UPLOADED = "tokenUploaded";
	
	@Override
	protected Void doInBackground(Application... params)
	{
		Application app = params[0];
		if (!checkPlayServices(app))
		{
			Mlog.e(tag, "Google Play .apk missing");
		}
		else
		{
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(app);
			// Empty when no token is stored or it was stored under another app version, which
			// forces a fresh registration.
			String registrationId = getRegistrationId(app);
			// token that will be uploaded; stays the stored one unless a new registration succeeds
			String newRegistrationId = registrationId;
			boolean isTokenRetrived = !TextUtils.isEmpty(registrationId);
			
			if (!isTokenRetrived)
			{
				Mlog.i(tag, "Requesting GCM registration");
				try
				{
					newRegistrationId = gcm.register(GcmConfig.C2DM_SENDER);
					Mlog.d(tag, "GCM token received");
					// The token is stored even when empty; the empty check that follows keeps an
					// empty one from being uploaded.
					storeRegistrationId(app, newRegistrationId);
					isTokenRetrived = !TextUtils.isEmpty(newRegistrationId);
				}
				catch (IOException e)
				{
					Mlog.e(tag, "error registering with GCM", e);
					isTokenRetrived = false;
				}
				Mlog.d(tag, "GCM registration result: " + isTokenRetrived);
			}
			
			boolean tokenUploaded = getGCMPreferences(app).getBoolean(PROPERTY_TOKEN_UPLOADED, false);
			// Clears the uploaded flag when the token differs from the stored one, an empty stored
			// token (none yet, or an app update) included. Example: stored "A" uploaded, new "B"
			// gives upload again.
			if (tokenUploaded && !registrationId.equals(newRegistrationId))
			{
				Mlog.d(tag, "Mark GCM token as NOT uploaded because it has changed");
				tokenUploaded = false;
			}
			
			// send url to server, blocking
			if (isTokenRetrived && !tokenUploaded)
			{
				Mlog.i(tag, "Upoading GCM token to our server");
				// The flag is set only on a server OK, so a failed upload is retried on the next
				// run.
				if (uploadGcmTokenToServerBlocking(app, newRegistrationId))
				{
					// Uploaded
					SharedPreferences gcmPrefernces = getGCMPreferences(app);
					SharedPreferences.Editor editor = gcmPrefernces.edit();
					editor.putBoolean(PROPERTY_TOKEN_UPLOADED, true);
					editor.commit();
				}
			}
			Mlog.v(tag, "GCM registration check done");
		}
		return null;
	}
	
	/**
	 * Uploads the push notifications token, blocking
	 */
	private boolean uploadGcmTokenToServerBlocking(Context context, String gcmToken)
	{
		boolean isOk = false;
		try
		{
			// Returns false without a request when user actions are not allowed; any exception
			// also gives false.
			if (AuthHelper.isAllowUserActions(context))
			{
				isOk = WebServiceHelper.createGcmTokenRequest(gcmToken, context).runBlocking(context)
						.getResponseDetails().isOk();
			}
		}
		catch (Exception e)
		{
			Mlog.e(tag, "uploadGcmTokenToServer", e);
		}
		return isOk;
	}
	
	/**
	 * Stores the registration ID and the app versionCode in the application's {@code SharedPreferences}.
	 * 
	 * @param context application's context.
	 * @param regId registration ID
	 */
	private void storeRegistrationId(Context context, String regId)
	{
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Mlog.d(tag, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		// Saving the version code lets getRegistrationId drop the token after an app update.
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}
	
	/**
	 * Gets the current registration ID for application on GCM service, if there is one. <br/>
	 * <br/>
	 * 
	 * @return registration ID, or empty string if there is no existing registration ID or the app version changed.
	 */
	private String getRegistrationId(Context context)
	{
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (TextUtils.isEmpty(registrationId))
		{
			Mlog.w(tag, "GCM token not found.");
			registrationId = "";
		}
		else
		{
			// MIN_VALUE as default means a token saved without a version never matches, so it
			// counts as missing.
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
			int currentVersion = getAppVersion(context);
			if (registeredVersion != currentVersion)
			{
				Mlog.i(tag, "GCM token found but App version changed.");
				registrationId = "";
			}
		}
		
		return registrationId;
	}
	
	/**
	 * Check the device to make sure it has the Google Play Services APK.
	 * 
	 * @param context
	 * @return false if apk not found
	 */
	private boolean checkPlayServices(Context context)
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		return (resultCode == ConnectionResult.SUCCESS);
	}
	
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// The app's own package should always be found; this is treated as fatal.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	public static SharedPreferences getGCMPreferences(Context context)
	{
		// Shares the MainActivity-named preferences file, so these keys must not collide with
		// others stored there.
		return context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}
}
