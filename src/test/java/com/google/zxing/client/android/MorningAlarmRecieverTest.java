/*
 * Checks the morning broadcast receiver against the database. With nothing stored, a direct
 * onReceive posts no notification. After a default user, a medicine, its group and one pending
 * dose later today are added, the morning alarm armed through ScheduleHelper is fired and exactly
 * one notification is expected. The DatabaseManager singleton is cleared after the test so later
 * tests start from a new one.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.ScheduleHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

/** The morning broadcast notifies only when doses remain today. */
@RunWith(RobolectricTestRunner.class)
public class MorningAlarmRecieverTest {

    /**
     * Clears DatabaseManager's static instance by reflection so the next test's getInstance
     * creates a new manager.
     */
    @After
    public void forgetManager() throws Exception {
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void notifiesOnlyWhenADoseRemainsToday() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs against an empty database, with an empty intent.
        new MorningAlarmReciever().onReceive(context, new Intent());
        assertEquals(0, Shadows.shadowOf(nm).size());

        DatabaseManager db = DatabaseManager.getInstance();
        User user = new User();
        user.setDefaultUser(true);
        db.addUserOrUpdateById(user);
        Medicine medicine = new Medicine();
        medicine.setName("Aspirin");
        db.addMedicine(medicine);
        ScheduleGroup group = new ScheduleGroup();
        group.setUser(user);
        group.setMedicine(medicine);
        db.addScheduleGroup(group);
        Calendar endOfDay = Calendar.getInstance();
        endOfDay.set(Calendar.HOUR_OF_DAY, 23);
        endOfDay.set(Calendar.MINUTE, 59);
        endOfDay.set(Calendar.SECOND, 0);
        ScheduleItem item = new ScheduleItem();
        item.setGroup(group);
        item.setStatus(ScheduleItem.STATUS_PENDING);
        // The dose time is 23:59:00 today, or one second from now if that is later: run at 14:00
        // it is 23:59:00, and run at 23:59:30 it is 23:59:31.
        item.setActualDateTime(new Date(Math.max(endOfDay.getTimeInMillis(), System.currentTimeMillis() + 1000)));
        db.addSchedule(item);

        // the daily alarm the settings arm, fired as AlarmManager would
        new ScheduleHelper(RuntimeEnvironment.getApplication()).setMorningAlarm(true, System.currentTimeMillis());
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Firing delivers the alarm's broadcast; idling the main looper then runs the work it
        // posted before the notifications are counted.
        Shadows.shadowOf(am).fireAlarm(Shadows.shadowOf(am).peekNextScheduledAlarm());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Shadows.shadowOf(nm).size());
    }
}
