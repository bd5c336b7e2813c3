package com.zallavia.android.base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.pain.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/** J18: the card wizard stores the medication its cards describe. */
@RunWith(RobolectricTestRunner.class)
public class MedsActivityTest {

    @Test
    public void medicationAddedThroughTheCardsIsStoredWithItsItems() throws Exception {
        DatabaseManager db = DatabaseManager.getInstance();
        User me = new User();
        me.setDefaultUser(true);
        me.setRelationType(User.RELATION_TYPE.ME);
        me.setActive(true);
        me.setFirstName("Ann");
        db.addUserOrUpdateById(me);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MedsActivity.class).putExtra(MedsActivity.ACTIVITY_MODE, MedsActivity.MODE_NEW);
        MedsActivity wizard = Robolectric.buildActivity(MedsActivity.class, intent).setup().get();

        ((EditText) wizard.findViewById(R.id.med_card_name)).setText("Aspirin");
        for (int card = 0; card < 3; card++) {   // reminder, shape and colour, success
            wizard.findViewById(R.id.buttonFab).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        wizard.findViewById(R.id.buttonMore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(wizard).clickMenuItem(R.id.action_done);
        Intent sent;
        while ((sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (AlarmService.class.getName().equals(sent.getComponent().getClassName())) {
                Robolectric.buildIntentService(AlarmService.class, sent).create().handleIntent();
            }
        }

        List<ScheduleGroup> groups = db.getAllUserGroups(me);
        assertEquals(1, groups.size());
        assertEquals("Aspirin", db.getGroupData(groups.get(0)).getMedicine().getName());
        assertFalse(db.getGroupItems(groups.get(0)).isEmpty());
        assertTrue(wizard.isFinishing());
    }
}
