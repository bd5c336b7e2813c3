/*
 * Sends a single action to AlarmService for one overdue dose and reads that dose back from the
 * database. Each test first stores an active default user, a medicine and a group holding 10 of 30
 * pills. It then adds two pending doses of quantity 2, one a minute ago and one an hour ahead. No
 * backend runs here. forgetManager clears DatabaseManager's static instance after each test.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.zallavia.android.base.client.enums.WebRequestType;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.Date;

/** A dose acted on through AlarmService (the app's MyApplication opens the database). */
@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {

    private DatabaseManager db;
    private ScheduleItem dose;
    private ScheduleItem later;

    @Before
    public void addDoses() throws Exception {
        db = DatabaseManager.getInstance();
        User user = new User();
        user.setDefaultUser(true);
        user.setActive(true);
        db.addUserOrUpdateById(user);
        Medicine medicine = new Medicine();
        medicine.setName("Aspirin");
        db.addMedicine(medicine);
        ScheduleGroup group = new ScheduleGroup();
        group.setUser(user);
        group.setMedicine(medicine);
        group.setCurrentPills(10);
        group.setDefaultPills(30);
        db.addScheduleGroup(group);
        long now = System.currentTimeMillis();
        // dose is the one every action targets. later exists so the tests can check which alarm
        // gets armed next.
        dose = addItem(group, now - 60000);
        later = addItem(group, now + 3600000);
    }

    private ScheduleItem addItem(ScheduleGroup group, long time) throws Exception {
        ScheduleItem item = new ScheduleItem();
        item.setGroup(group);
        item.setStatus(ScheduleItem.STATUS_PENDING);
        item.setQuantity(2);
        item.setOriginalDateTime(new Date(time));
        item.setActualDateTime(new Date(time));
        db.addSchedule(item);
        return item;
    }

    @After
    public void forgetManager() throws Exception {
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private ScheduleItem send(String action, Intent intent) throws Exception {
        intent.setAction(action);
        // Every action names dose through the handledAlarmId extra.
        intent.putExtra("handledAlarmId", dose.getId());
        Robolectric.buildIntentService(AlarmService.class, intent).create().get().onHandleIntent(intent);
        // Reads the dose again from the database rather than from the in-memory object, so the
        // stored state is what gets checked.
        return db.getScheduleDataById(dose.getId());
    }

    private long nextAlarmAt() {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The trigger time of the alarm that Robolectric's AlarmManager shadow reports as next.
        return Shadows.shadowOf(am).getNextScheduledAlarm().triggerAtTime;
    }

    @Test
    public void takeAtChosenTimeMarksTakenLowersStockQueuesAndArmsNext() throws Exception {
        // Thirty seconds ago, which lies between the dose's time and now. So the stored time can
        // only have come from the take_time_ms extra.
        long chosen = System.currentTimeMillis() - 30000;
        ScheduleItem taken = send("take", new Intent().putExtra("take_time_ms", chosen));

        assertEquals(ScheduleItem.STATUS_TAKEN, taken.getStatus());
        assertEquals(chosen, taken.getActualDateTime().getTime());
        // The group had 10 pills, and the dose's quantity of 2 leaves 8.
        assertEquals(8f, db.getScheduleGroupById(taken.getGroup().getId()).getCurrentPills(), 0f);
        assertTrue(db.checkWsQueueItemExists(WebRequestType.UPDATEITEM));
        // With the overdue dose taken, the next armed alarm is the later dose's time.
        assertEquals(later.getActualDateTime().getTime(), nextAlarmAt());
    }

    @Test
    public void skipThenUndoRestoresPending() throws Exception {
        // Both sends act on the same dose, so the second one starts from the dismissed state.
        assertEquals(ScheduleItem.STATUS_DISMISSED, send("dismiss", new Intent()).getStatus());
        assertEquals(ScheduleItem.STATUS_PENDING, send("pending", new Intent()).getStatus());
    }

    @Test
    public void snoozeMovesTheDoseAndArmsItsAlarm() throws Exception {
        long before = System.currentTimeMillis();
        ScheduleItem snoozed = send("snooze", new Intent().putExtra("alarm_snooze_min", 5));

        assertEquals(ScheduleItem.STATUS_SNOOZE, snoozed.getStatus());
        // Only a lower bound: 5 minutes is 300,000 ms after before, and more time may pass before
        // the snooze is applied.
        assertTrue(snoozed.getActualDateTime().getTime() >= before + 5 * 60000);
        assertEquals(snoozed.getActualDateTime().getTime(), nextAlarmAt());
    }
}
