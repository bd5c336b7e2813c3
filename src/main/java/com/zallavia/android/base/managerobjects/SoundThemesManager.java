/*
 * Builds named alarm sound themes from fixed Android resources; each theme pairs a display name
 * with a description string, an image and a list of raw audio resources. getTheme maps one of the
 * name constants to a new SoundTheme, and loadThemes appends all nine to the instance list
 * returned by getSoundThemes. Each SoundTheme turns its raw resource ids into Sound entries
 * holding the resource entry name and a URI from Config. It hands them out by index or at random,
 * and uses the first as the theme's representative.
 */
package com.zallavia.android.base.managerobjects;

import android.content.Context;

import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.Random;

public class SoundThemesManager {
    public static final String TAG = SoundThemesManager.class.getSimpleName();


    /**
     * Theme names serve both as the lookup keys for getTheme and as the name stored on every
     * Sound, so changing one changes the key callers must pass.
     */
    public static final String THEME_SHAKING_PILLBOX = "Shaking Pillbox";
    public static final String THEME_OBAMA = "Obama";
    public static final String THEME_AUSTIN_POWERS = "Austin Powers";
    public static final String THEME_DR_EVIL = "Dr. Evil";
    public static final String THEME_STAR_WARS = "Star Wars";
    public static final String THEME_NAGGIN_MOM = "Nagging Mom";
    public static final String THEME_ELSA = "Elsa";
    public static final String THEME_BOSTON = "Boston";
    public static final String THEME_BASEBALL = "Baseball";

    /**
     * Each theme has a description string id, an image id and its raw audio ids. The array order
     * sets the indexes used by SoundTheme.getSound, and the first entry is the representative
     * sound.
     */
    static private final int themeShakingPillboxDescp = R.string.sound_theme_shaking_pillbox_descp;
    static private final int themeShakeingPillboxImage = R.drawable.ringtone_shaking_pillbox;
    static private final int[] themeShakingPillboxRes = {
            R.raw.pillbox};

    static private final int themeObamaDescp = R.string.sound_theme_obama_descp;
    static private final int themeObamaImage = R.drawable.ringtone_obama;
    static private final int[] themeObamaRes = {
            R.raw.obama_01,
            R.raw.obama_02,
            R.raw.obama_03};

    static private final int themeAustinDescp = R.string.sound_theme_austin_powers_descp;
    static private final int themeAustinImage = R.drawable.ringtone_austin;
    static private final int[] themeAustinRes = {
            R.raw.austin_01,
            R.raw.austin_02,
            R.raw.austin_03};

    static private final int themeDrEvilDescp = R.string.sound_theme_dr_evil_descp;
    static private final int themeDrEvilImage = R.drawable.ringtone_evil;
    static private final int[] themeDrEvilRes = {
            R.raw.dr_evil_01,
            R.raw.dr_evil_02,
            R.raw.dr_evil_03};


    static private final int themeNagginMomDescp = R.string.sound_theme_nagging_mom_descp;
    static private final int themeNagginMomImage = R.drawable.ringtone_nagging_mom;
    static private final int[] themeNagginMomRes = {
            R.raw.call_or_email_2,
            R.raw.nudge_mother_2,
            R.raw.do_it_for_your_mother_take_your_meds_2};

    static private final int themeStarWarsDescp = R.string.sound_theme_star_wars_descp;
    static private final int themeStarWarsImage = R.drawable.ringtone_starwars;
    static private final int[] themeStarWarsRes = {
            R.raw.darth_1,
            R.raw.lluc_sw_master,
            R.raw.yoda_2};


    static private final int themeElsaDescp = R.string.sound_theme_elsa_descp;
    static private final int themeElsaImage = R.drawable.ringtone_elsa;
    static private final int[] themeElsaRes = {
            R.raw.frozen_elza_short_1,
            R.raw.frozen_take_your_pills_2,
            R.raw.frozen_freeze_3};


    static private final int themeBostonDescp = R.string.sound_theme_boston_descp;
    static private final int themeBostonImage = R.drawable.ringtone_boston;
    static private final int[] themeBostonRes = {
            R.raw.boston_master_1,
            R.raw.boston_master_2,
            R.raw.boston_master_3};


    static private final int themeBaseballDescp = R.string.sound_theme_baseball_descp;
    static private final int themeBaseballImage = R.drawable.ringtone_baseball;
    static private final int[] themeBaseballRes = {
            R.raw.ballgame_master_1,
            R.raw.ballgame_master_2,
            R.raw.ballgame_master_3, };

    /**
     * Starts empty and is filled only by loadThemes.
     */
    private ArrayList<SoundTheme> soundThemes = new ArrayList<SoundTheme>();

    /**
     * Matches name by exact, case-sensitive equals. A name that matches no constant returns null,
     * and a null name throws NullPointerException. Each call builds a new SoundTheme, reading
     * resources through context.
     */
    public SoundTheme getTheme(Context context, String name) {
        SoundTheme theme = null;

        if (name.equals(THEME_SHAKING_PILLBOX)) {
            theme  = new SoundTheme(
                    context,
                    THEME_SHAKING_PILLBOX,
                    themeShakingPillboxDescp,
                    themeShakeingPillboxImage,
                    themeShakingPillboxRes);
        } else if (name.equals(THEME_OBAMA)) {
            theme  = new SoundTheme(
                    context,
                    THEME_OBAMA,
                    themeObamaDescp,
                    themeObamaImage,
                    themeObamaRes);
        } else if (name.equals(THEME_AUSTIN_POWERS)) {
            theme  = new SoundTheme(
                    context,
                    THEME_AUSTIN_POWERS,
                    themeAustinDescp,
                    themeAustinImage,
                    themeAustinRes);
        } else if (name.equals(THEME_DR_EVIL)) {
            theme  = new SoundTheme(
                    context,
                    THEME_DR_EVIL,
                    themeDrEvilDescp,
                    themeDrEvilImage,
                    themeDrEvilRes);
        } else if (name.equals(THEME_STAR_WARS)) {
            theme  = new SoundTheme(
                    context,
                    THEME_STAR_WARS,
                    themeStarWarsDescp,
                    themeStarWarsImage,
                    themeStarWarsRes);
        } else if (name.equals(THEME_NAGGIN_MOM)) {
            theme  = new SoundTheme(
                    context,
                    THEME_NAGGIN_MOM,
                    themeNagginMomDescp,
                    themeNagginMomImage,
                    themeNagginMomRes);
        }
        else if (name.equals(THEME_ELSA)) {
            theme  = new SoundTheme(
                    context,
                    THEME_ELSA,
                    themeElsaDescp,
                    themeElsaImage,
                    themeElsaRes);
        }
        else if (name.equals(THEME_BOSTON)) {
            theme  = new SoundTheme(
                    context,
                    THEME_BOSTON,
                    themeBostonDescp,
                    themeBostonImage,
                    themeBostonRes);
        }
        else if (name.equals(THEME_BASEBALL)) {
            theme  = new SoundTheme(
                    context,
                    THEME_BASEBALL,
                    themeBaseballDescp,
                    themeBaseballImage,
                    themeBaseballRes);
        }


        return theme;
    }


    /**
     * Appends in a fixed order, so each theme's list index is stable. The list is never cleared,
     * so a second call adds all nine again.
     */
    public void loadThemes(Context context) {

        this.soundThemes.add(getTheme(context, THEME_SHAKING_PILLBOX));

        this.soundThemes.add(getTheme(context, THEME_OBAMA));

        this.soundThemes.add(getTheme(context, THEME_AUSTIN_POWERS));

        this.soundThemes.add(getTheme(context, THEME_DR_EVIL));

        this.soundThemes.add(getTheme(context, THEME_STAR_WARS));

        this.soundThemes.add(getTheme(context, THEME_NAGGIN_MOM));

        this.soundThemes.add(getTheme(context, THEME_ELSA));

        this.soundThemes.add(getTheme(context, THEME_BOSTON));

        this.soundThemes.add(getTheme(context, THEME_BASEBALL));
    }

    public ArrayList<SoundTheme> getSoundThemes() {
        return this.soundThemes;
    }

    /**
     * name holds the theme name, not a per-sound title. resourceName is the raw resource's entry
     * name, and URI is derived from it.
     */
    public static class Sound {

        public String name;
        public String URI;
        public String resourceName;

    }

    public static class SoundTheme {

        private String name;
        private int descriptionResource;
        private int imageResource;
        private ArrayList<Sound> sounds;

        /**
         * Converts each resource id to its entry name with getResourceEntryName, then asks
         * Config.getCustomSoundUri for the URI of that name. Every id must exist in context's
         * resources or the lookup throws. The sounds keep the order of the resources array.
         */
        public SoundTheme(Context context, String name, int descriptionResource, int imageResource, int[] resources) {
            this.name = name;
            this.descriptionResource = descriptionResource;
            this.imageResource = imageResource;

            sounds = new ArrayList<Sound>();
            for (int i = 0; i < resources.length; i++) {
                Sound sound = new Sound();
                sound.name = name;
                sound.resourceName = context.getResources().getResourceEntryName(resources[i]);
                sound.URI = Config.getCustomSoundUri(context, sound.resourceName);
                sounds.add(sound);
            }
        }

        public String getName() {
            return name;
        }

        public int getDescription() {
            return descriptionResource;
        }

        public int getImageResource() {
            return imageResource;
        }

        /**
         * Uses the first sound, so the theme needs at least one resource; every theme defined
         * above has at least one.
         */
        public String getRepresenterUri() {
            return sounds.get(0).URI;
        }

        public String getRepresenterResourceName() {
            return sounds.get(0).resourceName;
        }

        /**
         * Wraps the index around the sound count: with three sounds, index 4 gives 4 % 3 = 1, the
         * second sound. A negative index gives a negative remainder and get throws, so callers
         * must pass zero or more.
         */
        public Sound getSound(int index) {
            index = index % sounds.size();
            return sounds.get(index);
        }

        /**
         * Picks uniformly among the sounds; nextInt throws if the list is empty.
         */
        public Sound getSoundRandom() {
            Random rand = new Random();
            int index = rand.nextInt(sounds.size());
            return sounds.get(index);
        }

    }
}
