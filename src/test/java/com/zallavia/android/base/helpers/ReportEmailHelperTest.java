/*
 * Robolectric test of ReportEmailHelper. It stores a default user, one unscheduled medicine group
 * and three doses, then builds a report for the last 30 days. It checks which doses the report
 * keeps and how many are taken, and then renders the email's list line for the group. After each
 * test the DatabaseManager singleton is cleared by reflection, so the next getInstance builds a
 * new one.
 */
package com.zallavia.android.base.helpers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ReportGroup;
import com.zallavia.android.base.dataobjects.ReportMedItem;
import com.zallavia.android.base.dataobjects.ReportObject;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

/** The report data and the email line for a user's medication. */
@RunWith(RobolectricTestRunner.class)
public class ReportEmailHelperTest {

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000. The 24L makes the whole product
     * long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @After
    public void forgetManager() throws Exception {
        // The singleton field is private, so it is reached through reflection. Without clearing
        // it, a later test would get this test's instance back.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Stores one dose of the group at the given epoch milliseconds, with the planned and actual
     * times equal.
     */
    private static void addItem(DatabaseManager db, ScheduleGroup group, long at, String status) throws Exception {
        ScheduleItem item = new ScheduleItem();
        item.setGroup(group);
        item.setStatus(status);
        item.setOriginalDateTime(new Date(at));
        item.setActualDateTime(new Date(at));
        db.addSchedule(item);
    }

    @Test
    public void reportHoldsTheDosesOfTheChosenDatesAndTheEmailLineNamesTheMed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseManager db = DatabaseManager.getInstance();
        User me = new User();
        me.setDefaultUser(true);
        me.setActive(true);
        me.setFirstName("Ann");
        db.addUserOrUpdateById(me);
        // The user is read back through the application, so me is the stored default user that the
        // group and the report then use.
        me = ((MyApplication) context).getDefaultUser();
        Medicine medicine = new Medicine();
        medicine.setName("Aspirin");
        db.addMedicine(medicine);
        ScheduleGroup group = new ScheduleGroup();
        group.setUser(me);
        group.setMedicine(medicine);
        // Because the group is unscheduled, the email line below shows the on-demand label.
        group.setScheduled(false);
        db.addScheduleGroup(group);
        long now = System.currentTimeMillis();
        addItem(db, group, now - 2 * DAY, "taken");
        addItem(db, group, now - 3 * DAY, "missed");
        // At 40 days back, this dose lies before the 30-day window, so only the doses from 2 and 3
        // days ago are counted.
        addItem(db, group, now - 40 * DAY, "taken");

        Calendar from = Calendar.getInstance();
        from.add(Calendar.DATE, -30);
        ReportObject report = ReportEmailHelper.generateReportObject("Ann", me, from, Calendar.getInstance(), null, false, context);

        assertEquals(1, report.medications.size());
        ReportGroup med = report.medications.get(0);
        assertEquals("Aspirin", med.name);
        // Two doses fall in range: the one taken 2 days ago and the one missed 3 days ago.
        assertEquals(2, med.adherence.size());
        int taken = 0;
        for (ReportMedItem dose : med.adherence) {
            // The sum of st over the two doses must come to 1, one taken and one missed.
            taken += dose.st;
        }
        assertEquals(1, taken);
        // The start date is kept in whole seconds: the milliseconds of from divided by 1000, with
        // the remainder dropped.
        assertEquals(from.getTimeInMillis() / 1000, report.reportStartDate);

        String line = ReportEmailHelper.populateMedListLine(group, ReportEmailHelper.getMedLineTemplate(context), false, context);
        // The template gives an li element holding the name, a colon and the on-demand label in
        // lower case.
        assertEquals("<li>Aspirin: " + context.getString(R.string.label_ondemand).toLowerCase() + "</li>", line);
    }
}
