/*
 * Builds and posts a notification from text, icons, a sound choice and user settings kept in
 * Config, then may start NotificationSoundService to play a sound itself. The two short overloads
 * decode a bitmap for the large icon and delegate to the full method with the time shown and 0
 * minutes. The full method picks a sound URI, drops it again when a custom volume is configured,
 * and sets the light and vibration before posting. Only after posting does it check the device's
 * audio state to decide whether the service plays an alarm or the notification sound.
 */
package com.zallavia.android.base.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.zallavia.android.base.managerobjects.SoundThemesManager;
import com.zallavia.android.base.service.NotificationSoundService;

public class NotificationHelper
{
	final private static String TAG = "NotificationHelper";

	public static void showNotification(String message, String title, int notifId,
	                                    int smallIconResourceId, Bitmap largeIcon,
	                                    String soundUri, Context context, PendingIntent contentIntent,
	                                    boolean showWhen, int minutes)
	{
		Mlog.d(TAG, title);

		final NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context);
		mNotifyBuilder.setContentTitle(title);
		mNotifyBuilder.setContentText(message);
        mNotifyBuilder.setTicker(title);
		mNotifyBuilder.setSmallIcon(smallIconResourceId);
		mNotifyBuilder.setLargeIcon(largeIcon);

		Uri uriToPlay = null;

        // The literal "none", in any letter case, turns off sound handling entirely: no sound is
        // set here and the service is never started below.
        Boolean isNoSound = "none".equalsIgnoreCase(soundUri);

        float notificationVolumePercent = Config.getCustomNotificationVolumePercent(context);

        if (!isNoSound)
		{
            try
            {
                if (!TextUtils.isEmpty(soundUri))
                {
                    SoundThemesManager.SoundTheme theme = new SoundThemesManager().getTheme(context, soundUri);
                    // A sound-theme key resolves to that theme's sound for the given minutes; if
                    // no theme matches, the string itself is parsed as a URI. Any exception leaves
                    // uriToPlay null, which falls back to the default sound.
                    uriToPlay = Uri.parse( theme != null ? theme.getSound(minutes).URI : soundUri );
                }
            }
            catch (Exception e)
            {
                uriToPlay = null;
            }

            if (uriToPlay != null)
            {
                mNotifyBuilder.setSound(uriToPlay);
            }
            else
            {
                // use default notification sound
                mNotifyBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            }

            // A non-negative custom volume means NotificationSoundService plays the sound at the
            // end of this method, so the notification itself stays silent and the sound is not
            // heard twice.
            if ( notificationVolumePercent >= 0 )
            {
                mNotifyBuilder.setSound((Uri) null); // remove default sound
            }
        }

		if (Config.loadNotificationLed(context))
		{
			int ledColor = 0xFF11BBB4;
			// The LED blinks 1000 ms on and 1500 ms off in the given ARGB color.
			mNotifyBuilder.setLights(ledColor, 1000, 1500);
		}


		if (Config.loadVibrationPref(context))
		{
			mNotifyBuilder.setVibrate(Config.NOTIF_VIBRATION);
		}
		else
		{
			// A one-entry pattern of 0 ms gives no vibration instead of leaving the system default
			// in place.
			mNotifyBuilder.setVibrate(silentVibrate);
		}

		mNotifyBuilder.setContentIntent(contentIntent);
		mNotifyBuilder.setAutoCancel(true);
        mNotifyBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mNotifyBuilder.setWhen(System.currentTimeMillis());
		mNotifyBuilder.setShowWhen(showWhen);
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		notificationManager.notify(notifId, mNotifyBuilder.build());

		// Check whether notification sounds are silenced
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The device counts as silenced when the notification stream volume is 0 or the ringer is
		// in silent or vibrate mode.
		boolean isAlarmSilence = (am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0) ||
            (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) ||
            (AudioManager.RINGER_MODE_VIBRATE == am.getRingerMode());

        boolean alarmSet = false;

        // When the device is silenced and the user lets alarms sound through silence, the service
        // plays with the alarm flag set, and the regular playback below is skipped.
        if (isAlarmSilence && Config.loadAlarmSilentPref(context) && !isNoSound)
		{
		    NotificationSoundService.startPLayback(context, true, minutes); // play alarm sound
            alarmSet = true;
		}

        // if we can use volume on notific. sound, play it only if alarm was not set
        if ( notificationVolumePercent >= 0 && !alarmSet && !isNoSound )
        {
            NotificationSoundService.startPLayback(context, false, minutes);
        }
	}


	public static void showNotification(String message, String title, int notifId, int smallIconResourceId,
	                                    String soundUri, Context context, PendingIntent contentIntent)
	{
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), smallIconResourceId);

        showNotification(message, title, notifId, smallIconResourceId, largeIcon, soundUri, context, contentIntent, true, 0);
	}

	public static void showNotification(String message, String title, int notifId, int smallIconResourceId, int largeIconResourceId,
            String soundUri, Context context, PendingIntent contentIntent)
	{
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconResourceId);

        showNotification(message, title, notifId, smallIconResourceId, largeIcon, soundUri, context, contentIntent, true, 0);
	}


/**
 * Vibration pattern used when vibration is turned off in the settings.
 */
static private final long[] silentVibrate = new long[] {0};

}
