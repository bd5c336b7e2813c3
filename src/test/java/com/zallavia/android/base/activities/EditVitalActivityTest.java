/*
 * Tests EditVitalActivity for blood pressure under Robolectric. open() builds the launch intent
 * with the blood-pressure type handler, plus an existing item when one is given, and enterBp types
 * into the systolic and diastolic fields. The tests cover three paths: a save that must store the
 * reading and queue a web request, a save refused for a missing value, and a confirmed delete. In
 * the delete path the test itself runs the started service and then polls until the screen
 * finishes. After each test the DatabaseManager singleton is cleared by reflection.
 */
package com.zallavia.android.base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.google.zxing.client.android.AlarmService;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.zallavia.android.base.client.enums.VitalsType;
import com.zallavia.android.base.client.enums.WebRequestType;
import com.zallavia.android.base.dataobjects.VitalsItem;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.pain.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

/** A measurement is added, refused or deleted through EditVitalActivity. */
@RunWith(RobolectricTestRunner.class)
public class EditVitalActivityTest {

    @After
    public void forgetDatabase() throws Exception {
        // DatabaseManager.init() may run once per process, but each test starts a new application.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * A null item opens the screen for a new reading. Otherwise the item goes in the vitalsItem
     * extra, which the delete test relies on.
     */
    private static EditVitalActivity open(VitalsItem existing) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditVitalActivity.class)
                .putExtra("vital item type", Config.findVitalTypeHandler(RuntimeEnvironment.getApplication(), VitalsType.BLOOD_PRESSURE));
        if (existing != null) {
            intent.putExtra("vitalsItem", existing);
        }
        // setup() takes the activity through creation to a resumed, visible state, so its views
        // and menu exist before any input.
        return Robolectric.buildActivity(EditVitalActivity.class, intent).setup().get();
    }

    /**
     * Only the field text is set here; nothing is checked until the save menu item is clicked.
     */
    private static void enterBp(EditVitalActivity screen, String systolic, String diastolic) {
        ((MaterialEditText) screen.findViewById(R.id.vital_details_bg_value_systolic)).setText(systolic);
        ((MaterialEditText) screen.findViewById(R.id.vital_details_bg_value_diastolic)).setText(diastolic);
    }

    @Test
    public void savedBloodPressureIsStoredAndQueued() {
        EditVitalActivity screen = open(null);
        enterBp(screen, "120", "80");
        // clickMenuItem sends the item through the activity's options-menu handling, the same path
        // a tap takes.
        shadowOf(screen).clickMenuItem(R.id.action_save);

        List<VitalsItem> items = DatabaseManager.getInstance().getVitalsItemsByType(VitalsType.BLOOD_PRESSURE);
        assertEquals(1, items.size());
        // The stored value is one combined number. The VitalsType helpers split it back, so 120
        // and 80 must come out unchanged.
        assertEquals(120, VitalsType.getSystolicBpValue(items.get(0).getValue()));
        assertEquals(80, VitalsType.getDiastolicBpValue(items.get(0).getValue()));
        WebServiceQueueItem queued = DatabaseManager.getInstance().getTopWsQueueItem();
        assertEquals(WebRequestType.VITALS_ADD_ACTION, queued.getRequestType());
        // The queued request's params must name the id of the row just stored.
        assertTrue(queued.getParams().contains("id=" + items.get(0).getId()));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void missingDiastolicIsRefusedWithItsMessage() {
        EditVitalActivity screen = open(null);
        // The diastolic field is left empty, so the save must be refused, with nothing stored and
        // the screen left open.
        enterBp(screen, "120", "");
        shadowOf(screen).clickMenuItem(R.id.action_save);

        MaterialEditText diastolic = (MaterialEditText) screen.findViewById(R.id.vital_details_bg_value_diastolic);
        // getError returns a CharSequence, so String.valueOf turns it into a String that can be
        // compared with the enter_value string.
        assertEquals(screen.getString(R.string.enter_value), String.valueOf(diastolic.getError()));
        assertTrue(DatabaseManager.getInstance().getVitalsItemsByType(VitalsType.BLOOD_PRESSURE).isEmpty());
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void deletingRemovesTheMeasurementAndQueuesItsRemoval() throws Exception {
        // combineBpValues packs 130 and 85 into one value. The item is stored first so there is a
        // row for the screen to delete.
        VitalsItem item = new VitalsItem(VitalsType.BLOOD_PRESSURE, System.currentTimeMillis(), VitalsType.combineBpValues(130, 85));
        DatabaseManager.getInstance().addVitalsItem(item);
        EditVitalActivity screen = open(item);
        screen.findViewById(R.id.delete_button).performClick();
        // Idling lets the confirmation dialog show before its positive button is looked up and
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The delete is handed to a service with action ACTION_DELETE_VITAL_ITEM. Robolectric
        // records that intent but does not run it, so the next line builds AlarmService with it
        // and calls startCommand with flags 0 and start id 1.
        Intent service = shadowOf(screen).getNextStartedService();
        assertEquals("ACTION_DELETE_VITAL_ITEM", service.getAction());
        Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);
        // Polls at most 200 times with a 50 ms sleep each, about 10 seconds, idling the main
        // looper each round so results posted back to the main thread reach the screen.
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // After the delete, the row must be gone and the top queued request must be the delete
        // action.
        assertTrue(DatabaseManager.getInstance().getVitalsItemsByType(VitalsType.BLOOD_PRESSURE).isEmpty());
        assertEquals(WebRequestType.VITALS_DELETE_ACTION, DatabaseManager.getInstance().getTopWsQueueItem().getRequestType());
    }
}
