/*
 * Runs AlarmService actions under Robolectric against a locally started BackendServer and checks
 * their effects in the database, the backend's stored data, the broadcasts and the event bus.
 * Before each test, setUp starts the backend and creates a default guest user, then registers it
 * through the backend. It also subscribes the test to the bus, so any UserInvitedEvent ends up in
 * events. Teardown undoes this in reverse and clears DatabaseManager's static instance, so the
 * next test gets a new manager.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.squareup.otto.Subscribe;
import com.zallavia.android.base.client.net.response.handlers.RegisterGuest;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.UserInvitedEvent;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;
import com.zallavia.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** AlarmService actions that talk to the backend replacement, and the schedule split. */
@RunWith(RobolectricTestRunner.class)
public class AlarmServiceActionsTest {

    /**
     * One day in milliseconds, 86,400,000. The product is a long because its last factor is 1000L.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private BackendServer backend;
    private Application app;
    private User me;
    private final List<Object> events = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // start() returns the server itself, which is kept so tearDown can stop it.
        backend = new BackendServer(BackendServer.configuredPort()).start();
        RegisterGuest.createDefaulUser(app);
        // Registration must succeed here, so a backend problem fails the setup rather than a later
        // assertion. me is read only after this step.
        assertEquals(REQUEST_RESULT.SUCCESS, RegisterGuest.createRegisterGuestRequest(app).runBlocking(app));
        me = DatabaseManager.getInstance().getDefaultUser();
        // Subscribes onInvited. The matching unregister in tearDown keeps an old test instance
        // from collecting a later test's events.
        BusProvider.getInstance().register(this);
    }

    @After
    public void tearDown() throws Exception {
        BusProvider.getInstance().unregister(this);
        backend.stop();
        // Nulls the private static instance by reflection, so the next getInstance builds a new
        // manager.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Subscribe
    public void onInvited(UserInvitedEvent event) {
        events.add(event);
    }

    private void send(Intent intent) {
        // create() runs the service's onCreate. onHandleIntent is then called directly on the test
        // thread instead of on the IntentService worker.
        Robolectric.buildIntentService(AlarmService.class, intent).create().get().onHandleIntent(intent);
    }

    /**
     * Builds the group without storing it; only its medicine is added to the database. It is twice
     * a day at 8:00 and 20:00 for ten days, every day.
     */
    private ScheduleGroup newGroup(Date start) throws Exception {
        ScheduleGroup group = new ScheduleGroup();
        group.setUser(me);
        Medicine medicine = new Medicine();
        medicine.setName("Ibuprofen");
        DatabaseManager.getInstance().addMedicine(medicine);
        group.setMedicine(medicine);
        group.setStartDate(start);
        group.setConsumptionHoursString("8:00,20:00");
        group.setDayConsumption(2);
        group.setDaysToTake(10);
        group.setEveryXDays(1);
        group.setDays(127);
        group.setScheduled(true);
        group.setStatus(ScheduleGroup.GroupStatus.ACTIVE);
        return group;
    }

    @Test
    public void addMedFriendPostsTheBackendsInviteCode() throws Exception {
        User friend = new User();
        friend.setName("Dana");
        // syncAllMeds is set true so the backend's stored invite can be checked for it below.
        send(new Intent("add_med_friend").putExtra("user", friend).putExtra("syncAllMeds", true));

        // The first event on the bus. If none was posted, get(0) throws and the test fails.
        UserInvitedEvent event = (UserInvitedEvent) events.get(0);
        assertTrue(event.successs);
        // The invite code from the event is the key in both the backend's invites and the local
        // pending users.
        assertTrue(backend.getData().invites.get(event.inviteCode).syncAllMeds);
        assertTrue(DatabaseManager.getInstance().getAllPendingUsers().containsKey(event.inviteCode));
    }

    @Test
    public void fullSyncBlockingBroadcastsStartAndEndAndRestoresTheGroup() throws Exception {
        ScheduleGroup group = newGroup(new Date());
        // The group is only sent to the backend and never added locally. So the single group found
        // after the full sync must have come back from the backend.
        group.setId(7);
        assertEquals(REQUEST_RESULT.SUCCESS,
                WebServiceHelper.createScheduleGroupAndMedicineJsonRequest(group, "[]", 0, app).runBlocking(app));

        send(new Intent("ACTION_FULLSYNC_BLOCKING"));

        List<Intent> broadcasts = Shadows.shadowOf(app).getBroadcastIntents();
        assertEquals(AlarmService.BROADCAST_FULLSYNC_START, broadcasts.get(0).getAction());
        // Only the first and last broadcasts are checked; any broadcasts in between are ignored.
        assertEquals(AlarmService.BROADCAST_FULLSYNC_END, broadcasts.get(broadcasts.size() - 1).getAction());
        List<ScheduleGroup> groups = DatabaseManager.getInstance().getAllUserGroups(me);
        assertEquals(1, groups.size());
        assertEquals("Ibuprofen", groups.get(0).getMedicine().getName());
    }

    @Test
    public void scheduleChangeSplitsTheGroupAtItsLastHandledItem() throws Exception {
        DatabaseManager db = DatabaseManager.getInstance();
        // The group starts two days ago. It gets a handled taken dose one day back and a pending
        // dose one day ahead.
        ScheduleGroup group = newGroup(new Date(System.currentTimeMillis() - 2 * DAY));
        db.addScheduleGroup(group);
        ScheduleItem taken = addItem(group, System.currentTimeMillis() - DAY, ScheduleItem.STATUS_TAKEN, true);
        ScheduleItem open = addItem(group, System.currentTimeMillis() + DAY, ScheduleItem.STATUS_PENDING, false);
        // Marks the taken dose as the point where the group is split.
        group.setLastInternalScheduleBeforeDelete(taken);

        send(new Intent("delete_group_next_items_and_create").putExtra(AlarmService.EXTRA_GROUP, group));

        assertEquals(null, db.getScheduleDataById(open.getId()));
        List<ScheduleItem> parentItems = db.getGroupItems(group);
        assertEquals(1, parentItems.size());
        assertEquals(taken.getId(), parentItems.get(0).getId());
        // Reloads the parent from the database to follow its child link, then loads the child
        // group by that id.
        ScheduleGroup child = db.getScheduleGroupById(db.getScheduleGroupById(group.getId()).getChildGroup().getId());
        assertNotEquals(group.getId(), child.getId());
        List<ScheduleItem> childItems = db.getGroupItems(child);
        // from now to the group's tenth day, twice a day
        assertTrue(childItems.size() >= 14 && childItems.size() <= 16);
        // Every dose of the new group must fall after the last handled dose.
        for (ScheduleItem item : childItems) {
            assertTrue(item.getActualDateTime().after(taken.getActualDateTime()));
        }
    }

    /**
     * Stores a dose whose original and actual times are both time, with a quantity of one.
     */
    private static ScheduleItem addItem(ScheduleGroup group, long time, String status, boolean handled) throws Exception {
        ScheduleItem item = new ScheduleItem();
        item.setGroup(group);
        item.setStatus(status);
        item.setHandled(handled);
        item.setQuantity(1);
        item.setOriginalDateTime(new Date(time));
        item.setActualDateTime(new Date(time));
        DatabaseManager.getInstance().addSchedule(item);
        return item;
    }
}
