/*
 * Checks DatabaseManager's writes and reads against the database the application opens. It covers
 * users added by id or matched by server id, a group with its medicine and schedule items, and a
 * protocol with its user. Each test takes the manager in setup and clears its static instance
 * afterwards, and addUser is the shared way to store users.
 */
package com.zallavia.android.base.db;

import static org.junit.Assert.assertEquals;

import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.Protocol;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.client.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The application (MyApplication, from the manifest) opens the database in onCreate; each test
 * gets a fresh application and database.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private DatabaseManager db;

    @Before
    public void openManager() {
        // getInstance returns the manager the application set up for this test's database.
        db = DatabaseManager.getInstance();
    }

    @After
    public void forgetManager() throws Exception {
        // init() may run once per process, but each test starts a new application.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Without this, the next test's getInstance would return the manager tied to this test's
        // application and database.
        instance.set(null, null);
    }

    private User addUser(boolean isDefault, int serverId, String name) throws Exception {
        User user = new User();
        user.setDefaultUser(isDefault);
        // Only friends get a relation type; the default user is left without one.
        if (!isDefault) {
            user.setRelationType(User.RELATION_TYPE.MED_FRIEND);
        }
        user.setActive(true);
        user.setServerId(serverId);
        user.setFirstName(name);
        db.addUserOrUpdateById(user);
        return user;
    }

    @Test
    public void defaultUserAndGroupWithItemsAreSavedAndReadBack() throws Exception {
        addUser(true, 11, "Ann");
        // The application's default user is the one addUser stored with isDefault true.
        User me = ((MyApplication) RuntimeEnvironment.getApplication()).getDefaultUser();
        assertEquals("Ann", me.getFirstName());

        Medicine medicine = new Medicine();
        medicine.setName("Aspirin");
        // The medicine is stored before the group that refers to it.
        db.addMedicine(medicine);
        ScheduleGroup group = new ScheduleGroup();
        group.setUser(me);
        group.setMedicine(medicine);
        db.addScheduleGroup(group);
        long now = System.currentTimeMillis();
        ScheduleItem first = new ScheduleItem();
        ScheduleItem second = new ScheduleItem();
        for (ScheduleItem item : Arrays.asList(first, second)) {
            item.setGroup(group);
            item.setStatus("pending");
        }
        first.setActualDateTime(new Date(now + 60000));
        second.setActualDateTime(new Date(now + 120000));
        // The items fall 1 and 2 minutes after now, inside the 3 minute window queried below, so
        // both are returned.
        db.addScheduleList(Arrays.asList(first, second));

        List<ScheduleGroup> groups = db.getAllUserGroups(me);
        assertEquals(1, groups.size());
        assertEquals("Aspirin", groups.get(0).getMedicine().getName());
        List<ScheduleItem> items = db.getScheduleByDate(new Date(now), new Date(now + 180000), me, true);
        assertEquals(2, items.size());
        // items.get(0) is expected to belong to the group; both items do, so either order passes.
        assertEquals(group.getId(), items.get(0).getGroup().getId());
    }

    @Test
    public void addUserOrUpdateByServerIdUpdatesTheStoredRow() throws Exception {
        addUser(false, 7, "Ann");
        User fromServer = new User();
        fromServer.setRelationType(User.RELATION_TYPE.MED_FRIEND);
        fromServer.setServerId(7);
        fromServer.setFirstName("Beth");

        // Server id 7 matches the stored friend, so that row is updated rather than a second user
        // added, and it takes the name just set.
        db.addUserOrUpdateByServerId(fromServer);

        assertEquals(1, db.getAllUsers().size());
        assertEquals("Beth", db.getUserByServerId(7).getFirstName());
    }

    @Test
    public void getProtocolByServerIdAttachesTheProtocolsUser() throws Exception {
        addUser(true, 1, "Me");
        User friend = addUser(false, 2, "Friend");
        Protocol protocol = new Protocol();
        protocol.setServerId(30);
        protocol.setUser(friend);
        db.addProtocol(protocol);

        // The protocol is looked up by its server id 30, and it comes back with the friend set on
        // it, name included.
        assertEquals("Friend", db.getProtocolByServerId(30).getUser().getFirstName());
    }
}
