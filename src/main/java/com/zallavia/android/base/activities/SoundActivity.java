/*
 * Lets the user pick the notification sound for reminders from a list, preview each choice, and
 * save it to the notification-sound preference. initSoundsList builds the rows and marks the
 * current selection. List clicks go through onItemClicked, which moves the selection, plays a
 * preview on the shared MediaPlayer and marks the screen dirty. The Save menu item passes
 * lastChoosedSound to saveSound. Users tagged "ringtones" get theme rows under section headers and
 * the promotion dialog after saving a theme. The selected name, the dirty flag and whether the
 * dialog is open survive recreation through the saved-instance Bundle.
 */
package com.zallavia.android.base.activities;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.apptimize.Apptimize;
import com.zallavia.android.base.client.adapters.SoundAdapter;
import com.zallavia.android.base.client.fragments.ConfirmationExitDialogFragment;
import com.zallavia.android.base.client.fragments.RingtonesPromotionDialog;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.managerobjects.SoundThemesManager;
import com.zallavia.android.pain.R;

import java.util.ArrayList;

public class SoundActivity extends DefaultFragmentActivityActionBar implements ConfirmationExitDialogFragment.DialogListener,RingtonesPromotionDialog.DialogListener {
    /**
     * Intent extra key; onCreate reads this boolean into isFromPopup, defaulting to false.
     */
    public static final String TAG_SOUND_THEME = "sound_theme";
    private static final String TAG = SoundActivity.class.getSimpleName();
    private static final String STATE_SHARE_SHOWN = "shareShown";
    private static final String STATE_LAST_CHOOSED = "lastChoosed";
    private static final String STATE_IS_DIRTY = "isDirty";
    /**
     * Set when the user picks a row and cleared by saveSound; while true, back opens the exit
     * confirmation instead of leaving.
     */
    private boolean isDirty = false;
    /**
     * True while the promotion dialog is showing, so onCreate can reopen it after recreation; each
     * dialog callback clears it.
     */
    private boolean isShareShown = false;
    private Sound lastChoosedSound;
    /**
     * The name is kept alongside the object because only the name is saved in the Bundle;
     * initSoundsList uses it to find the row again after recreation.
     */
    private String lastChoosedSoundName;
    private MediaPlayer mMediaPlayer;

    private SoundThemesManager soundThemeManager;
    private boolean isFromPopup;
    private boolean isSoundTheme;
    /**
     * The same list the adapter shows, so a view tag holding a position indexes the matching row
     * here.
     */
    ArrayList<Sound> soundsList;

    // Plays the sound whose list position is stored in the clicked view's tag
    private View.OnClickListener musicGridListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Sound sound = soundsList.get((Integer) v.getTag());
            playSound(sound);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifsound);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(R.color.sgColorPrimary);
        toolbar.setNavigationIcon(R.drawable.ic_action_back_white);
        setSupportActionBar(toolbar);

        if (savedInstanceState != null){
            isShareShown = savedInstanceState.getBoolean(STATE_SHARE_SHOWN, false);
            lastChoosedSoundName = savedInstanceState.getString(STATE_LAST_CHOOSED);
            isDirty = savedInstanceState.getBoolean(STATE_IS_DIRTY, false);
        }
        Mlog.d(TAG, "lastChoosedSoundName = " + lastChoosedSoundName);
        isFromPopup = getIntent().getBooleanExtra(TAG_SOUND_THEME, false);
        // Chooses between the themed layout (headers plus theme rows) and the plain layout (a
        // single pillbox row), and whether saving tracks an event or finishes directly.
        isSoundTheme = Config.isUserTaggedWith("ringtones", this);
        setTitle(getString(R.string.title_notification_sound));

        soundThemeManager = new SoundThemesManager();
        // initSoundsList also stores this list in the field, so both names refer to one list.
        ArrayList<Sound> soundsList = initSoundsList();
        final SoundAdapter adapter = new SoundAdapter(this);
        adapter.addAll(soundsList);
        ListView listview = (ListView) findViewById(R.id.listViewSoundThemes);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id){
               Sound value = (Sound)parent.getItemAtPosition(position);
               onItemClicked(value, adapter);
            }
        });
        listview.setAdapter(adapter);
        mMediaPlayer = new MediaPlayer();

        // After a preview ends, isPlaying() is false, so the stop/reset guards elsewhere would
        // skip it; resetting here returns the player to idle so the next setDataSource succeeds.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mediaPlayer) {
                Mlog.i("Completion Listener","Song Complete");
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        });

        mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                Mlog.i("seek Listener","Song Complete");
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        });

        // Restored state said the promotion dialog was up, so it is shown again unless the
        // framework has already restored it.
        if (isShareShown && getFragmentManager().findFragmentByTag(RingtonesPromotionDialog.class.getSimpleName()) == null){
            OpenShareDialog();
        }
    }

    /**
     * Clears the flag on the previous row before flagging the new one, so only one row is marked.
     * It then redraws the list, previews the sound and marks unsaved changes.
     */
    final void onItemClicked(final Sound value, SoundAdapter adapter){
            if (lastChoosedSound != null){
                lastChoosedSound.isSelected = false;
            }
            value.isSelected = true;
            lastChoosedSound = value;
            lastChoosedSoundName = value.name;
            adapter.notifyDataSetChanged();
            playSound(value);
            isDirty = true;
    }

    /**
     * Playback is stopped first so the preview does not continue after saving.
     */
    private void saveSound(Sound sound){
        isDirty = false;
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
        }
        // Theme rows are stored by name and all other rows by URI; initSoundsList matches the
        // stored value the same way.
        if (sound.isTheme == true){
            Config.saveNotificationSoundPref(sound.name, this);
            OpenShareDialog();
        } else {
            Config.saveNotificationSoundPref(sound.URI, this);
        }
        // For tagged users, sendApptimizeEvents decides whether to finish now. For a known theme
        // name the screen stays open until a promotion dialog callback finishes it.
        if (isSoundTheme){
            sendApptimizeEvents(sound);
        } else {
            finish();
        }
    }

    /**
     * Each known theme name maps to its own tracked event. Any other name, such as a device
     * ringtone or None, gets the generic event and closes the screen at once, because no promotion
     * dialog was opened for it.
     */
    private void sendApptimizeEvents(Sound sound) {
        if (sound.name.equals("Shaking Pillbox")){
            Apptimize.track("med tones shaking pillbox saved");
        } else if (sound.name.equals("Obama")){
            Apptimize.track("med tones obama saved");
        } else if (sound.name.equals("Austin Powers")){
            Apptimize.track("med tones austin powers saved");
        } else if (sound.name.equals("Dr. Evil")){
            Apptimize.track("med tones dr evil saved");
        } else if (sound.name.equals("Star Wars")){
            Apptimize.track("med tones star wars saved");
        } else if (sound.name.equals("Nagging Mom")){
            Apptimize.track("med tones nagging mom saved");
        } else if (sound.name.equals("Elsa")){
            Apptimize.track("med tones elsa saved");
        } else if (sound.name.equals("Boston")){
            Apptimize.track("med tones boston saved");
        } else if (sound.name.equals("Baseball")){
            Apptimize.track("med tones baseball saved");
        } else {
            Apptimize.track("med tones other sound saved");
            finish();
        }
    }

    /**
     * Setting isShareShown here lets onSaveInstanceState record that the dialog is open.
     */
    private void OpenShareDialog(){
        RingtonesPromotionDialog dialog = new RingtonesPromotionDialog();
        dialog.show(getFragmentManager(), dialog.getClass().getSimpleName());
        isShareShown = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sound_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is routed through onBackPressed so the unsaved-change check also covers the toolbar
        // arrow. Every item returns true, including unknown ones.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.save:
                if (lastChoosedSound != null){
                    saveSound(lastChoosedSound);
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // The preview is stopped before either leaving or showing the confirmation dialog.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
        }
        if (isDirty) {
            ConfirmationExitDialogFragment dialog = ConfirmationExitDialogFragment.newInstance();
            dialog.show(getFragmentManager(), dialog.getClass().getSimpleName());
        } else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the row name is saved; Sound objects are rebuilt by initSoundsList on recreation.
        outState.putBoolean(STATE_SHARE_SHOWN, isShareShown);
        outState.putString(STATE_LAST_CHOOSED, lastChoosedSoundName);
        outState.putBoolean(STATE_IS_DIRTY, isDirty);
        super.onSaveInstanceState(outState);
    }

    /**
     * Themed order is: med-tones header, theme rows, default-tones header, device sounds, None.
     * Plain order is: pillbox, device sounds, None.
     */
    private ArrayList<Sound> initSoundsList(){
        soundsList = new ArrayList<Sound>();
        String savedSound = Config.loadNotificationSoundPref(this);

        if (isSoundTheme){
            createHeader(getString(R.string.sound_activity_header_med_tones));
            ArrayList<Sound> soundThemes = getSoundThemes();
            soundsList.addAll(soundThemes);
            createHeader(getString(R.string.sound_activity_header_deafult_tones));
        }else{
            Sound pillboxSound = getPillboxSound();
            soundsList.add(pillboxSound);

        }
        ArrayList<Sound> sounds = getSounds();
        soundsList.addAll(sounds);

        Sound noneSound = getNoneSound();
        soundsList.add(noneSound);

        // With no restored name, the stored preference is matched against a theme row's name or
        // any row's URI. Example: a stored value of "None" matches the None row's URI. After
        // recreation, the restored name is matched instead. Every matching row is flagged, and
        // lastChoosedSound ends on the last match.
        for(Sound sound: soundsList){
            if (TextUtils.isEmpty(lastChoosedSoundName)){
                if (sound.isTheme == true && sound.name.equals(savedSound)){
                    sound.isSelected = true;
                    lastChoosedSound = sound;
                }else if (sound.URI.equals(savedSound)){
                    sound.isSelected = true;
                    lastChoosedSound = sound;
                }

            } else {
                if (sound.name.equals(lastChoosedSoundName)){
                    sound.isSelected = true;
                    lastChoosedSound = sound;
                }

            }
        }
        return soundsList;
    }

    /**
     * Header rows are Sound entries with isHeader set and empty URI and resourceName, so the same
     * list can hold them.
     */
    private void createHeader(String header){
        Sound sound = new Sound();
        sound.isHeader = true;
        sound.name = header;
        sound.URI = "";
        sound.resourceName = "";
        soundsList.add(sound);
    }

    private ArrayList<Sound> getSounds(){
        ContentResolver resolver = getContentResolver();
        String[] columns = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE
        };
        // Queries built-in (internal) audio flagged as notification, ringtone or alarm, sorted by
        // display name.
        Cursor resultCursor = resolver.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, columns, MediaStore.Audio.Media.IS_NOTIFICATION + "<>0 OR " +MediaStore.Audio.Media.IS_RINGTONE + "<>0 OR " + MediaStore.Audio.Media.IS_ALARM + "<>0", null,MediaStore.Audio.Media.DISPLAY_NAME);
        ArrayList<Sound> sounds = new ArrayList<Sound>();
        // The first moveToNext lands on row one; an empty result is already after the last row, so
        // the loop never runs and the list is empty.
        resultCursor.moveToNext();
        while (! resultCursor.isAfterLast()){
            Sound s = new Sound();
            s.name = resultCursor.getString(resultCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
            // The DATA column, a file path, is kept as the URI; playSound passes it through
            // getPath for these rows, which have no resourceName.
            s.URI = resultCursor.getString(resultCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            s.isTheme = false;
            s.isSelected = false;
            sounds.add(s);
            resultCursor.moveToNext();
        }
        resultCursor.close();
        return  sounds;
    }

    private Sound getNoneSound() {
        Sound noneSound = new Sound();
        noneSound.name = "None";
        noneSound.URI = "None";
        noneSound.resourceName = "";
        return noneSound;
    }

    private Sound getPillboxSound() {
        Sound pillboxSound = new Sound();
        pillboxSound.name = "Shaking Pillbox";
        pillboxSound.resourceName = "pillbox";
        // Config.getCustomSoundUri builds the URI from the "pillbox" resource name, and the
        // non-empty resourceName makes playSound use the Context-based data source.
        pillboxSound.URI = Config.getCustomSoundUri(this, pillboxSound.resourceName);
        return pillboxSound;
    }
    private ArrayList<Sound> getSoundThemes(){
        ArrayList<Sound> list = new ArrayList<Sound>();
        // Themes are loaded on each call before being wrapped as rows flagged isTheme.
        soundThemeManager.loadThemes(this);
        for (SoundThemesManager.SoundTheme theme : soundThemeManager.getSoundThemes()) {

            Sound s = new Sound(theme,true);
            s.isSelected = false;
            list.add(s);
        }
    return list;
    }
    @Override
    protected void onDestroy() {
        if (mMediaPlayer != null){
            mMediaPlayer.release();
        }
        super.onDestroy();
    }

    /**
     * Rows with an empty resourceName are played from a file path, and the others from their URI
     * with this Context. Any exception, such as an unplayable path, is logged with the URI and
     * nothing plays.
     */
    final void playSound(Sound sound){
        String uriString = sound.URI;
        Uri myUri = Uri.parse(uriString);

        try{
            // Resetting returns a playing player to idle, which setDataSource requires.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
            }
            if (TextUtils.isEmpty(sound.resourceName)){
                mMediaPlayer.setDataSource(myUri.getPath());
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            } else {

                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                mMediaPlayer.setDataSource(this, myUri);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
        }
        catch(Exception e){
            uriString = uriString + " can't play sound";
            Mlog.e("soundActivity", uriString, e);
            mMediaPlayer.reset();
        }
    }

    /**
     * A list row that adds a header flag, a theme flag and a selection flag to the name,
     * resourceName and URI inherited from SoundThemesManager.Sound.
     */
    public static class Sound extends SoundThemesManager.Sound {
        public Sound(){
            super();
            isHeader = false;
            isTheme = false;
            isSelected = false;

        }

        public boolean isHeader;
        public boolean isTheme;
        public boolean isSelected;

        /**
         * A theme row keeps the theme's name for display and saving, and takes resourceName and
         * URI from the sound returned by theme.getSoundRandom() for previews.
         */
        public Sound(SoundThemesManager.SoundTheme theme, boolean isTheme) {
            super();
            name = theme.getName();
            SoundThemesManager.Sound defaultSound = theme.getSoundRandom();
            resourceName = defaultSound.resourceName;
            URI = defaultSound.URI;
            this.isTheme = isTheme;
            isHeader=false;
            isSelected = false;
        }
    }

    @Override
    public void onConfirmExitClicked() {
        // Confirms leaving without saving, discarding the pending choice.
        finish();
    }

    @Override
    public void onRingtonePositiveActionClicked() {
        // All three promotion dialog outcomes clear the flag, so the dialog is not reshown, and
        // then close the screen.
        isShareShown = false;
        finish();
    }

    @Override
    public void onRingtoneNegativeActionClicked() {
        isShareShown = false;
        finish();
    }

    @Override
    public void onRingtoneCancelActionClicked() {
        isShareShown = false;
        finish();
    }
}
