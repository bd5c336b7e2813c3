/*
 * Exercises settings and secondary screens against one stored default user. It changes the snooze
 * length and the unit preference and reads them back from NewAlarmActivity and the weight vitals
 * handler. It walks the ringtones dialog into SoundActivity, saves a theme, and follows the
 * promotion dialog to a chooser. It also checks that the refill page loads the given URL, and that
 * deep links resolve to the demo FAQ and blog screens. Finally it shows the FAB and floating-tip
 * demos. The tests share nothing but the user added in setUp, and each opens its own screens.
 */
package com.zallavia.android.base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavia.android.base.client.enums.VitalsType;
import com.zallavia.android.base.client.fragments.SelectRingtonesDialog;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.demo.DemoDeepLinkingBlogTipActivity;
import com.zallavia.android.base.demo.DemoDeepLinkingFaqActivity;
import com.zallavia.android.base.demo.DemoFloatingTip;
import com.zallavia.android.base.demo.DemoSuperFab;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.pain.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Settings, reminder sound, pharmacy page and the demo screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSoundsDemoTest {

    /**
     * The Robolectric application context is used to build intents, read preferences and resolve
     * links in every test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // A default, active user with relation ME is stored before each test because the screens
        // below read the default user from the database.
        User me = new User();
        me.setDefaultUser(true);
        me.setRelationType(User.RELATION_TYPE.ME);
        me.setActive(true);
        me.setFirstName("Ann");
        DatabaseManager.getInstance().addUserOrUpdateById(me);
    }

    /** The snooze length and the units chosen in settings are the ones the alarm screen and the vitals use. */
    @Test
    public void settingsChangeWhatTheyGovern() {
        PreferencesScreenActivity prefs = Robolectric.setupActivity(PreferencesScreenActivity.class);
        ListPreference snooze = (ListPreference) prefs.findPreference("snooze_min");
        // Calling the change listener directly only asks whether 15 is accepted; setValue on the
        // next line is what stores it.
        assertTrue(snooze.getOnPreferenceChangeListener().onPreferenceChange(snooze, "15"));
        snooze.setValue("15");
        assertEquals(prefs.getString(R.string.settings_num_minutes, "15"), snooze.getSummary());
        Intent alarm = new Intent(app, NewAlarmActivity.class).putExtra("launch_alarm_id", System.currentTimeMillis());
        // NewAlarmActivity is built with a launch_alarm_id extra and reads the snooze length
        // stored above, so it reports 15.
        assertEquals(15, Robolectric.buildActivity(NewAlarmActivity.class, alarm).setup().get().getSnoozeTimeMin());

        CheckBoxPreference units = (CheckBoxPreference) prefs.findPreference("imperial_units");
        // The preference starts checked under Robolectric's default en-US locale; unchecking it
        // switches the weight unit to kilograms.
        assertTrue(units.isChecked()); // en-US
        units.setChecked(false);
        assertEquals("kg", Config.findVitalTypeHandler(app, VitalsType.WEIGHT).getUnitName(app));
    }

    /** The ringtones dialog opens the sounds, a picked theme is saved and its promotion follows. */
    @Test
    public void pickedSoundIsSaved() {
        // The server tags preference is set to contain ringtones before the dialog is shown.
        Config.saveStringPref("PREF_KEY_USER_TAGS_FROM_SERVER", "ringtones", app);
        Activity host = Robolectric.setupActivity(Activity.class);
        new SelectRingtonesDialog().show(host.getFragmentManager(), "ringtones");
        // Idling lets the fragment transaction commit so the dialog and its checkout button exist.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.checkout_btn).performClick();
        // The checkout click started an activity from the host. That intent is replayed into
        // SoundActivity.
        SoundActivity sounds = Robolectric.buildActivity(SoundActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();

        ListView list = (ListView) sounds.findViewById(R.id.listViewSoundThemes);
        int obama = 0;
        while (!"Obama".equals(((SoundActivity.Sound) list.getItemAtPosition(obama)).name)) obama++;
        list.performItemClick(null, obama, 0);
        // Clicking save persists the picked theme, which loadNotificationSoundPref returns.
        shadowOf(sounds).clickMenuItem(R.id.save);
        assertEquals("Obama", Config.loadNotificationSoundPref(app));

        shadowOf(Looper.getMainLooper()).idle();
        // Saving also shows a promotion dialog. Its checkout button starts a chooser intent, and
        // after it SoundActivity is finishing.
        ShadowDialog.getLatestDialog().findViewById(R.id.checkout_btn).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(sounds).getNextStartedActivity().getAction());
        assertTrue(sounds.isFinishing());
    }

    /** The pharmacy page loads the URL it is given. */
    @Test
    public void pharmacyPageShowsItsUrl() {
        Intent intent = new Intent(app, RefillWebsiteActivity.class).putExtra("url", "https://pharmacy.example/refill")
                .putExtra("pharmaName", "Corner Pharmacy");
        RefillWebsiteActivity page = Robolectric.buildActivity(RefillWebsiteActivity.class, intent).setup().get();
        // The shadow WebView records the last URL passed to it, which must equal the url extra.
        assertEquals("https://pharmacy.example/refill", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** The deep links open their demo screens, and the FAB and floating-tip demos show. */
    @Test
    public void demoScreensOpenAndShow() {
        assertEquals("How do I export my medication history in an excel?",
                openLink("http://dosely.example/faqs/how-do-i-export-my-medication-history-in-an-excel", DemoDeepLinkingFaqActivity.class));
        assertEquals("Why We Are Here: The Dosely Story", openLink("http://dosely.example/blog/our-story", DemoDeepLinkingBlogTipActivity.class));

        DemoSuperFab fab = Robolectric.setupActivity(DemoSuperFab.class);
        assertEquals("Add Medicine", ((TextView) fab.findViewById(R.id.super_fab_main_btn_label)).getText().toString());

        DemoFloatingTip tips = Robolectric.setupActivity(DemoFloatingTip.class);
        // Advancing the main looper by one second lets the delayed floating tips appear before
        // their text and child count are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("FloatingTips.POS.ABOVE", ((TextView) tips.findViewById(R.id.text)).getText().toString());
        assertEquals(3, ((RelativeLayout) tips.findViewById(R.id.parent)).getChildCount());
    }

    /**
     * Resolves a browsable VIEW intent through the package manager, as a browser link would be,
     * and asserts the chosen activity. It then starts that activity with the resolved class and
     * returns the title from faq_item_title, which both demo screens use.
     */
    private String openLink(String url, Class<? extends Activity> expected) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(expected.getName(), target.activityInfo.name);
        Activity screen = Robolectric.buildActivity(expected, link.setClassName(app, target.activityInfo.name)).setup().get();
        return ((TextView) screen.findViewById(R.id.faq_item_title)).getText().toString();
    }
}
