/*
 * Tests the doctor editor under Robolectric with a real DatabaseManager. Before each test a
 * default, active user with server id 7 is stored. After each test the manager's static instance
 * is cleared. The single test presses the done menu item twice, first with an empty name and then
 * with a name, and checks the service intent that the second press starts. It then posts a
 * DoctorUpdatedEvent on the bus and expects the screen to close, returning that doctor as its
 * result.
 */
package com.zallavia.android.base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.zallavia.android.base.dataobjects.Doctor;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.DoctorUpdatedEvent;
import com.zallavia.android.pain.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;

/** Adding a doctor; runs once AlarmService exists (the screen starts it). */
@RunWith(RobolectricTestRunner.class)
public class EditDoctorActivityTest {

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
        // Nulls the private static field named instance by reflection, so the singleton built in
        // this test is not reused by the next test's application.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void emptyNameIsRefusedThenTheNamedDoctorIsAddedAndReturned() {
        EditDoctorActivity screen = Robolectric.buildActivity(EditDoctorActivity.class).setup().get();
        EditText name = (EditText) screen.findViewById(R.id.edit_doctor_name);

        // Done is pressed while the name field is still empty, so the name field must show an
        // error and no service may be started.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        assertNotNull(name.getError());
        assertNull(shadowOf(screen).getNextStartedService());

        name.setText("Dr Lee");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        // getNextStartedService removes the intent it returns. The intent must carry action
        // add_doctor and the doctor as a serializable extra named doctor.
        Intent sent = shadowOf(screen).getNextStartedService();
        assertEquals("add_doctor", sent.getAction());
        Doctor doctor = (Doctor) sent.getSerializableExtra("doctor");
        assertEquals("Dr Lee", doctor.getName());
        assertEquals(7, doctor.getUserId());

        BusProvider.getInstance().post(new DoctorUpdatedEvent(true, doctor));
        // Idling the main looper runs whatever the bus posting left queued, before the screen's
        // finish and result are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(doctor, shadowOf(screen).getResultIntent().getSerializableExtra("doctor"));
    }
}
