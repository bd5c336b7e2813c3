/*
 * Plays one notification sound in a started service, and can force the ringer to normal and set
 * the notification stream to a configured volume while the sound plays. Callers use the static
 * start and stop helpers, which send intents. Each start intent first stops and releases any
 * current player, then resolves the sound from the saved preference or a sound theme and prepares
 * a new MediaPlayer asynchronously. Playback begins in onPrepared; completion, a failed setup and
 * destruction of the service all go through stopPlayback, which puts back saved audio settings and
 * releases the player, so only one sound plays at a time.
 */
package com.zallavia.android.base.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.managerobjects.SoundThemesManager;

import java.io.IOException;

public class NotificationSoundService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    public static final String tag = "soundservice";

    private final static String PLAY_IN_SILENT_MODE_PARAM = "playInSilentMode";
    private static final String COUNTER_PARAM = "counter";

    /**
     * Stream volume and ringer mode as they were before this service changed them; null means
     * nothing was saved, and stopPlayback writes back only the non-null values.
     */
    private Integer currentStreamVolume;
    private Integer currentRingerMode;
    /**
     * The single active player; startPlayback sets it, and stopPlayback releases it and sets it to
     * null.
     */
    MediaPlayer mMediaPlayer;


    public NotificationSoundService() {
    }
    
    /**
     * Each call sends a new start intent, so a sound that is already playing is cut off and
     * replaced. The counter is passed to the sound theme's getSound to choose the sound.
     */
    public static void startPLayback(Context context, boolean playInSilentMode, int counter) {
        Intent sounderIntent = new Intent(context, NotificationSoundService.class);
        sounderIntent.putExtra(PLAY_IN_SILENT_MODE_PARAM, playInSilentMode);
        sounderIntent.putExtra(COUNTER_PARAM, counter);
        context.startService(sounderIntent);
    }

    /**
     * Stopping the service reaches onDestroy, which restores the audio settings and releases the
     * player.
     */
    public static void stopPLayback(Context context) {
        context.stopService(new Intent(context, NotificationSoundService.class));
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service after it is killed and deliver a null
        // intent; that case carries no sound request, so the service restores audio and stops
        // itself.
        if (intent == null) {
            Mlog.d(tag," On start command");
            stopPlayback();
            stopSelf();
        } else {
            boolean playInSilentMode = intent.getBooleanExtra(PLAY_IN_SILENT_MODE_PARAM, false);
            int counter = intent.getIntExtra(COUNTER_PARAM, 0);
            // A missing flag means silent mode is respected; a missing counter reads as 0.
            startPlayback(playInSilentMode, counter);
        }

        return START_STICKY;
    }

    private void startPlayback(boolean playInSilentMode, int counter) {
        Mlog.d(tag,"Calls startPlayback");

        // A player that is still playing is stopped here, and any earlier player is then released
        // and the audio settings put back before the new sound starts.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            try {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            } catch (Exception e) {
                Mlog.w(tag,"Error stopping previous media playes");
            }
        }
        stopPlayback();
        // The preference is either "none", a key that SoundThemesManager resolves to a theme, or a
        // value used directly as the sound URI when no theme is found for it.
        String path = Config.loadNotificationSoundPref(this);
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        try {
            // "none" in any letter case skips playback; no player is created and no audio setting
            // is changed.
            if ("none".equalsIgnoreCase(path)) {
                Mlog.d(tag,"ringtone disabled");
            } else {
                SoundThemesManager soundThemesManager = new SoundThemesManager();
                SoundThemesManager.SoundTheme theme = soundThemesManager.getTheme(NotificationSoundService.this, path);
                if (theme != null) {
                    path = theme.getSound(counter).URI;
                }
                Uri alert = Uri.parse(path);
                if (TextUtils.isEmpty(path)) {
                    Mlog.w(tag,"sound path empty");
                }

                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(getApplicationContext(), alert);

                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

                float customNotificationVolumePercent = Config.getCustomNotificationVolumePercent(this);

                // The current ringer mode is saved before it is changed so that stopPlayback can
                // return to it.
                if (playInSilentMode) {
                    // get current ringer state
                    currentRingerMode = audioManager.getRingerMode();
                    // change RINGER_MODE_SILENT to RINGER_MODE_NORMAL
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    Mlog.d(tag, "The Ringer is set to normal.");
                }

                // A negative percent means no custom volume. The value is used as a fraction of
                // the maximum: with a maximum of 7 and 0.5, (int) 3.5 gives level 3. The previous
                // level is saved first for stopPlayback.
                if (customNotificationVolumePercent >= 0) {
                    Mlog.v(tag, "custom volume: "+customNotificationVolumePercent);
                    currentStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

                    int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                    int newValue = (int) (maxStreamVolume * customNotificationVolumePercent);
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, newValue, 0);
                }


                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setOnPreparedListener(this);
                // prepareAsync returns at once; onPrepared starts the sound, and onCompletion then
                // stops it and ends the service.
                mMediaPlayer.prepareAsync();
                mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        Mlog.d(tag," onSeekComplete");
                        stopPlayback();
                        stopSelf();
                    }
                });

            }
        } catch (IOException e) {
            // setDataSource throws IOException for a URI it cannot open; any settings already
            // saved are put back and the service ends.
            Mlog.e(tag,"Error playing sound: " + path);
            stopPlayback();
            stopSelf();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        Mlog.d(tag,"play notification sound");
        // Runs once the asynchronous prepare from startPlayback finishes; start is only valid
        // after that.
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Mlog.d(tag," On completion");
        stopPlayback();
        stopSelf();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Mlog.e(tag,"Playback error code= "+what);
        return false;
    }

    /**
     * Can run any number of times: each step checks for null, and errors from stop and release are
     * swallowed because stop throws IllegalStateException in some player states.
     */
    final void stopPlayback() {
        Mlog.d(tag,"stop notification sound");

        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        if (currentStreamVolume != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, currentStreamVolume, 0);
        }
        if (currentRingerMode != null) {
            audioManager.setRingerMode(currentRingerMode);
        }

        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
            } catch (Exception e) {
            }
            try {
                mMediaPlayer.release();
            } catch (Exception e) {
            }
            mMediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Mlog.d(tag," OnDestroy");
        stopPlayback();
    }
}
