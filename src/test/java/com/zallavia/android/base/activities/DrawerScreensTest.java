/*
 * Saves a default user, then builds each screen that has a left drawer and opens the drawer
 * without animation to check it reports itself open. It then builds MainActivity, clicks each
 * drawer entry in turn and checks that the next started activity is the matching screen. A failing
 * screen is named in the assertion message.
 */
package com.zallavia.android.base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.pain.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    // Every drawer screen opens with its drawer, and the drawer opens each screen it lists.
    @Test
    public void drawerScreensOpenAndTheDrawerOpensEachScreen() throws Exception {
        User me = new User();
        me.setDefaultUser(true);
        me.setRelationType(User.RELATION_TYPE.ME);
        me.setActive(true);
        me.setFirstName("Ann");
        me.setLastName("Doe");
        me.setEmail("ann@example.com");
        // The user is stored before any screen is built, so every screen starts with it in the
        // database.
        DatabaseManager.getInstance().addUserOrUpdateById(me);

        Class<?>[] screens = {MainActivity.class, FeedsActivity.class, MedListActivity.class, VitalsListActivity.class,
                AppointmentsListActivity.class, ReportScreen.class, DoctorListActivity.class, FAQsActivity.class};
        for (Class<?> screen : screens) {
            // asSubclass throws ClassCastException if an entry in screens is not an Activity.
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            // Passing false skips the animation, so the open state is set at once.
            drawer.openDrawer(GravityCompat.START, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.getSimpleName(), drawer.isDrawerOpen(GravityCompat.START));
        }

        // entries and opened are parallel arrays of eight each: entries[i] must start opened[i].
        // For example, the feedback entry opens FAQsActivity and the settings entry opens
        // PreferencesScreenActivity.
        int[] entries = {R.id.main_left_drawer_medications, R.id.main_left_drawer_feed, R.id.main_left_drawer_measurements,
                R.id.main_left_drawer_appointments, R.id.main_left_drawer_status_report, R.id.main_left_drawer_status_doctors,
                R.id.main_left_drawer_feedback, R.id.main_left_drawer_settings};
        Class<?>[] opened = {MedListActivity.class, FeedsActivity.class, VitalsListActivity.class, AppointmentsListActivity.class,
                ReportScreen.class, DoctorListActivity.class, FAQsActivity.class, PreferencesScreenActivity.class};
        // One MainActivity takes every click; each started intent is consumed before the next
        // click, so the queue stays aligned with the arrays.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            assertEquals(opened[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
