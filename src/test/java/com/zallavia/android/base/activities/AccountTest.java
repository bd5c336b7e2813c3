/*
 * Tests account flows through RegisterNew against a BackendServer that is started before each test
 * and stopped after it. The screen sends each account action as a service intent; runAction runs
 * it in AlarmService, and waitForNextScreen polls the main looper until the result reaches the
 * screen and it opens the next one. The tests cover e-mail sign-up, guest conversion, login, a
 * wrong password, password reset, Google sign-in and the settings' disconnect. The last test logs
 * in, saves a cycle medicine and a Humira plan through the wizards, wipes the database and logs in
 * again to see both restored.
 */
package com.zallavia.android.base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.SignInActivity;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.activities.RegisterNew.REGISTRATION_TYPE;
import com.zallavia.android.base.client.enums.WebRequestType;
import com.zallavia.android.base.client.net.response.handlers.RegisterGuest;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.service.QueueService;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.client.SplashActivity;
import com.zallavia.android.pain.R;
import com.zallavia.backend.BackendData;
import com.zallavia.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

/** Account (sign-up, login, password reset) through RegisterNew and AlarmService against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * A fresh backend per test; its data is read to check what the app sent.
     */
    private BackendServer backend;
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        backend = new BackendServer(BackendServer.configuredPort()).start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private RegisterNew open(REGISTRATION_TYPE type, boolean convertGuest) {
        return start(type, convertGuest).get();
    }

    private ActivityController<RegisterNew> start(REGISTRATION_TYPE type, boolean convertGuest) {
        // The screen reads its mode and whether it should convert a guest from these extras.
        Intent intent = new Intent(app, RegisterNew.class).putExtra("registrationType", type).putExtra("convertGuest", convertGuest);
        return Robolectric.buildActivity(RegisterNew.class, intent).setup();
    }

    private void type(RegisterNew screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.register_field_email)).setText(email);
        ((EditText) screen.findViewById(R.id.register_field_pwd)).setText(password);
    }

    /** Runs the account action the screen sent in AlarmService (a dialog's button click is delivered through the main looper). */
    private void runAction(RegisterNew screen, String action) {
        // The dialog's click arrives through the main looper, so it has to run before the screen's
        // service intent is queued.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(screen).getNextStartedService();
        assertEquals(action, service.getAction());
        // The action runs through startCommand; its outcome reaches the screen later, which is why
        // the callers poll.
        Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);
    }

    /** The next screen started, once the service's bus event has reached the screen. */
    private Intent waitForNextScreen(RegisterNew screen) throws Exception {
        // Tries for about 10 s, idling the main looper each round so posted bus events reach the
        // screen, and returns null if nothing opens.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Taps the Google sign-in button (nothing is sent before it) and picks the account in the sign-in resolution's chooser. */
    private void signInWithGoogle(RegisterNew screen, String account) {
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing may have been sent before the button is tapped.
        assertNull(shadowOf(screen).getNextStartedService());
        screen.findViewById(R.id.register_btn_google).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sign-in screen is built from the intent the button started; it then starts the
        // account chooser, whose result carries the chosen account name.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        shadowOf(signIn).receiveResult(shadowOf(signIn).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        // Passes the sign-in screen's result code on to RegisterNew with request code 0 and no
        // data.
        screen.onActivityResult(0, shadowOf(signIn).getResultCode(), null);
    }

    private void signUp(RegisterNew screen, String email, String password) {
        type(screen, email, password);
        screen.findViewById(R.id.register_btn_email).performClick();
        // Confirms the dialog shown after the sign-up click, which sends the register action.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runAction(screen, "register_email");
    }

    /** A new user signs up by email; the account is made on the server and stored as the default user, then AddFirstMed opens. */
    @Test
    public void emailSignUpStoresTheNewAccountAndOpensAddFirstMed() throws Exception {
        RegisterNew screen = open(REGISTRATION_TYPE.REGISTER, false);
        signUp(screen, "ann@example.com", "secret1");

        Intent next = waitForNextScreen(screen);
        assertNotNull(next);
        assertEquals(AddFirstMedActivity.class.getName(), next.getComponent().getClassName());
        BackendData.UserRec rec = backend.getData().findByAccount("ann@example.com");
        // The server stores the MD5 of the password, not the password itself.
        assertEquals(WebServiceHelper.md5("secret1"), rec.passwordMD5);
        User me = DatabaseManager.getInstance().getDefaultUser();
        assertEquals(rec.id, me.getServerId());
        assertEquals(rec.authToken, me.getAuthToken());
    }

    /** A guest who signs up keeps its server account, now under the email, and returns to MainActivity. */
    @Test
    public void guestSignUpConvertsTheGuestAccount() throws Exception {
        RegisterGuest.createDefaulUser(app);
        // Registers the guest on the server synchronously, so it has a server id before the
        // sign-up.
        assertEquals(REQUEST_RESULT.SUCCESS, RegisterGuest.createRegisterGuestRequest(app).runBlocking(app));
        int guestServerId = DatabaseManager.getInstance().getDefaultUser().getServerId();

        RegisterNew screen = open(REGISTRATION_TYPE.REGISTER, true);
        signUp(screen, "bob@example.com", "secret2");

        Intent next = waitForNextScreen(screen);
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("showAddMedFriendDialog", false));
        BackendData.UserRec rec = backend.getData().findByAccount("bob@example.com");
        // The same server id means the guest account was converted rather than a new one made.
        assertEquals(guestServerId, rec.id);
        assertEquals(WebServiceHelper.md5("secret2"), rec.passwordMD5);
        assertEquals("bob@example.com", DatabaseManager.getInstance().getDefaultUser().getEmail());
    }

    /** An email login opens MainActivity, then asks for the full sync and queues the app-version update. */
    @Test
    public void emailLoginOpensMainAndStartsTheFullSync() throws Exception {
        BackendData.UserRec rec = backend.getData().addUser("carl@example.com", WebServiceHelper.md5("secret3"), 0);
        RegisterNew screen = open(REGISTRATION_TYPE.LOGIN, false);
        type(screen, "carl@example.com", "secret3");
        screen.findViewById(R.id.register_btn_email).performClick();
        runAction(screen, "login_email");

        Intent next = waitForNextScreen(screen);
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(rec.id, DatabaseManager.getInstance().getDefaultUser().getServerId());
        boolean fullSync = false;
        // Drains every service the screen started; the flag becomes true if any of them is the
        // full sync.
        for (Intent s = shadowOf(screen).getNextStartedService(); s != null; s = shadowOf(screen).getNextStartedService()) {
            fullSync |= "ACTION_FULLSYNC_BLOCKING".equals(s.getAction());
        }
        assertTrue(fullSync);
        assertTrue(DatabaseManager.getInstance().checkWsQueueItemExists(WebRequestType.UPDATE_APP_VERSION));
    }

    /** A wrong password shows the login error and opens nothing. */
    @Test
    public void wrongPasswordShowsTheLoginError() throws Exception {
        backend.getData().addUser("dana@example.com", WebServiceHelper.md5("secret4"), 0);
        RegisterNew screen = open(REGISTRATION_TYPE.LOGIN, false);
        type(screen, "dana@example.com", "wrong-password");
        screen.findViewById(R.id.register_btn_email).performClick();
        runAction(screen, "login_email");

        TextView error = (TextView) screen.findViewById(R.id.register_error_text);
        // Polls for about 10 s until the error shows.
        for (int i = 0; i < 200 && error.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(screen.getString(R.string.msg_login_error), error.getText().toString());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        // A failed login stores no default user.
        assertEquals(null, DatabaseManager.getInstance().getDefaultUser());
    }

    /** The reset dialog's email goes to the server, which issues a reset; the result dialog follows. */
    @Test
    public void passwordResetRequestReachesTheServerAndShowsItsDialog() throws Exception {
        BackendData.UserRec rec = backend.getData().addUser("eve@example.com", WebServiceHelper.md5("secret5"), 0);
        RegisterNew screen = open(REGISTRATION_TYPE.LOGIN, false);
        screen.findViewById(R.id.register_forgot_pwd).performClick();
        // Idling lets the reset form dialog appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.account)).setText("eve@example.com");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runAction(screen, "reset_pwd");

        AlertDialog shown = form;
        // Polls until the latest dialog is the result dialog, recognised by its
        // reset_password_email view.
        for (int i = 0; i < 200 && shown.findViewById(R.id.reset_password_email) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shown = ShadowAlertDialog.getLatestAlertDialog();
            Thread.sleep(50);
        }
        assertNotNull(shown.findViewById(R.id.reset_password_email));
        assertNotNull(rec.resetCode);
    }

    /** A Google+ sign-in the server doesn't know registers the account; signing in again logs it in. */
    @Test
    public void googleSignInRegistersThenLogsIn() throws Exception {
        // The account must exist on the device for the chooser to return it.
        AccountManager.get(app).addAccountExplicitly(new Account("fay@gmail.com", "com.google"), null, null);
        ActivityController<RegisterNew> first = start(REGISTRATION_TYPE.REGISTER, false);
        signInWithGoogle(first.get(), "fay@gmail.com");
        // Google sign-in first tries a login; since the server does not know the account, the
        // screen then queues a register, which the loop waits for.
        runAction(first.get(), "login_facebook");
        for (int i = 0; i < 200 && shadowOf(first.get()).peekNextStartedService() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        runAction(first.get(), "register_facebook");
        assertEquals(AddFirstMedActivity.class.getName(), waitForNextScreen(first.get()).getComponent().getClassName());
        BackendData.UserRec rec = backend.getData().findByAccount("fay@gmail.com");
        assertEquals(rec.id, DatabaseManager.getInstance().getDefaultUser().getServerId());
        // The first screen is torn down before the login screen opens.
        first.pause().stop().destroy();

        RegisterNew login = open(REGISTRATION_TYPE.LOGIN, false);
        signInWithGoogle(login, "fay@gmail.com");
        runAction(login, "login_facebook");
        assertEquals(MainActivity.class.getName(), waitForNextScreen(login).getComponent().getClassName());
        assertEquals(rec.authToken, DatabaseManager.getInstance().getDefaultUser().getAuthToken());
    }

    /** After a Google+ sign-in (the sign-in screen clears and revokes it on stop), the settings' Google+ disconnect forgets the account and wipes the data, then the splash opens. */
    @Test
    public void settingsGoogleDisconnectWipesTheData() throws Exception {
        AccountManager.get(app).addAccountExplicitly(new Account("gus@gmail.com", "com.google"), null, null);
        ActivityController<RegisterNew> first = start(REGISTRATION_TYPE.REGISTER, false);
        signInWithGoogle(first.get(), "gus@gmail.com");
        shadowOf(Looper.getMainLooper()).idle();
        User me = new User(); // the user and the flag the server's login answer stores
        me.setDefaultUser(true);
        me.setRelationType(User.RELATION_TYPE.ME);
        DatabaseManager.getInstance().addUserOrUpdateById(me);
        // Marks the login as a Google+ one, which the disconnect below is expected to clear.
        Config.saveBooleanPref("PREF_KEY_GOOGLE_PLUS_LOGIN", true, app);
        first.pause().stop().destroy();

        PreferencesScreenActivity prefs = Robolectric.setupActivity(PreferencesScreenActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        Preference disconnect = prefs.findPreference(PreferencesScreenActivity.KEY_LOGOUT);
        // Calls the preference's click listener directly rather than clicking through the list.
        disconnect.getOnPreferenceClickListener().onPreferenceClick(disconnect);
        assertEquals(SplashActivity.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
        assertNull(DatabaseManager.getInstance().getDefaultUser());
        assertFalse(Config.loadBooleanPref("PREF_KEY_GOOGLE_PLUS_LOGIN", app));
        assertNull(GoogleApiClient.getAccountName(app));
    }

    /**
     * Holds the controller of the last wizard made, so a test can destroy it once it is saved.
     */
    private ActivityController<WizardActivity> wizardScreen;

    /** Runs the services the app started, as Android would (AlarmService, the upload queue). */
    private void runStartedServices() {
        // Runs QueueService and AlarmService intents in place; any other started service is
        // removed from the queue and not run.
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            if (QueueService.class.getName().equals(s.getComponent().getClassName())) {
                // The upload queue runs synchronously, so saved changes reach the backend before
                // the next step.
                Robolectric.buildIntentService(QueueService.class, s).create().handleIntent();
            } else if (AlarmService.class.getName().equals(s.getComponent().getClassName())) {
                Robolectric.buildIntentService(AlarmService.class, s).create().handleIntent();
            }
            // Lets each service's posted work run before the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Logs in on the login screen, then runs what the login started (the full sync among it). */
    private void logInAndSync(String email, String password) throws Exception {
        RegisterNew screen = open(REGISTRATION_TYPE.LOGIN, false);
        type(screen, email, password);
        screen.findViewById(R.id.register_btn_email).performClick();
        runAction(screen, "login_email");
        // Waits for MainActivity, after which the services the login started, the full sync among
        // them, are run.
        assertEquals(MainActivity.class.getName(), waitForNextScreen(screen).getComponent().getClassName());
        runStartedServices();
    }

    /** A wizard for a new medicine with the name typed in its name card, once a day. */
    private WizardActivity newMedicine(String name) {
        WizardActivity wizard = (wizardScreen = Robolectric.buildActivity(WizardActivity.class,
                new Intent(app, WizardActivity.class).putExtra("INITIATOR", "test")).setup()).get();
        ((TextView) wizard.findViewById(R.id.cardview_name_text)).setText(name);
        // Idling lets the screen react to the typed name before the schedule is set.
        shadowOf(Looper.getMainLooper()).idle();
        // Sets the group to one intake per day, and refreshCards redraws the cards from it.
        GeneralHelper.generateTimeQuantString(1, wizard.getGroup());
        wizard.refreshCards();
        return wizard;
    }

    /** A 21/7 cycle and a Humira plan saved by a logged-in user come back by a login on a new install. */
    @Test
    public void cycleAndHumiraPlanComeBackByLoginOnANewInstall() throws Exception {
        backend.getData().addUser("ivy@example.com", WebServiceHelper.md5("secret7"), 0);
        logInAndSync("ivy@example.com", "secret7");

        WizardActivity pill = newMedicine("Yasmin");
        CycleConfigScreen cycle = Robolectric.buildActivity(CycleConfigScreen.class,
                new Intent(pill, CycleConfigScreen.class).putExtra("group", pill.getGroup())).setup().get();
        shadowOf(cycle).clickMenuItem(R.id.cycle_config_menu_save);
        // Hands the cycle screen's result back to the wizard as the cycle-config request would.
        pill.onActivityResult(WizardActivity.LAUNCH_CONFIGURE_CYCLE, Activity.RESULT_OK, shadowOf(cycle).getResultIntent());
        pill.onSaveScheduledMedicine();
        // Runs the save in AlarmService and the uploads in QueueService, so the backend holds the
        // cycle medicine.
        runStartedServices();
        wizardScreen.pause().stop().destroy(); // the saved wizard leaves the bus

        // a Humira user: the name card offers the plan, whose wizard picks the condition
        Config.saveBooleanPref("PREF_KEY_HUMIRA_USER_FLAG", true, app);
        WizardActivity humira = newMedicine("Humira");
        // Accepts the Humira plan offer the name card shows once the flag is set.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HumiraEditMed plan = Robolectric.buildActivity(HumiraEditMed.class, shadowOf(humira).getNextStartedActivity()).setup().get();
        plan.findViewById(R.id.cardview_humira_schedule_root).performClick();
        Intent toWizard = shadowOf(plan).getNextStartedActivity();
        HumiraWizard conditions = Robolectric.buildActivity(HumiraWizard.class, toWizard).setup().get();
        // Picks the condition at position 1, then steps through the wizard's four next pages.
        shadowOf((ListView) conditions.findViewById(R.id.humira_conditions_list)).performItemClick(1);
        for (int page = 0; page < 4; page++) {
            conditions.findViewById(R.id.humira_wizard_next).performClick();
        }
        // Returns the condition wizard's result to the plan screen as the started activity's
        // result.
        shadowOf(plan).receiveResult(toWizard, shadowOf(conditions).getResultCode(), shadowOf(conditions).getResultIntent());
        shadowOf(plan).clickMenuItem(R.id.action_save);
        runStartedServices();
        ScheduleGroup saved = plan.getGroup();
        // The saved plan has a condition, which is compared after the new install.
        assertNotNull(saved.getConditionId());

        // a new install: no data, no user, then the login
        DatabaseManager.getInstance().resetDB();
        // Clears the default user the application holds as well, so nothing of the first install
        // survives the database reset.
        app.setDefaultUser(null);
        logInAndSync("ivy@example.com", "secret7");

        // Maps each restored group by medicine name, loading its full data; the two names differ,
        // so neither entry overwrites the other.
        Map<String, ScheduleGroup> back = new HashMap<String, ScheduleGroup>();
        for (ScheduleGroup g : DatabaseManager.getInstance().getAllUserGroups(DatabaseManager.getInstance().getDefaultUser())) {
            back.put(g.getMedicine().getName(), DatabaseManager.getInstance().getGroupData(g));
        }
        // The 21 pill days and 7 break days of the cycle survive the round trip through the
        // server.
        assertEquals(21, back.get("Yasmin").getCycleData().pillDaysNum);
        assertEquals(7, back.get("Yasmin").getCycleData().breakDaysNum);
        assertTrue(back.get("Humira").isHumiraGroup());
        assertEquals(saved.getCustomScheduleJson(), back.get("Humira").getCustomScheduleJson());
        assertEquals(saved.getConditionId(), back.get("Humira").getConditionId());
    }
}
