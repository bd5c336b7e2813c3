/*
 * Checks profile flows through real screens against a local BackendServer, started before each
 * test and stopped after it. Each test first signs up by email through AlarmService and then
 * drives a screen. runAction(screen, action) takes the service intent the screen started, checks
 * its action and runs it synchronously. The backend's user records are then read directly. The
 * invite test also registers a fake contacts provider whose two rows feed the invite list.
 */
package com.zallavia.android.base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.base.service.QueueService;
import com.zallavia.android.base.managerobjects.UsersManager.UsersListAdapterLine;
import com.zallavia.android.client.MyApplication;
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
import org.robolectric.shadows.ShadowAlertDialog;

/** Family profiles, my profile and inviting friends by SMS through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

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

    /** Signs up by email through AlarmService, as the sign-up screen does. */
    private User signUp(String email, String password) {
        User user = new User();
        user.setEmail(email);
        user.setPasswordMD5(password);
        user.setFirstName("Ann");
        user.setLastName("Lee");
        // The action runs synchronously, so the account is stored when this returns.
        runAction(new Intent(app, AlarmService.class).setAction("register_email").putExtra("handledUser", user));
        // Sign-up is expected to make the new account the default user.
        return DatabaseManager.getInstance().getDefaultUser();
    }

    private void runAction(Intent intent) {
        run(AlarmService.class, intent);
    }

    private void run(Class<? extends IntentService> type, Intent intent) {
        // Runs the service's work on this thread, then idles the main looper so any work it posted
        // finishes.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the AlarmService action the screen started. */
    private void runAction(Activity screen, String action) {
        // Idling first lets the screen's posted work start its service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(screen).getNextStartedService();
        // Fails at once if the screen started a different action.
        assertEquals(action, service.getAction());
        runAction(service);
    }

    private static boolean isUser(UsersListAdapterLine line, User user) {
        // Lines without a user never match; users are compared by local id.
        return line.user != null && line.user.getId() == user.getId();
    }

    /** A family profile is added, listed in ManageUsersActivity, renamed and deleted there. */
    @Test
    public void familyProfileIsAddedListedEditedAndDeleted() throws Exception {
        User me = signUp("ann@example.com", "secret1");
        AddUserScreen add = Robolectric.setupActivity(AddUserScreen.class);
        // Selects the second tab before the name is typed.
        add.getActionBar().selectTab(add.getActionBar().getTabAt(1));
        add.nameText.setText("Tom");
        add.findViewById(R.id.add_user_btn_add).performClick();
        runAction(add, "add_internal_user");
        assertTrue(add.isFinishing());
        // The finished screen returns the saved profile in its result intent under internalUser.
        User tom = (User) shadowOf(add).getResultIntent().getSerializableExtra("internalUser");
        // Keyed by server id. The test reads this record again after later requests, so it relies
        // on the backend updating this same object.
        BackendData.UserRec rec = backend.getData().users.get(tom.getServerId());
        // The new profile is owned by the signed-up account.
        assertEquals(me.getServerId(), rec.ownerId);

        PreferencesScreenActivity settings = Robolectric.setupActivity(PreferencesScreenActivity.class);
        // The test reads the settings row's preference intent instead of clicking it.
        Intent open = settings.findPreference("settings_account_manageusers").getIntent();
        assertEquals(ManageUsersActivity.class.getName(), open.getComponent().getClassName());
        ManageUsersActivity manage = Robolectric.buildActivity(ManageUsersActivity.class, open).setup().get();
        ListView list = (ListView) manage.findViewById(R.id.usersList);
        int row = 0;
        // Scans the adapter from the top until it reaches Tom's line.
        while (!isUser((UsersListAdapterLine) list.getAdapter().getItem(row), tom)) {
            row++;
        }
        shadowOf(list).performItemClick(row);
        Intent edit = shadowOf(manage).getNextStartedActivity();
        assertEquals(AddDependentActivity.class.getName(), edit.getComponent().getClassName());

        AddDependentActivity screen = Robolectric.buildActivity(AddDependentActivity.class, edit).setup().get();
        ((EditText) screen.findViewById(R.id.edituser_username)).setText("Tommy");
        shadowOf(screen).clickMenuItem(R.id.save);
        runAction(screen, "update_internal_user");
        // The update also starts QueueService, which sends the change to the server; the backend
        // record is checked only after that runs.
        run(QueueService.class, shadowOf(app).getNextStartedService());
        assertEquals("Tommy", rec.profile.optString("fname"));

        // A fresh screen built from the same intent, since the first one has already saved.
        screen = Robolectric.buildActivity(AddDependentActivity.class, edit).setup().get();
        shadowOf(screen).clickMenuItem(R.id.delete);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runAction(screen, "delete_user");
        assertTrue(screen.isFinishing());
        assertTrue(rec.deleted);
        // Deletion removes the user locally as well as on the server.
        assertNull(DatabaseManager.getInstance().getUserById(tom.getId()));
    }

    /** My profile saves a new name, a picked avatar and a new password on the server. */
    @Test
    public void myProfileSavesNameAvatarAndPassword() throws Exception {
        User me = signUp("bob@example.com", "secret1");
        me.setGender(1);
        me.setBirthYear(1970);
        DatabaseManager.getInstance().updateUser(me);
        // Gender and birth year are stored, and the app's cached default user replaced, before the
        // screen opens.
        app.setDefaultUser(me);
        MyProfileActivity screen = Robolectric.setupActivity(MyProfileActivity.class);
        ((EditText) screen.findViewById(R.id.myprofile_firstname)).setText("Robert");
        screen.findViewById(R.id.edit_my_profile_background).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        GridView avatars = (GridView) picker.findViewById(R.id.user_grid_view);
        // Clicks grid position 1 with id 1, so the avatar sent must be Config.avatarResources[1].
        avatars.performItemClick(null, 1, 1);

        screen.findViewById(R.id.myprofile_change_pwd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) change.findViewById(R.id.password)).setText("newpass7");
        ((EditText) change.findViewById(R.id.retype_password)).setText("newpass7");
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One update_my_user action carries the name, the avatar and the password together.
        runAction(screen, "update_my_user");

        BackendData.UserRec rec = backend.getData().findByAccount("bob@example.com");
        assertEquals("Robert", rec.profile.optString("fname"));
        assertEquals(Config.avatarResources[1], rec.profile.optString("avatar"));
        // The server keeps the MD5 of the new password, compared here with the helper's hash.
        assertEquals(WebServiceHelper.md5("newpass7"), rec.passwordMD5);
        assertEquals("Robert", DatabaseManager.getInstance().getDefaultUser().getFirstName());
    }

    /** The phone contacts the invite screen reads. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor is built on the caller's projection, so a query must ask for exactly
            // seven columns or addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Every query gets the same two rows, Carl then Dana, whatever its selection.
            cursor.addRow(new Object[] {1, "Carl", 11, 0, "5550101", 2, "k1"});
            cursor.addRow(new Object[] {2, "Dana", 12, 0, "5550102", 2, "k2"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The settings row opens the invite screen; picked contacts get the invite text in one SMS intent. */
    @Test
    public void inviteFriendsSendsTheSmsToThePickedContacts() throws Exception {
        // Registered under the contacts authority, so the invite screen's contact queries reach
        // this provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        signUp("cy@example.com", "secret1");
        PreferencesScreenActivity settings = Robolectric.setupActivity(PreferencesScreenActivity.class);
        Intent open = settings.findPreference("settings_account_invitefriends").getIntent();
        InviteFriendsActivity screen = Robolectric.buildActivity(InviteFriendsActivity.class, open).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.invite_friends_list);
        // Contacts load asynchronously; this polls up to 100 times, 20 ms apart, until the list
        // has rows.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Position 1 is the second row, Dana, whose number 5550102 must appear in the SMS uri.
        shadowOf(list).performItemClick(1);
        screen.findViewById(R.id.invite_friends_button_invite).performClick();

        // Sending starts a single SENDTO intent and closes the screen.
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5550102", sms.getDataString());
        assertNotNull(sms.getStringExtra("sms_body"));
        assertTrue(screen.isFinishing());
    }
}
