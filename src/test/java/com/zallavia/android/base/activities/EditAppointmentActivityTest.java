/*
 * Tests the appointment screens against a stored default user. It covers saving from
 * EditAppointmentActivity with a reminder, then editing only the title, deleting from
 * AppointmentDetailsActivity, and a fired reminder showing a card in FeedsActivity. The screens
 * pass appointments to AlarmService as started-service intents with actions add_appointment,
 * update_appointment or delete_appointment and an "appointment" extra. The tests take those
 * intents, run AlarmService synchronously, and check the stored row, AlarmManager's next alarm, or
 * the feed. After each test the DatabaseManager's static instance field is cleared through
 * reflection.
 */
package com.zallavia.android.base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.dataobjects.Appointment;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** An appointment with a reminder; runs once AlarmService exists (the screen starts it). */
@RunWith(RobolectricTestRunner.class)
public class EditAppointmentActivityTest {

    @Before
    public void addDefaultUser() throws Exception {
        User me = new User();
        me.setDefaultUser(true);
        me.setActive(true);
        me.setServerId(7);
        me.setFirstName("Ann");
        DatabaseManager.getInstance().addUserOrUpdateById(me);
    }

    @After
    public void forgetManager() throws Exception {
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // For a static field, set ignores its first argument, so null stands for the absent
        // receiver.
        instance.set(null, null);
    }

    private static Appointment save(EditAppointmentActivity screen, String action) {
        // A RoboMenuItem carrying the done id is passed straight in, so no inflated menu is
        // needed.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        // The first service started by the save carries the action checked here and the
        // appointment as a Serializable extra.
        Intent sent = shadowOf(screen).getNextStartedService();
        assertEquals(action, sent.getAction());
        return (Appointment) sent.getSerializableExtra("appointment");
    }

    @Test
    public void reminderIsSetKeptOnAnEditAndArmedAtItsTime() {
        EditAppointmentActivity add = Robolectric.buildActivity(EditAppointmentActivity.class).setup().get();
        add.onReminderOptionClick(2); // 30 minutes before
        Appointment added = save(add, "add_appointment");
        // Option 2 sets the reminder 30 * 60 * 1000 = 1800000 ms before the appointment, e.g. 9:30
        // for a 10:00 appointment.
        long reminder = added.getDate().getTimeInMillis() - 30 * 60 * 1000;
        assertEquals(reminder, added.getReminder().getTimeInMillis());

        // editing only the title keeps the reminder
        Context context = RuntimeEnvironment.getApplication();
        // Passing the saved appointment back as the extra opens the editor on it, and its save
        // sends update_appointment.
        Intent edit = new Intent(context, EditAppointmentActivity.class).putExtra("appointment", added);
        EditAppointmentActivity editor = Robolectric.buildActivity(EditAppointmentActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.editTextAppointmentTitle)).setText("Checkup");
        Appointment edited = save(editor, "update_appointment");
        assertEquals("Checkup", edited.getTitle());
        assertEquals(reminder, edited.getReminder().getTimeInMillis());

        // Arms the alarm by calling AlarmService directly instead of running the update intent,
        // then checks the trigger time equals the kept reminder.
        AlarmService.setAppointmentAlarmRequest(edited, context);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertEquals(reminder, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void deletingASavedAppointmentRemovesItsRowAndItsReminder() {
        EditAppointmentActivity add = Robolectric.buildActivity(EditAppointmentActivity.class).setup().get();
        add.onReminderOptionClick(2);
        add.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        Intent sent = shadowOf(add).getNextStartedService();
        // Running the add intent stores the appointment and arms its reminder, which the assertion
        // below confirms.
        Robolectric.buildIntentService(AlarmService.class, sent).create().handleIntent();
        Appointment added = (Appointment) sent.getSerializableExtra("appointment");
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // the add's upload

        Intent open = new Intent(context, AppointmentDetailsActivity.class).putExtra("appointment", added);
        AppointmentDetailsActivity details = Robolectric.buildActivity(AppointmentDetailsActivity.class, open).setup().get();
        // Delete first shows a confirmation dialog; idling lets it appear before its positive
        // button is clicked.
        details.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent delete = shadowOf(details).getNextStartedService();
        assertEquals("delete_appointment", delete.getAction());
        Robolectric.buildIntentService(AlarmService.class, delete).create().handleIntent();

        // After the delete intent is handled, both the stored row and the scheduled alarm must be
        // gone.
        assertNull(DatabaseManager.getInstance().getAppointmentById(added.getId()));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    /** The reminder, when it fires, puts the appointment's card in the feed. */
    @Test
    public void firedReminderPutsTheAppointmentInTheFeed() throws Exception {
        EditAppointmentActivity add = Robolectric.buildActivity(EditAppointmentActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.editTextAppointmentTitle)).setText("Eye exam");
        add.onReminderOptionClick(2);
        add.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        Robolectric.buildIntentService(AlarmService.class, shadowOf(add).getNextStartedService()).create().handleIntent();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // the add's upload

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Sending the alarm's PendingIntent does what AlarmManager would do at the trigger time;
        // the service it starts is then taken and run.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        Intent fired = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(AlarmService.class, fired).create().handleIntent();

        FeedsActivity feed = Robolectric.setupActivity(FeedsActivity.class);
        ViewGroup cards = (ViewGroup) feed.findViewById(R.id.feed_cards_list);
        // Polls up to 200 times at 20 ms, about 4 s, for the feed to add its first card.
        for (int i = 0; i < 200 && cards.getChildCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // findViewById on the card list searches its descendants, so it finds the reminder title
        // inside the appointment card.
        assertEquals("Eye exam", ((TextView) cards.findViewById(R.id.feed_appointment_reminder_title)).getText().toString());
    }
}
