/*
 * Tests MainActivity under Robolectric against a real DatabaseManager. Helpers store users, start
 * the activity and drain its looper, name the next started screen by class or action, and find the
 * topmost fragment. Tests cover today's pill-box page, switching profiles from the drawer, the tip
 * counter and the super FAB buttons. They also cover the dose dialog and its note, and which
 * single startup prompt wins for given prefs and user data. Tests that depend on the hour choose
 * the pill-box quarter with the boundaries 5, 12 and 18.
 */
package com.zallavia.android.base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

/**
 * Each test stores its own users and doses; the only state carried between tests is the database
 * singleton, which forgetDatabase clears.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void forgetDatabase() throws Exception {
        // Clears the static instance field by reflection, so the next test's application does not
        // reuse this test's manager.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * A default user is stored as ME, any other user as INTERNAL. The email is built from the
     * lower-cased first name, and the stored object is returned so tests can compare ids or store
     * it again.
     */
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

    // Today's page (the pager's middle) shows the current user's dose...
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
        // Truncating to the start of the current hour keeps the dose on today's page and in the
        // current hour's quarter.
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

        // The pager must open on item 35, and getCurrentFragment must be that page's fragment,
        // holding exactly the one dose.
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
        // A width above zero shows that layout has actually run on the pill's image.
        assertTrue(pills.get(0).findViewById(R.id.pill_view_img).getWidth() > 0);
    }

    // Opening the drawer and tapping another profile makes it the current user.
    @Test
    public void drawerSwitchesTheCurrentProfile() throws Exception {
        addUser(true, "Ann");
        // The default user is not expected among these profiles, so the container must hold only
        // Kid's row.
        User kid = addUser(false, "Kid");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so one idle is enough before the
        // profile rows are read.
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup profiles = (ViewGroup) activity.findViewById(R.id.internal_profiles_container);
        assertEquals(1, profiles.getChildCount());
        profiles.getChildAt(0).performClick();

        User current = ((MyApplication) RuntimeEnvironment.getApplication()).getCurrentUser();
        assertEquals(kid.getId(), current.getId());
    }

    // The main screen's first floating tip shows once, which moves its tip counter on.
    @Test
    public void firstFloatingTipShowsAfterStart() throws Exception {
        addUser(true, "Ann");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advancing two seconds lets the delayed first tip show. Showing it must leave the stored
        // counter at 2.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);

        assertEquals(2, Config.loadTipsCounterMainActivity(activity));
    }

    /**
     * Runs setup and then drains the main looper, so startup work the activity posts has finished
     * before the test acts.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String nextScreen(MainActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Explicit intents are named by their component's class. An implicit intent, such as the
        // chooser, has no component and is named by its action.
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    private Class<?> shownDialog(MainActivity activity) {
        List<Fragment> shown = activity.getFragmentManager().getFragments();
        // The last fragment in the manager is taken as the dialog on top; null means no fragment
        // is shown.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1).getClass();
    }

    // The super FAB's main button and its four lines open their screens and the add-dose dialog.
    @Test
    public void superFabButtonsOpenTheirScreens() throws Exception {
        addUser(true, "Ann");
        // Stored before start, so the activity reads the pref as true when it starts.
        Config.saveMedSavedOncePref(true, RuntimeEnvironment.getApplication());
        MainActivity activity = start();
        // Each call removes one recorded intent, so this empty loop discards whatever startup
        // launched, and nextScreen then sees only the FAB clicks.
        while (shadowOf(activity).getNextStartedActivity() != null) { }

        activity.findViewById(R.id.superfab_main_button).performClick(); // expands
        // The first click expands the menu; the second, on the expanded button, must start the
        // wizard.
        activity.findViewById(R.id.superfab_main_button).performClick();
        assertEquals(WizardActivity.class.getName(), nextScreen(activity));
        activity.findViewById(R.id.super_fab_btn_1).performClick();
        assertEquals(Intent.ACTION_CHOOSER, nextScreen(activity));
        activity.findViewById(R.id.super_fab_btn_2).performClick();
        assertEquals(AddMedFriendActivity.class.getName(), nextScreen(activity));
        activity.findViewById(R.id.super_fab_btn_4).performClick();
        assertEquals(PillBoxActivity.class.getName(), nextScreen(activity));
        activity.findViewById(R.id.super_fab_btn_3).performClick();
        // A dialog fragment is added through a transaction. Executing pending transactions lets
        // findFragmentByTag find add_dose right away.
        activity.getFragmentManager().executePendingTransactions();
        assertEquals(AddDoseDialog.class, activity.getFragmentManager().findFragmentByTag("add_dose").getClass());
    }

    // For a user with a med friend, the super FAB's add opens the wizard, whose sync card lists the friend.
    @Test
    public void superFabAddOpensTheWizardForAUserWithAMedFriend() throws Exception {
        addUser(true, "Ann");
        User friend = addUser(false, "Bob");
        // The relation changes after the first save, so storing again by id turns Bob into a med
        // friend.
        friend.setRelationType(User.RELATION_TYPE.MED_FRIEND);
        DatabaseManager.getInstance().addUserOrUpdateById(friend);
        Config.saveMedSavedOncePref(true, RuntimeEnvironment.getApplication());
        MainActivity activity = start();
        // Startup intents are discarded so the next recorded intent is the wizard launch.
        while (shadowOf(activity).getNextStartedActivity() != null) { }

        activity.findViewById(R.id.superfab_main_button).performClick(); // expands
        activity.findViewById(R.id.superfab_main_button).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        // The recorded intent is used to build the wizard itself, so the wizard gets the same
        // extras the main screen sent.
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, add).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView friends = (ListView) wizard.findViewById(R.id.cardview_medfriend_userlist);
        // getView with a null convert view builds row 0 directly. Its text must join the friend's
        // first and last names.
        View row = friends.getAdapter().getView(0, null, friends);
        assertEquals("Bob Doe", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
    }

    // A tapped dose opens its dialog at a usable width, and its note line stores the typed note.
    @Test
    public void doseDialogHasAUsableWidthAndStoresATypedNote() throws Exception {
        User me = addUser(true, "Ann");
        Medicine medicine = new Medicine();
        medicine.setName("Aspirin");
        medicine.setShape("tablet");
        medicine.setColor("orange3");
        DatabaseManager.getInstance().addMedicine(medicine);
        ScheduleGroup group = new ScheduleGroup();
        group.setUser(me);
        group.setMedicine(medicine);
        DatabaseManager.getInstance().addScheduleGroup(group);
        Calendar now = Calendar.getInstance();
        ScheduleItem dose = new ScheduleItem();
        dose.setGroup(group);
        dose.setStatus("pending");
        dose.setOriginalDateTime(now.getTime());
        dose.setActualDateTime(now.getTime());
        DatabaseManager.getInstance().addScheduleList(Arrays.asList(dose));
        MainActivity activity = start();

        int h = now.get(Calendar.HOUR_OF_DAY);
        int quarterId = h < 5 ? R.id.pill_box_container_top_left : h < 12 ? R.id.pill_box_container_top_right
                : h < 18 ? R.id.pill_box_container_bot_right : R.id.pill_box_container_bot_left;
        ((PillBoxQuarter) activity.getCurrentFragment().getView().findViewById(quarterId)).getPillsViews().get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the pill must show the dose dialog under the tag take_fragment.
        DialogFragment doseDialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("take_fragment");
        // Density turns dp into pixels. At density 2, the dialog must be at least 560 px wide, and
        // each of the three buttons at least 96 px wide.
        float density = activity.getResources().getDisplayMetrics().density;
        assertTrue(doseDialog.getDialog().getWindow().getDecorView().getWidth() >= 280 * density);
        for (int button : new int[] {R.id.take_dialog_btn_skip, R.id.take_dialog_btn_snooze, R.id.take_dialog_btn_take}) {
            assertTrue(doseDialog.getView().findViewById(button).getWidth() >= 48 * density);
        }

        TextView note = (TextView) doseDialog.getView().findViewById(R.id.take_dialog_note);
        // Tapping the note line must open the note editor under the tag addnote. Idling lets it
        // show before its field is filled.
        note.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog editor = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("addnote")).getDialog();
        ((EditText) editor.findViewById(R.id.takedialog_addnote)).setText("with food");
        // The positive button must save the note. The dose is read back from the database by its
        // id, and the dialog's note line must show the new text.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("with food", DatabaseManager.getInstance().getScheduleDataById(dose.getId()).getNotes());
        assertTrue(note.getText().toString().contains("with food"));
    }

    // With what's new pending and platform terms unanswered, only What's New shows on resume.
    @Test
    public void whatsNewShowsAloneBeforeThePlatformTerms() throws Exception {
        User me = addUser(true, "Ann");
        // The platform id is set after the first save, so storing again updates the same row.
        me.setPlatformId(7);
        DatabaseManager.getInstance().addUserOrUpdateById(me);
        Config.saveBooleanPref("PREF_KEY_SHOW_WHATSNEW", true, RuntimeEnvironment.getApplication());
        MainActivity activity = start();

        // What's New must be the screen started, and no dialog fragment may be shown, so the terms
        // dialog has not appeared yet.
        assertEquals(WhatsNewActivity.class.getName(), nextScreen(activity));
        assertNull(shownDialog(activity));
    }

    // A platform user who has not answered its terms is asked on resume (once the contest is answered).
    @Test
    public void platformTermsDialogShowsForAnUnansweredPlatform() throws Exception {
        User me = addUser(true, "Ann");
        me.setPlatformId(7);
        DatabaseManager.getInstance().addUserOrUpdateById(me);
        // The pref is stored as false before start, as the setup for this test.
        Config.saveViralSharePromoDialog(RuntimeEnvironment.getApplication(), false);
        MainActivity activity = start();

        assertEquals(AcceptPlatformTermsFragment.class, shownDialog(activity));
    }

    // WeldeNor's medications ready comes first and alone, before What's New.
    @Test
    public void weldeNorDialogShowsBeforeWhatsNew() throws Exception {
        addUser(true, "Ann");
        // The value 2 is stored under human_api_data_available, with the what's-new flag also on.
        // The WeldeNor dialog must win.
        Config.saveIntPref("human_api_data_available", 2, RuntimeEnvironment.getApplication());
        Config.saveBooleanPref("PREF_KEY_SHOW_WHATSNEW", true, RuntimeEnvironment.getApplication());
        MainActivity activity = start();

        assertEquals(WeldeNorDialog.class, shownDialog(activity));
        // Drains every started intent and fails if any of them names WhatsNewActivity. Intents
        // without a component are allowed.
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
        // The shadow package manager's firstInstallTime is set two days back, which is enough for
        // the day-after-install condition.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2);
        MainActivity activity = start();

        assertEquals(SelectRingtonesDialog.class, shownDialog(activity));
        // Exactly one feed card must be stored, with the id local_ringtones_promotion.
        assertEquals(Arrays.asList("local_ringtones_promotion"), storedCards());
    }

    // The contest dialog's card stays in the feed until the dialog is closed.
    @Test
    public void contestPromotionPutsItsCardInTheFeedUntilClosed() throws Exception {
        addUser(true, "Ann");
        // No extra prefs are stored, so the contest dialog is expected to come up with the default
        // settings.
        MainActivity activity = start();

        assertEquals(ContestInfoDialog.class, shownDialog(activity));
        // The contest card must be the only card stored while the dialog is open.
        assertEquals(Arrays.asList("546318"), storedCards());
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag(ContestInfoDialog.class.getSimpleName()))
                .getDialog().findViewById(R.id.ImageButtonCancel).performClick();
        // Clicking the dialog's cancel button must remove the card from the feed.
        assertTrue(storedCards().isEmpty());
    }

    /**
     * Collects the unique id of every stored feed item, so the tests can compare them as a list.
     */
    private static List<String> storedCards() {
        List<String> ids = new ArrayList<String>();
        for (FeedDbItem item : DatabaseManager.getInstance().getAllFeedDbItems()) {
            ids.add(item.getUniqueId());
        }
        return ids;
    }
}
