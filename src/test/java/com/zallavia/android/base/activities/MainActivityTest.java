package com.zallavia.android.base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;

import com.zallavia.android.base.client.fragments.AcceptPlatformTermsFragment;
import com.zallavia.android.base.client.fragments.AddDoseDialog;
import com.zallavia.android.base.client.fragments.WeldeNorDialog;
import com.zallavia.android.base.client.fragments.PillBoxFragment;
import com.zallavia.android.base.client.fragments.SelectRingtonesDialog;
import com.zallavia.android.base.client.views.PillBoxQuarter;
import com.zallavia.android.base.client.views.PillView;
import com.zallavia.android.base.dataobjects.FeedDbItem;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.dialogs.ContestInfoDialog;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void forgetDatabase() throws Exception {
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private User addUser(boolean isDefault, String name) throws Exception {
        User user = new User();
        user.setDefaultUser(isDefault);
        user.setRelationType(isDefault ? User.RELATION_TYPE.ME : User.RELATION_TYPE.INTERNAL);
        user.setActive(true);
        user.setFirstName(name);
        user.setLastName("Doe");
        user.setEmail(name.toLowerCase() + "@example.com");
        DatabaseManager.getInstance().addUserOrUpdateById(user);
        return user;
    }

    // J9: today's page (the pager's middle) shows the current user's dose...
    @Test
    public void middlePageShowsTodaysDoseOfTheDefaultUser() throws Exception {
        User me = addUser(true, "Ann");
        Medicine medicine = new Medicine();
        medicine.setName("Aspirin");
        DatabaseManager.getInstance().addMedicine(medicine);
        ScheduleGroup group = new ScheduleGroup();
        group.setUser(me);
        group.setMedicine(medicine);
        DatabaseManager.getInstance().addScheduleGroup(group);
        Calendar hour = Calendar.getInstance();
        hour.set(Calendar.MINUTE, 0);
        hour.set(Calendar.SECOND, 0);
        hour.set(Calendar.MILLISECOND, 0);
        ScheduleItem dose = new ScheduleItem();
        dose.setGroup(group);
        dose.setStatus("pending");
        dose.setOriginalDateTime(hour.getTime());
        dose.setActualDateTime(hour.getTime());
        DatabaseManager.getInstance().addScheduleList(Arrays.asList(dose));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(35, activity.pager.getCurrentItem());
        PillBoxFragment today = activity.getCurrentFragment();
        assertEquals(1, today.getItems().size());
        assertEquals("Aspirin", today.getItems().get(0).getGroup().getMedicine().getName());
        // ...and draws it, laid out with a visible image, in the quarter of its hour.
        int h = hour.get(Calendar.HOUR_OF_DAY);
        int quarterId = h < 5 ? R.id.pill_box_container_top_left : h < 12 ? R.id.pill_box_container_top_right
                : h < 18 ? R.id.pill_box_container_bot_right : R.id.pill_box_container_bot_left;
        List<PillView> pills = ((PillBoxQuarter) today.getView().findViewById(quarterId)).getPillsViews();
        assertEquals(1, pills.size());
        assertTrue(pills.get(0).findViewById(R.id.pill_view_img).getWidth() > 0);
    }

    // J11: opening the drawer and tapping another profile makes it the current user.
    @Test
    public void drawerSwitchesTheCurrentProfile() throws Exception {
        addUser(true, "Ann");
        User kid = addUser(false, "Kid");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup profiles = (ViewGroup) activity.findViewById(R.id.internal_profiles_container);
        assertEquals(1, profiles.getChildCount());
        profiles.getChildAt(0).performClick();

        User current = ((MyApplication) RuntimeEnvironment.getApplication()).getCurrentUser();
        assertEquals(kid.getId(), current.getId());
    }

    // J11: the main screen's first floating tip shows once, which moves its tip counter on.
    @Test
    public void firstFloatingTipShowsAfterStart() throws Exception {
        addUser(true, "Ann");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);

        assertEquals(2, Config.loadTipsCounterMainActivity(activity));
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String nextScreen(MainActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    private Class<?> shownDialog(MainActivity activity) {
        List<Fragment> shown = activity.getFragmentManager().getFragments();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1).getClass();
    }

    // J12: the super FAB's main button and its four lines open their screens and the add-dose dialog.
    @Test
    public void superFabButtonsOpenTheirScreens() throws Exception {
        addUser(true, "Ann");
        Config.saveMedSavedOncePref(true, RuntimeEnvironment.getApplication());
        MainActivity activity = start();
        while (shadowOf(activity).getNextStartedActivity() != null) { }

        activity.findViewById(R.id.superfab_main_button).performClick(); // expands
        activity.findViewById(R.id.superfab_main_button).performClick();
        assertEquals(WizardActivity.class.getName(), nextScreen(activity));
        activity.findViewById(R.id.super_fab_btn_1).performClick();
        assertEquals(Intent.ACTION_CHOOSER, nextScreen(activity));
        activity.findViewById(R.id.super_fab_btn_2).performClick();
        assertEquals(AddMedFriendActivity.class.getName(), nextScreen(activity));
        activity.findViewById(R.id.super_fab_btn_4).performClick();
        assertEquals(PillBoxActivity.class.getName(), nextScreen(activity));
        activity.findViewById(R.id.super_fab_btn_3).performClick();
        activity.getFragmentManager().executePendingTransactions();
        assertEquals(AddDoseDialog.class, activity.getFragmentManager().findFragmentByTag("add_dose").getClass());
    }

    // J13: with what's new pending and platform terms unanswered, only What's New shows on resume.
    @Test
    public void whatsNewShowsAloneBeforeThePlatformTerms() throws Exception {
        User me = addUser(true, "Ann");
        me.setPlatformId(7);
        DatabaseManager.getInstance().addUserOrUpdateById(me);
        Config.saveBooleanPref("PREF_KEY_SHOW_WHATSNEW", true, RuntimeEnvironment.getApplication());
        MainActivity activity = start();

        assertEquals(WhatsNewActivity.class.getName(), nextScreen(activity));
        assertNull(shownDialog(activity));
    }

    // J13: a platform user who has not answered its terms is asked on resume (once the contest is answered).
    @Test
    public void platformTermsDialogShowsForAnUnansweredPlatform() throws Exception {
        User me = addUser(true, "Ann");
        me.setPlatformId(7);
        DatabaseManager.getInstance().addUserOrUpdateById(me);
        Config.saveViralSharePromoDialog(RuntimeEnvironment.getApplication(), false);
        MainActivity activity = start();

        assertEquals(AcceptPlatformTermsFragment.class, shownDialog(activity));
    }

    // J13: WeldeNor's medications ready comes first and alone, before What's New.
    @Test
    public void weldeNorDialogShowsBeforeWhatsNew() throws Exception {
        addUser(true, "Ann");
        Config.saveIntPref("human_api_data_available", 2, RuntimeEnvironment.getApplication());
        Config.saveBooleanPref("PREF_KEY_SHOW_WHATSNEW", true, RuntimeEnvironment.getApplication());
        MainActivity activity = start();

        assertEquals(WeldeNorDialog.class, shownDialog(activity));
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            assertTrue(i.getComponent() == null || !WhatsNewActivity.class.getName().equals(i.getComponent().getClassName()));
        }
    }

    // A user tagged "ringtones", a day after install, gets the ringtones dialog and its card in the feed.
    @Test
    public void ringtonesPromotionAlsoPutsItsCardInTheFeed() throws Exception {
        addUser(true, "Ann");
        Context app = RuntimeEnvironment.getApplication();
        Config.saveStringPref("PREF_KEY_USER_TAGS_FROM_SERVER", "ringtones", app);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2);
        MainActivity activity = start();

        assertEquals(SelectRingtonesDialog.class, shownDialog(activity));
        assertEquals(Arrays.asList("local_ringtones_promotion"), storedCards());
    }

    // The contest dialog's card stays in the feed until the dialog is closed.
    @Test
    public void contestPromotionPutsItsCardInTheFeedUntilClosed() throws Exception {
        addUser(true, "Ann");
        MainActivity activity = start();

        assertEquals(ContestInfoDialog.class, shownDialog(activity));
        assertEquals(Arrays.asList("546318"), storedCards());
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag(ContestInfoDialog.class.getSimpleName()))
                .getDialog().findViewById(R.id.ImageButtonCancel).performClick();
        assertTrue(storedCards().isEmpty());
    }

    private static List<String> storedCards() {
        List<String> ids = new ArrayList<String>();
        for (FeedDbItem item : DatabaseManager.getInstance().getAllFeedDbItems()) {
            ids.add(item.getUniqueId());
        }
        return ids;
    }
}
