/*
 * Robolectric tests that store a default user with one unscheduled medication, then log a dose
 * through MedListActivity in two ways: a list long-press leading into AddDoseActivity, or
 * TakeUnscheduledDialog shown directly. Each test then checks that exactly one item was stored for
 * the group, with status taken and a time near now. Activities are opened through open(), which
 * records their controllers so closeScreens can tear them down after each test. Started services
 * are drained by runStartedServices, so AlarmService work runs synchronously before the database
 * is checked.
 */
package com.zallavia.android.base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.fragments.TakeUnscheduledDialog;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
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

import java.util.ArrayList;
import java.util.List;

/** A dose on demand logged from the medication list is stored as taken now. */
@RunWith(RobolectricTestRunner.class)
public class AddDoseActivityTest {

    private DatabaseManager db;
    private User me;
    private ScheduleGroup group;
    /**
     * Controllers of every activity opened via open(), in opening order; closeScreens walks this
     * list.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** A default user and an as-needed medication (no reminders, no items yet). */
    @Before
    public void addOnDemandMedication() throws Exception {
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
        medicine.setName("Ibuprofen");
        medicine.setShape("tablet");
        medicine.setColor("orange3");
        g.setMedicine(medicine);
        g.setScheduled(false);
        db.addMedicine(medicine);
        db.addScheduleGroup(g);
        // The group is read back from the database rather than using g, so it carries what the
        // insert stored; get(0) relies on it being this user's only group.
        group = db.getAllUserGroups(me).get(0);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() drives the activity through create, start and resume before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The screens leave the app-wide bus, as they do when they pause. */
    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    private void runStartedServices() {
        Intent sent;
        // Each getNextStartedService call removes one intent from the queue, so the loop also
        // picks up services started while earlier ones were handled, and ends when the queue is
        // empty.
        while ((sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Intents for services other than AlarmService are taken off the queue but not run.
            if (AlarmService.class.getName().equals(sent.getComponent().getClassName())) {
                // handleIntent runs the service's work on the test thread, so its database writes
                // are finished when this returns.
                Robolectric.buildIntentService(AlarmService.class, sent).create().handleIntent();
            }
            // Runs main-looper work posted by the service before the next queued intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void assertOneDoseTakenNow() {
        List<ScheduleItem> items = db.getGroupItems(group);
        assertEquals(1, items.size());
        assertEquals("taken", items.get(0).getStatus());
        // The tolerance is 2 * 60 * 1000 = 120000 ms on either side of the current time.
        assertTrue(Math.abs(System.currentTimeMillis() - items.get(0).getActualDateTime().getTime()) < 2 * 60 * 1000);
    }

    @Test
    public void longPressInTheListLogsADoseTakenNow() throws Exception {
        MedListActivity list = open(MedListActivity.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // Polls at most 100 times at 20 ms, about 2 s, idling the looper each time.
        for (int wait = 0; wait < 100 && rows.getCount() == 0; wait++) {   // the groups load off the main thread
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Invokes the listener directly on row 0, the single group row, with id 0.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);

        // The long-press starts AddDoseActivity for a result; its intent is reused to open that
        // screen as the list would.
        Intent addDose = shadowOf(list).getNextStartedActivityForResult().intent;
        AddDoseActivity screen = open(AddDoseActivity.class, addDose);
        // Pressing done saves the dose; any AlarmService intent it starts is run on the next line.
        shadowOf(screen).clickMenuItem(R.id.done);
        runStartedServices();

        assertOneDoseTakenNow();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void takeNowFromTheUnscheduledDialogIsStoredAsTaken() throws Exception {
        MedListActivity list = open(MedListActivity.class, null);
        // The dialog is shown directly on the list's fragment manager instead of through the
        // long-press.
        TakeUnscheduledDialog.newInstance(group, true).show(list.getFragmentManager(), TakeUnscheduledDialog.tag);
        // Idling lets the fragment transaction run, so the dialog exists before getLatestDialog is
        // called.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();

        assertOneDoseTakenNow();
    }
}
