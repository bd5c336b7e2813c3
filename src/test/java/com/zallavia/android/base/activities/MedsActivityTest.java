/*
 * Drives the add-medication card wizard in MODE_NEW under Robolectric with the real database. Each
 * test first saves a default user and opens the wizard. Two tests type a name and step through the
 * cards with the floating button, advancing the main looper one second after each step so delayed
 * posts run. They then press done and run the AlarmService intents the wizard started, and read
 * the stored groups and items for that user. The other test recreates the activity to check that
 * the button still moves the wizard on afterwards.
 */
package com.zallavia.android.base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.pain.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** The card wizard stores the medication its cards describe. */
@RunWith(RobolectricTestRunner.class)
public class MedsActivityTest {

    @Test
    public void medicationAddedThroughTheCardsIsStoredWithItsItems() throws Exception {
        DatabaseManager db = DatabaseManager.getInstance();
        User me = addMe();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MedsActivity.class).putExtra(MedsActivity.ACTIVITY_MODE, MedsActivity.MODE_NEW);
        MedsActivity wizard = Robolectric.buildActivity(MedsActivity.class, intent).setup().get();

        ((EditText) wizard.findViewById(R.id.med_card_name)).setText("Aspirin");
        for (int card = 0; card < 3; card++) {   // reminder, shape and colour, success
            wizard.findViewById(R.id.buttonFab).performClick();
            // idleFor advances the looper clock by one second, so posts delayed up to that time
            // run as well as ready ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        wizard.findViewById(R.id.buttonMore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Done queues AlarmService intents; the stored group is checked only after
        // runStartedAlarmServices has run them.
        shadowOf(wizard).clickMenuItem(R.id.action_done);
        runStartedAlarmServices();

        List<ScheduleGroup> groups = db.getAllUserGroups(me);
        assertEquals(1, groups.size());
        assertEquals("Aspirin", db.getGroupData(groups.get(0)).getMedicine().getName());
        assertFalse(db.getGroupItems(groups.get(0)).isEmpty());
        // The wizard finishes itself after done.
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void fabStillOpensTheReminderCardAfterTheScreenIsRotated() throws Exception {
        addMe();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MedsActivity.class).putExtra(MedsActivity.ACTIVITY_MODE, MedsActivity.MODE_NEW);
        ActivityController<MedsActivity> controller = Robolectric.buildActivity(MedsActivity.class, intent).setup();

        // recreate destroys the activity and builds a new one, as a rotation would; get()
        // afterwards returns the new instance.
        controller.recreate();   // rotation
        MedsActivity wizard = controller.get();
        wizard.findViewById(R.id.buttonFab).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // the FAB on the recreated screen moves the wizard on to the reminder card
        View reminderBody = wizard.findViewById(R.id.containerReminder).findViewById(R.id.body_layout);
        assertEquals(View.VISIBLE, reminderBody.getVisibility());
    }

    @Test
    public void nuvaRingSetUpFromItsNameIsStoredWithRingItemsAtItsHour() throws Exception {
        DatabaseManager db = DatabaseManager.getInstance();
        User me = addMe();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MedsActivity.class).putExtra(MedsActivity.ACTIVITY_MODE, MedsActivity.MODE_NEW);
        MedsActivity wizard = Robolectric.buildActivity(MedsActivity.class, intent).setup().get();

        EditText name = (EditText) wizard.findViewById(R.id.med_card_name);
        // Focus is taken before typing, so that clearing it later counts as a focus loss, which
        // brings up the set-up offer.
        name.requestFocus();
        name.setText("NuvaRing");
        for (int card = 0; card < 3; card++) {   // reminder, shape and colour, success
            wizard.findViewById(R.id.buttonFab).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        wizard.findViewById(R.id.buttonMore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // leaving the name field offers the NuvaRing set-up, which the user accepts
        name.clearFocus();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(wizard).clickMenuItem(R.id.action_done);
        runStartedAlarmServices();

        // the 21/7 ring cycle is stored and its insert and removal items all fall at 08:00
        List<ScheduleGroup> groups = db.getAllUserGroups(me);
        assertEquals(1, groups.size());
        ScheduleGroup group = db.getGroupData(groups.get(0));
        assertEquals("NuvaRing", group.getMedicine().getName());
        // pillDaysNum holds the 21 days of the cycle.
        assertEquals(21, group.getCycleData().pillDaysNum);
        List<ScheduleItem> items = db.getGroupItems(groups.get(0));
        assertFalse(items.isEmpty());
        for (ScheduleItem item : items) {
            assertTrue(item.isNuvaRingItem());
            Calendar at = Calendar.getInstance();
            at.setTime(item.getActualDateTime());
            // The hour and minute are read through Calendar in the default time zone.
            assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(0, at.get(Calendar.MINUTE));
        }
        assertTrue(wizard.isFinishing());
    }

    /** The default user, who owns the medications the wizard adds. */
    private static User addMe() throws Exception {
        User me = new User();
        me.setDefaultUser(true);
        me.setRelationType(User.RELATION_TYPE.ME);
        me.setActive(true);
        me.setFirstName("Ann");
        DatabaseManager.getInstance().addUserOrUpdateById(me);
        return me;
    }

    /** Runs the AlarmService requests the screen started, as Android would. */
    private static void runStartedAlarmServices() {
        Intent sent;
        // Polls until the started-service queue is empty; intents for other services are
        // discarded, and the main looper is not idled between runs.
        while ((sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (AlarmService.class.getName().equals(sent.getComponent().getClassName())) {
                // handleIntent runs each AlarmService intent synchronously on this thread.
                Robolectric.buildIntentService(AlarmService.class, sent).create().handleIntent();
            }
        }
    }
}
