/*
 * Drives the medication details screen under Robolectric against the real database, with
 * AlarmService intents run on the test thread. Setup saves one user and one scheduled group
 * through AlarmService, then reads the group back from the database. Each test opens the screen
 * with that group and clicks its buttons or dialogs. It then drains the main looper and the
 * started services before checking the stored group, its schedule items or the feed. Teardown only
 * closes the screen held in the shared field, so a test that opens a second screen must destroy
 * the first one itself.
 */
package com.zallavia.android.base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.fragments.PreRefillDialogFragment;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.pain.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/** The details screen's suspend/resume and refill go through AlarmService and the DB. */
@RunWith(RobolectricTestRunner.class)
public class MedDetailsActivityTest {

    private DatabaseManager db;
    private User me;
    /**
     * Replaced when a reopened screen must see the group's latest stored state, since openDetails
     * sends whatever this field holds.
     */
    private ScheduleGroup group;
    /**
     * Controller of the screen opened last by openDetails; teardown destroys it, so every test
     * must open the screen at least once.
     */
    private ActivityController<MedDetailsActivity> screen;

    /** A default user and a continuous three-times-a-day medication saved by AlarmService. */
    @Before
    public void addMedication() throws Exception {
        db = DatabaseManager.getInstance();
        me = new User();
        me.setDefaultUser(true);
        me.setRelationType(User.RELATION_TYPE.ME);
        me.setActive(true);
        me.setFirstName("Ann");
        db.addUserOrUpdateById(me);
        ScheduleGroup g = new ScheduleGroup();
        g.setUser(me);
        Medicine medicine = new Medicine();
        medicine.setName("Aspirin");
        medicine.setShape("tablet");
        medicine.setColor("orange3");
        g.setMedicine(medicine);
        g.setScheduled(true);
        g.setContinues(true);
        g.setDays(127);
        g.setEveryXDays(1);
        g.setDaysToTake(30);
        g.setStartDate(new Date());
        // Called with the same count, 3, that the next line stores as the day consumption.
        GeneralHelper.generateTimeQuantString(3, g);
        g.setDayConsumption(3);
        // The group reaches the database only through the set_med_and_group action, which also
        // creates its schedule items; startService only queues the intent, and runStartedServices
        // runs it.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), AlarmService.class)
                .setAction("set_med_and_group").putExtra("handledScheduledGroup", g));
        runStartedServices();
        // Read back from the database so the tests work with the stored copy and its id.
        group = db.getAllUserGroups(me).get(0);
    }

    /** The screen leaves the app-wide bus, as it does when it stops. */
    @After
    public void closeDetails() {
        screen.pause().stop().destroy();
    }

    private void runStartedServices() {
        Intent sent;
        // Polls until the started-service queue is empty, so services started while one is being
        // handled are run too.
        while ((sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Intents for other services are taken off the queue but not run.
            if (AlarmService.class.getName().equals(sent.getComponent().getClassName())) {
                // handleIntent runs the service's work on this thread, so it is finished when the
                // call returns.
                Robolectric.buildIntentService(AlarmService.class, sent).create().handleIntent();
            }
            // Lets main-thread work posted by the service run; that work may start further
            // services, which the next loop turn picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private MedDetailsActivity openDetails() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MedDetailsActivity.class).putExtra("group", group);
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and can be clicked.
        screen = Robolectric.buildActivity(MedDetailsActivity.class, intent).setup();
        return screen.get();
    }

    private int futurePendingItems() throws Exception {
        int count = 0;
        for (ScheduleItem item : db.getGroupItems(group)) {
            // An item counts only if it is later than now and still has status pending; any other
            // status or a past time adds 0.
            count += item.getActualDateTime().after(new Date()) && "pending".equals(item.getStatus()) ? 1 : 0;
        }
        return count;
    }

    private void pressOk() {
        // Takes the dialog shown last; if none is showing, the click is skipped and only the
        // looper and services are drained.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Idling first lets the click's posted work start its services, which the drain then runs,
        // so database writes are done before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    /** An active medication offers Suspend only, a suspended one Resume only. */
    @Test
    public void suspendThenResumeChangesTheGroupAndItsItems() throws Exception {
        // Guards the later check for zero: setup must have produced future pending items.
        assertTrue(futurePendingItems() > 0);
        MedDetailsActivity details = openDetails();
        assertTrue(details.findViewById(R.id.med_details_btn_suspend).isShown());
        assertFalse(details.findViewById(R.id.med_details_btn_resume).isShown());

        details.findViewById(R.id.med_details_btn_suspend).performClick();
        // The click shows a confirmation dialog; idling lets it appear before pressOk looks for
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        pressOk();
        assertTrue(db.getScheduleGroupById(group.getId()).isSuspended());
        assertEquals(0, futurePendingItems());
        // Destroyed here because openDetails overwrites the screen field, and teardown would then
        // only close the second screen.
        screen.pause().stop().destroy();
        // The reopened screen must get the suspended group, so the intent carries a fresh copy
        // loaded from the database.
        group = db.getGroupData(db.getScheduleGroupById(group.getId()));
        details = openDetails();
        assertFalse(details.findViewById(R.id.med_details_btn_suspend).isShown());
        assertTrue(details.findViewById(R.id.med_details_btn_resume).isShown());

        details.findViewById(R.id.med_details_btn_resume).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pressOk();
        assertFalse(db.getScheduleGroupById(group.getId()).isSuspended());
        assertTrue(futurePendingItems() > 0);
    }

    @Test
    public void refillFromThePreRefillPromptSetsThePillsInStock() throws Exception {
        MedDetailsActivity details = openDetails();
        PreRefillDialogFragment.newInstance(group).show(details.getFragmentManager(), "prerefill");
        shadowOf(Looper.getMainLooper()).idle();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog refill = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) refill.findViewById(R.id.refill_screen_qunatity)).setText("30");
        pressOk();

        // The delta is zero, so the stock must be exactly the 30 entered in the form.
        assertEquals(30f, db.getScheduleGroupById(group.getId()).getCurrentPills(), 0f);
    }

    /** Last taken reads as a time of day, not as an appointment. */
    @Test
    public void lastTakenTodayReadsTodayAt() throws Exception {
        ScheduleItem taken = db.getGroupItems(group).get(0);
        taken.setStatus("taken");
        // One second in the past, so the screen has a last-taken time from today.
        taken.setActualDateTime(new Date(System.currentTimeMillis() - 1000));
        db.updateSchedule(taken);
        MedDetailsActivity details = openDetails();

        String shown = ((TextView) details.findViewById(R.id.med_details_lasttkn_date)).getText().toString();
        // The expected text is formatted with the same string resource and time format that the
        // screen uses.
        assertEquals(details.getString(R.string.ntf_appointment_msg,
                StringHelper.getTimeFormat(details).format(taken.getActualDateTime())), shown);
        // The prefix check also pins the wording, which the resource comparison alone would not.
        assertTrue(shown, shown.startsWith("today at "));
    }

    /** A dose that brings the pills in stock down to the refill reminder (10) puts a refill card in the feed; refilling takes it off. */
    @Test
    public void lowStockPutsARefillCardInTheFeedUntilRefilled() throws Exception {
        group.setCurrentPills(11);
        group.setDefaultPills(30);
        db.updateScheduleGroup(group);
        MedDetailsActivity details = openDetails();
        details.findViewById(R.id.med_details_btn_take).performClick();
        // The take button starts AddDoseActivity for a result; its intent is reused to build that
        // screen here, because Robolectric does not launch it.
        Intent addDose = shadowOf(details).getNextStartedActivityForResult().intent;
        ActivityController<AddDoseActivity> dose = Robolectric.buildActivity(AddDoseActivity.class, addDose).setup();
        shadowOf(dose.get()).clickMenuItem(R.id.done);
        // Tearing the dose screen down and draining services lets the confirmed dose reach the
        // stock and the feed before the asserts.
        dose.pause().stop().destroy();
        runStartedServices();
        assertEquals(1, db.getAllFeedDbItems().size());
        // The card's unique id embeds the group id, which ties it to this group.
        assertEquals("refill group: " + group.getId(), db.getAllFeedDbItems().get(0).getUniqueId());

        details.findViewById(R.id.med_details_btn_refill).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.refill_screen_qunatity)).setText("30");
        pressOk();
        assertTrue(db.getAllFeedDbItems().isEmpty());
    }
}
