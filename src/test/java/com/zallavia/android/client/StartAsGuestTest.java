package com.zallavia.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.activities.AddFirstMedActivity;
import com.zallavia.android.base.activities.MainActivity;
import com.zallavia.android.base.activities.MedDetailsActivity;
import com.zallavia.android.base.activities.QuickStart;
import com.zallavia.android.base.activities.RegisterNew;
import com.zallavia.android.base.activities.WizardActivity;
import com.zallavia.android.base.client.enums.GroupState;
import com.zallavia.android.base.client.views.addmed.AddMedRefillCard;
import com.zallavia.android.base.dataobjects.PreDefinedMedBase;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.service.GcmIntentService;
import com.zallavia.android.base.service.QueueService;
import com.zallavia.android.pain.R;
import com.zallavia.backend.BackendData;
import com.zallavia.backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import servers.liftoff.LiftoffHandler;
import servers.liftoff.LiftoffServer;

/** From the app's start (Splash → QuickStart → start button) with the replacements running. */
@RunWith(RobolectricTestRunner.class)
public class StartAsGuestTest {

    private BackendServer backend;
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final DatabaseManager db = DatabaseManager.getInstance();

    @Before
    public void startBackend() throws Exception {
        backend = AppLauncher.startBackend(); // as the README's start runs it
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private static Activity open(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Runs the services the app started, as Android would, until none is left. */
    private void runStartedServices() {
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            if (QueueService.class.getName().equals(s.getComponent().getClassName())) {
                Robolectric.buildIntentService(QueueService.class, s).create().handleIntent();
            } else if (AlarmService.class.getName().equals(s.getComponent().getClassName())) {
                Robolectric.buildIntentService(AlarmService.class, s).create().handleIntent();
            } else if (GcmIntentService.class.getName().equals(s.getComponent().getClassName())) {
                Robolectric.buildIntentService(GcmIntentService.class, s).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    /** Splash → QuickStart → start button; returns the screen QuickStart opened. */
    private Intent startAsGuest() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        QuickStart quickStart = (QuickStart) open(shadowOf(splash).getNextStartedActivity());
        quickStart.findViewById(R.id.quickstart_start_btn).performClick();
        runStartedServices();
        return shadowOf(quickStart).getNextStartedActivity();
    }

    private WizardActivity openWizard(Intent addFirstMed) throws Exception {
        AddFirstMedActivity first = (AddFirstMedActivity) open(addFirstMed);
        first.findViewById(R.id.add_first_med_add_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (WizardActivity) open(shadowOf(first).getNextStartedActivity());
    }

    /** The wizard's save of a once-a-day medicine, entered as the user would. */
    private void save(WizardActivity wizard, String name) {
        ((AutoCompleteTextView) wizard.findViewById(R.id.cardview_name_text)).setText(name);
        GeneralHelper.generateTimeQuantString(1, wizard.getGroup());
        wizard.refreshCards();
        wizard.onSaveScheduledMedicine();
        runStartedServices();
    }

    /** AddFirstMed → wizard → save. */
    private ScheduleGroup saveMedicine(Intent addFirstMed, String name) throws Exception {
        save(openWizard(addFirstMed), name);
        return db.getGroupData(db.getAllUserGroups(db.getDefaultUser()).get(0));
    }

    /** The pillbox's take dialog on the group's first dose. */
    private ScheduleItem takeFirstDose(ScheduleGroup group) throws Exception {
        ScheduleItem dose = db.getGroupItems(group).get(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runStartedServices();
        main.onPillClicked(dose, "test");
        shadowOf(Looper.getMainLooper()).idle();
        View take = main.getFragmentManager().findFragmentByTag("take_fragment").getView().findViewById(R.id.take_dialog_btn_take);
        take.performClick();
        if (shadowOf(app).peekNextStartedService() == null) {
            take.performClick(); // a dose away from now is taken from the confirm layout
        }
        runStartedServices();
        return dose;
    }

    /** The guest is registered; saving, taking and editing reach the replacement; syncs bring it back. */
    @Test
    public void guestMedicationReachesTheServerAndComesBackBySync() throws Exception {
        Intent next = startAsGuest();
        assertEquals(AddFirstMedActivity.class.getName(), next.getComponent().getClassName());
        User guest = db.getDefaultUser();
        BackendData.UserRec rec = backend.getData().findByAccount(guest.getEmail());
        assertEquals(rec.id, guest.getServerId());
        assertEquals(rec.authToken, guest.getAuthToken());

        // save, then take from the pillbox's take dialog
        ScheduleGroup group = saveMedicine(next, "Aspirin");
        final BackendData.GroupRec onServer = backend.getData().findGroup(rec.id, group.getId());
        assertEquals("Aspirin", onServer.medicine.getString("commercialName"));
        assertEquals(db.getGroupItems(group).size(), onServer.items.size());
        ScheduleItem dose = takeFirstDose(group);
        assertEquals("taken", onServer.items.get(dose.getId()).getString("status"));

        // edit: a new name is an in-place update of the group
        WizardActivity editor = (WizardActivity) open(new Intent(app, WizardActivity.class)
                .setAction(WizardActivity.ACTION_EDIT_GROUP).putExtra("group", group));
        ((AutoCompleteTextView) editor.findViewById(R.id.cardview_name_text)).setText("Aspirin 100 mg");
        editor.onSaveScheduledMedicine();
        runStartedServices();
        assertEquals("Aspirin 100 mg", onServer.medicine.getString("commercialName"));
        assertEquals(0, db.getWsQueueSize()); // with the missing-items sync that the update queued

        // an emptied database: the self full sync (as after a login) and the start's not-self sync bring the group back
        db.deleteScheduleGroupAndItems(group);
        Robolectric.buildIntentService(AlarmService.class, new Intent(app, AlarmService.class).setAction("ACTION_FULLSYNC_BLOCKING"))
                .create().handleIntent();
        Robolectric.buildActivity(SplashActivity.class).setup();
        await(() -> !db.getAllUserGroups(guest).isEmpty() && backend.getData().groupsOf(rec.id).size() == 1);
        ScheduleGroup back = db.getGroupData(db.getAllUserGroups(guest).get(0));
        assertEquals("Aspirin 100 mg", back.getMedicine().getName());
        List<String> statuses = new ArrayList<String>();
        for (ScheduleItem item : db.getGroupItems(back)) {
            statuses.add(item.getStatus());
        }
        assertTrue(statuses.contains("taken"));
        assertEquals(onServer.items.size(), statuses.size());
    }

    /** AddFirstMed shows its two buttons, and "no thanks" opens the main screen. */
    @Test
    public void addFirstMedNoThanksOpensMain() throws Exception {
        AddFirstMedActivity first = (AddFirstMedActivity) open(startAsGuest());
        assertTrue(first.findViewById(R.id.add_first_med_add_btn).isShown());
        first.findViewById(R.id.add_first_med_no_thanks_btn).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
    }

    /** Add → wizard → first save → main screen, with the onboarding experiment pinned to a variant; true if the pillbox hint shows. */
    private boolean pillboxHintAfterFirstMedicine(String variant) throws Exception {
        System.setProperty("apptimize.On-Boarding flow experiment V3", variant);
        try {
            WizardActivity wizard = openWizard(startAsGuest());
            save(wizard, "Aspirin");
            MainActivity main = (MainActivity) open(shadowOf(wizard).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
            ArrayList<View> hints = new ArrayList<View>();
            main.findViewById(R.id.mainscreen_root).findViewsWithText(hints, main.getString(R.string.hint_you_can_see_med_pillbox), View.FIND_VIEWS_WITH_TEXT);
            return !hints.isEmpty();
        } finally {
            System.clearProperty("apptimize.On-Boarding flow experiment V3");
        }
    }

    /** The tooltips variant of the onboarding experiment shows the pillbox hint after the first save... */
    @Test
    public void tooltipsVariantShowsThePillboxHint() throws Exception {
        assertTrue(pillboxHintAfterFirstMedicine("variation1"));
    }

    /** ...and its baseline does not. */
    @Test
    public void baselineShowsNoPillboxHint() throws Exception {
        assertFalse(pillboxHintAfterFirstMedicine("baseline"));
    }

    /**
     * Issues 20 and 24.1: MainActivity registers the device for pushes, then a medicine saved through
     * AddFirstMed gets its server id by the backend's groupServerCreated push (state SERVER).
     */
    private ScheduleGroup medicineTheServerHolds() throws Exception {
        Intent addFirstMed = startAsGuest();
        Robolectric.buildActivity(MainActivity.class).setup();
        BackendData.UserRec rec = backend.getData().findByAccount(db.getDefaultUser().getEmail());
        await(() -> rec.gcmToken != null);
        ScheduleGroup group = saveMedicine(addFirstMed, "Aspirin");
        assertEquals(GroupState.SERVER, db.getScheduleGroupById(group.getId()).getState());
        return group;
    }

    /** The server's group holds each of the app's items of the group, and no upload waits behind them. */
    private BackendData.GroupRec assertServerHoldsTheAppsItems(ScheduleGroup group) throws Exception {
        BackendData.GroupRec onServer = backend.getData().groups.get(db.getScheduleGroupById(group.getId()).getServerId());
        List<ScheduleItem> items = db.getGroupItems(group);
        assertTrue(items.size() > 0);
        for (ScheduleItem item : items) {
            assertNotNull("item " + item.getId() + " on the server", onServer.items.get(item.getId()));
        }
        assertEquals(0, db.getWsQueueSize());
        return onServer;
    }

    /** The medication's details screen, as the main screen opens it with the stored group. */
    private Activity details(ScheduleGroup group) throws Exception {
        return open(new Intent(app, MedDetailsActivity.class).putExtra("group", db.getGroupData(db.getScheduleGroupById(group.getId()))));
    }

    /** Details → Edit → twice a day → save. */
    private void editToTwiceADay(ScheduleGroup group) throws Exception {
        Activity details = details(group);
        shadowOf(details).clickMenuItem(R.id.edit);
        WizardActivity editor = (WizardActivity) open(shadowOf(details).getNextStartedActivity());
        GeneralHelper.generateTimeQuantString(2, editor.getGroup());
        editor.refreshCards();
        editor.onSaveScheduledMedicine();
        runStartedServices();
    }

    /** Presses the details screen's suspend or resume button and confirms its dialog. */
    private void suspendOrResume(Activity details, int button) {
        details.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog.isShowing()) { // a continuous group resumes as its dialog opens
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        runStartedServices();
    }

    /** Details → Edit with new times: the rebuilt items reach the server's group and later uploads still flow. */
    @Test
    public void editedTimesReachTheServersGroup() throws Exception {
        ScheduleGroup group = medicineTheServerHolds();
        editToTwiceADay(group);

        BackendData.GroupRec onServer = assertServerHoldsTheAppsItems(group);
        assertEquals("8.0,12.0", onServer.fields.getString("consumptionHoursString"));
        assertEquals("taken", onServer.items.get(takeFirstDose(group).getId()).getString("status"));
    }

    /** Suspend, then resume from the details screen: the server's group is active again with the app's new items. */
    @Test
    public void resumedMedicationReachesTheServersGroup() throws Exception {
        ScheduleGroup group = medicineTheServerHolds();
        Activity details = details(group);
        suspendOrResume(details, R.id.med_details_btn_suspend);
        suspendOrResume(details, R.id.med_details_btn_resume);

        assertTrue(db.getScheduleGroupById(group.getId()).isActive());
        assertEquals(String.valueOf(ScheduleGroup.GroupStatus.ACTIVE.serverCode),
                assertServerHoldsTheAppsItems(group).fields.getString("status"));
    }

    /**
     * The first medicine is saved before the main screen registers the device; its
     * groupServerCreated push waits for the token, so an edit to twice a day reaches the server's group.
     */
    @Test
    public void firstMedicineSavedBeforeThePushTokenIsEditedOnTheServer() throws Exception {
        WizardActivity wizard = openWizard(startAsGuest());
        save(wizard, "Metformin");
        final ScheduleGroup group = db.getAllUserGroups(db.getDefaultUser()).get(0);
        open(shadowOf(wizard).getNextStartedActivity()); // the main screen
        await(() -> {
            runStartedServices();
            return db.getScheduleGroupById(group.getId()).getState() == GroupState.SERVER;
        });
        editToTwiceADay(group);
        assertEquals("8.0,12.0", assertServerHoldsTheAppsItems(group).fields.getString("consumptionHoursString"));
    }

    /** The login screen (or sign-up, converting the guest) with an email and password typed, sent by its button. */
    private void sendAccountScreen(RegisterNew.REGISTRATION_TYPE type, String email) throws Exception {
        RegisterNew screen = (RegisterNew) open(new Intent(app, RegisterNew.class).putExtra("registrationType", type)
                .putExtra("convertGuest", type == RegisterNew.REGISTRATION_TYPE.REGISTER));
        ((EditText) screen.findViewById(R.id.register_field_email)).setText(email);
        ((EditText) screen.findViewById(R.id.register_field_pwd)).setText("secret7");
        screen.findViewById(R.id.register_btn_email).performClick();
        if (type == RegisterNew.REGISTRATION_TYPE.REGISTER) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    /** The guest signs up, then logs in on a new install (no data, no user); the login's full sync runs. */
    private void signUpAndLogInOnANewInstall() throws Exception {
        sendAccountScreen(RegisterNew.REGISTRATION_TYPE.REGISTER, "dana@example.com");
        db.resetDB();
        app.setDefaultUser(null);
        sendAccountScreen(RegisterNew.REGISTRATION_TYPE.LOGIN, "dana@example.com");
        assertEquals("dana@example.com", db.getDefaultUser().getEmail());
    }

    /** The times of the medicine's doses between two dates that the pillbox lists (deleted ones left out). */
    private List<String> doses(String medicine, Date from, Date to) throws Exception {
        List<String> times = new ArrayList<String>();
        for (ScheduleGroup g : db.getAllUserGroups(db.getDefaultUser())) {
            if (medicine.equals(db.getGroupData(g).getMedicine().getName())) {
                for (ScheduleItem item : db.getActiveScheduleItemsByGroupBetweenDates(g.getId(), from, to)) {
                    times.add(new SimpleDateFormat("HH:mm").format(item.getActualDateTime()));
                }
            }
        }
        Collections.sort(times);
        return times;
    }

    /**
     * The doses that an edit and a suspend drop are marked deleted on the server, so a
     * login on a new install shows each new time once tomorrow and no future dose of the suspended one.
     */
    @Test
    public void editedAndSuspendedMedicinesComeBackByLoginOnANewInstall() throws Exception {
        editToTwiceADay(medicineTheServerHolds());
        MainActivity main = (MainActivity) open(new Intent(app, MainActivity.class));
        while (shadowOf(main).getNextStartedActivity() != null) { }
        main.findViewById(R.id.superfab_main_button).performClick(); // expands
        main.findViewById(R.id.superfab_main_button).performClick();
        save((WizardActivity) open(shadowOf(main).getNextStartedActivity()), "Metformin");
        ScheduleGroup suspended = null;
        for (ScheduleGroup g : db.getAllUserGroups(db.getDefaultUser())) {
            suspended = "Metformin".equals(db.getGroupData(g).getMedicine().getName()) ? g : suspended;
        }
        assertEquals(GroupState.SERVER, suspended.getState());
        suspendOrResume(details(suspended), R.id.med_details_btn_suspend);

        signUpAndLogInOnANewInstall();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        for (int field : new int[] {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND}) {
            tomorrow.set(field, 0);
        }
        Date from = tomorrow.getTime();
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(Arrays.asList("08:00", "12:00"), doses("Aspirin", from, tomorrow.getTime()));
        assertEquals(new ArrayList<String>(), doses("Metformin", new Date(), new Date(System.currentTimeMillis() + 30 * 86400000L)));
    }

    /** A medicine saved with a pill count in the wizard's refill card comes back with it by a login on a new install. */
    @Test
    public void pillCountComesBackByLoginOnANewInstall() throws Exception {
        WizardActivity wizard = openWizard(startAsGuest());
        wizard.findViewById(R.id.cardview_refill_checkbox).performClick();
        wizard.findViewById(R.id.cardview_refill_type_pills).performClick();
        save(wizard, "Aspirin");

        signUpAndLogInOnANewInstall();
        ScheduleGroup back = db.getGroupData(db.getAllUserGroups(db.getDefaultUser()).get(0));
        assertEquals(AddMedRefillCard.DEFAULT_NUM_PILLS_CURRENT, back.getCurrentPills(), 0f);
        assertEquals(AddMedRefillCard.DEFAULT_NUM_PILLS_DEFAULT, back.getDefaultPills());
    }

    /** Typing in the wizard's name card lists the replacement's names merged with the predefined ones. */
    @Test
    public void nameCardListsServerAndPredefinedNames() throws Exception {
        WizardActivity wizard = openWizard(startAsGuest());
        final AutoCompleteTextView name = (AutoCompleteTextView) wizard.findViewById(R.id.cardview_name_text);
        name.requestFocus();
        name.setText("al");
        await(() -> name.getAdapter().getCount() > 0);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < name.getAdapter().getCount(); i++) {
            names.add(((PreDefinedMedBase) name.getAdapter().getItem(i)).getName());
        }
        assertTrue(names.toString(), names.contains("Allopurinol 100 mg")); // the replacement's list
        assertTrue(names.toString(), names.contains("Allese")); // predefined
    }

    /** Registering as a guest and taking a dose reach the tracking replacement with the advertising id. */
    @Test
    public void guestAndTakeEventsReachTheTrackingServer() throws Exception {
        LiftoffServer tracking = new LiftoffServer(0);
        System.setProperty("liftoff.analytics.url", tracking.getUrl());
        try {
            // the store's referrer broadcast, as Android sends it to the installed app
            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                    .putExtra("referrer", "utm_source=store"));
            shadowOf(Looper.getMainLooper()).idle();
            takeFirstDose(saveMedicine(startAsGuest(), "Aspirin"));

            String adId = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
            List<String> events = new ArrayList<String>();
            for (int i = 0; i < 200 && !events.contains("medaction-take"); i++) {
                Thread.sleep(100);
                events.clear();
                for (LiftoffHandler.Received r : tracking.getHandler().getReceived()) {
                    if ("events".equals(r.path) && adId.equals(r.params.get("google_aid"))) {
                        events.add(r.params.get("event_name"));
                    }
                }
            }
            assertTrue(events.toString(), events.contains("guest") && events.contains("medaction-take"));
        } finally {
            tracking.stop();
        }
    }
}
