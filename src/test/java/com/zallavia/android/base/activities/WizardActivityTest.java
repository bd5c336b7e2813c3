/*
 * Each test builds WizardActivity for the default user stored in setUp, saves a medicine through
 * one of the wizard's save paths, and runs every AlarmService intent the wizard queued before
 * reading the database. The paths cover a scheduled save, an edit that splits a group after its
 * last taken dose, and a 21/7 birth-control cycle configured in CycleConfigScreen. They also cover
 * an as-needed medicine, whose take-now offer stores one taken dose. The DatabaseManager singleton
 * is cleared after each test, so the next test gets a new manager.
 */
package com.zallavia.android.base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.fragments.TakeUnscheduledDialog;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.pain.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The wizard's save paths hand the group to AlarmService; each test runs the service on the
 * intents the wizard started and reads the database back.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. The L keeps the arithmetic in
     * long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private DatabaseManager db;
    private User me;

    @Before
    public void addDefaultUser() throws Exception {
        db = DatabaseManager.getInstance();
        me = new User();
        me.setDefaultUser(true);
        me.setActive(true);
        me.setFirstName("Ann");
        db.addUserOrUpdateById(me);
    }

    @After
    public void forgetManager() throws Exception {
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Opens the wizard with an INITIATOR extra and types the medicine name. It calls
     * generateTimeQuantString with 1 on the wizard's group, then refreshCards so the cards reflect
     * the group before a save.
     */
    private WizardActivity newMedicine(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WizardActivity.class).putExtra("INITIATOR", "test");
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, intent).setup().get();
        ((TextView) wizard.findViewById(R.id.cardview_name_text)).setText(name);
        GeneralHelper.generateTimeQuantString(1, wizard.getGroup());
        wizard.refreshCards();
        return wizard;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void runStartedServices() {
        Intent sent;
        while ((sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!AlarmService.class.getName().equals(sent.getComponent().getClassName())) {
                continue;
            }
            if (IntentService.class.isAssignableFrom(AlarmService.class)) {
                Robolectric.buildIntentService((Class) AlarmService.class, sent).create().handleIntent();
            } else {
                Robolectric.buildService(AlarmService.class, sent).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Asserts the user has exactly one group, then loads that group's full data from the database.
     */
    private ScheduleGroup savedGroup() throws Exception {
        List<ScheduleGroup> groups = db.getAllUserGroups(me);
        assertEquals(1, groups.size());
        return db.getGroupData(groups.get(0));
    }

    @Test
    public void scheduledMedicineSavedThroughTheWizardIsStoredWithItsItems() throws Exception {
        WizardActivity wizard = newMedicine("Aspirin");

        wizard.onSaveScheduledMedicine();
        runStartedServices();

        ScheduleGroup group = savedGroup();
        assertEquals("Aspirin", group.getMedicine().getName());
        assertFalse(db.getAllScheduleByUser(me).isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
    }

    @Test
    public void scheduleChangeSplitsTheGroupAfterItsLastTakenItem() throws Exception {
        WizardActivity wizard = newMedicine("Aspirin");
        // Starting the group three days back gives it past items, so one can be marked taken
        // before the edit.
        wizard.getGroup().setStartDate(new Date(System.currentTimeMillis() - 3 * DAY));
        wizard.onSaveScheduledMedicine();
        runStartedServices();
        ScheduleItem first = null;
        for (ScheduleItem item : db.getAllScheduleByUser(me)) {
            // Picks the item with the earliest actual time. That is the item marked taken, after
            // which the edit must split the group.
            if (first == null || item.getActualDateTime().before(first.getActualDateTime())) {
                first = item;
            }
        }
        first.setStatus("taken");
        db.updateSchedule(first);

        Intent edit = new Intent(RuntimeEnvironment.getApplication(), WizardActivity.class)
                .setAction(WizardActivity.ACTION_EDIT_GROUP).putExtra("group", savedGroup());
        WizardActivity editor = Robolectric.buildActivity(WizardActivity.class, edit).setup().get();
        // Changing the interval to every second day is the schedule change that makes saving split
        // the group.
        editor.getGroup().setEveryXDays(2);
        editor.saveEditedAdvancedGroup();
        runStartedServices();

        // The taken item's group becomes the parent, and its child group holds the new two-day
        // interval.
        ScheduleGroup parent = db.getScheduleGroupById(first.getGroup().getId());
        assertNotNull(parent.getChildGroup());
        ScheduleGroup child = db.getScheduleGroupById(parent.getChildGroup().getId());
        assertEquals(2, child.getEveryXDays());
        boolean takenKept = false;
        for (ScheduleItem item : db.getAllScheduleByUser(me)) {
            // The taken item must still exist with its status after the split.
            takenKept |= item.getId() == first.getId() && "taken".equals(item.getStatus());
        }
        assertTrue(takenKept);
    }

    @Test
    public void birthControlCycleFromCycleConfigScreenSkipsTheBreakWeek() throws Exception {
        WizardActivity wizard = newMedicine("Yasmin");
        Intent configure = new Intent(wizard, CycleConfigScreen.class).putExtra("group", wizard.getGroup());
        CycleConfigScreen screen = Robolectric.buildActivity(CycleConfigScreen.class, configure).setup().get();
        shadowOf(screen).clickMenuItem(R.id.cycle_config_menu_save);
        // The configuration result is passed to the wizard by hand with the launch code it
        // expects.
        wizard.onActivityResult(WizardActivity.LAUNCH_CONFIGURE_CYCLE, Activity.RESULT_OK, shadowOf(screen).getResultIntent());

        ScheduleGroup.CycleData cycle = wizard.getGroup().getCycleData();
        assertEquals(21, cycle.pillDaysNum);
        assertEquals(7, cycle.breakDaysNum);
        wizard.onSaveScheduledMedicine();
        runStartedServices();

        Calendar firstDay = Calendar.getInstance();
        firstDay.setTime(cycle.firstPillDate);
        firstDay.set(Calendar.HOUR_OF_DAY, 0);
        firstDay.set(Calendar.MINUTE, 0);
        firstDay.set(Calendar.SECOND, 0);
        firstDay.set(Calendar.MILLISECOND, 0);
        // Midnight of the first pill day plus 21 days is the first break day. For example, with T
        // as that midnight, pills fall in [T, T+21 days) and the break in [T+21 days, T+28 days).
        long pillDaysEnd = firstDay.getTimeInMillis() + 21 * DAY;
        boolean lastPillDayHasItem = false;
        for (ScheduleItem item : db.getAllScheduleByUser(me)) {
            long at = item.getActualDateTime().getTime();
            assertFalse("item in the break week", at >= pillDaysEnd && at < pillDaysEnd + 7 * DAY);
            // At least one item must fall on the last pill day, from T+20 days to T+21 days, so
            // the pill days are not cut short.
            lastPillDayHasItem |= at >= pillDaysEnd - DAY && at < pillDaysEnd;
        }
        assertTrue(lastPillDayHasItem);
    }

    @Test
    public void asNeededMedicineIsStoredWithoutItemsAndTheTakeNowOfferStoresADose() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WizardActivity.class).putExtra("INITIATOR", "test");
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, intent).setup().get();
        ((CompoundButton) wizard.findViewById(R.id.reminders_switch)).setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) wizard.findViewById(R.id.cardview_name_text)).setText("Advil");

        wizard.onSaveOnDemandMedicine();
        runStartedServices();

        ScheduleGroup group = savedGroup();
        assertEquals("Advil", group.getMedicine().getName());
        assertFalse(group.isScheduled());
        // An as-needed medicine is stored unscheduled and without any schedule items.
        assertTrue(db.getAllScheduleByUser(me).isEmpty());

        // Saving shows an offer dialog. Its positive button opens the TakeUnscheduledDialog tagged
        // take, and confirming that dialog queues the service run that stores one taken dose in
        // the new group.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TakeUnscheduledDialog take = (TakeUnscheduledDialog) wizard.getFragmentManager().findFragmentByTag("take");
        ((AlertDialog) take.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();

        List<ScheduleItem> doses = db.getAllScheduleByUser(me);
        assertEquals(1, doses.size());
        assertEquals("taken", doses.get(0).getStatus());
        assertEquals(group.getId(), doses.get(0).getGroup().getId());
    }
}
