/*
 * Checks two exports against real files under Robolectric. Before each test a default user is
 * stored, along with one medicine, an unscheduled group and one dose taken a day earlier with a
 * note. The report test clicks export and unwraps the chooser intent to reach the file named by
 * the email's EXTRA_STREAM. It then reads that file's lines as CSV. The settings test calls the
 * export-database preference's listener directly, takes the copy's path from the latest toast and
 * compares the copy byte for byte with the app database.
 */
package com.zallavia.android.base.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.pain.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

/** The report screen's CSV export and the settings' database copy. */
@RunWith(RobolectricTestRunner.class)
public class ExportsTest {

    @Before
    public void addUserWithADose() throws Exception {
        DatabaseManager db = DatabaseManager.getInstance();
        User me = new User();
        me.setDefaultUser(true);
        me.setActive(true);
        me.setFirstName("Ann");
        db.addUserOrUpdateById(me);
        Medicine medicine = new Medicine();
        medicine.setName("Aspirin");
        db.addMedicine(medicine);
        ScheduleGroup group = new ScheduleGroup();
        group.setUser(me);
        group.setMedicine(medicine);
        group.setScheduled(false);
        db.addScheduleGroup(group);
        ScheduleItem dose = new ScheduleItem();
        dose.setGroup(group);
        dose.setStatus("taken");
        dose.setNotes("after lunch");
        // 24 * 3600 is 86,400; multiplying by 1000L makes it 86,400,000 ms as a long, so the dose
        // falls one day back, inside the range whose file name ends in _7days.
        dose.setOriginalDateTime(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
        // The taken time equals the scheduled time, so both date columns hold the same moment.
        dose.setActualDateTime(dose.getOriginalDateTime());
        db.addSchedule(dose);
    }

    @Test
    public void reportScreenExportsTheListedDosesAsCsv() throws Exception {
        ReportScreen screen = Robolectric.buildActivity(ReportScreen.class).setup().get();
        // Idling lets work the screen posted at start finish before the export button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.report_export_button).performClick();

        // The started activity is a chooser, and the email intent sits inside it as EXTRA_INTENT.
        // The CSV's path comes from that intent's EXTRA_STREAM uri.
        Intent email = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File csv = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(csv.getName(), csv.getName().endsWith("_7days.csv"));
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals("Medicine Name,Scheduled For,Taken On,Status,Notes", lines.get(0));
        // Only the first and last columns are checked, because the date columns depend on the
        // clock. The stored status taken is expected to appear as Taken.
        assertTrue(lines.get(1), lines.get(1).startsWith("Aspirin,") && lines.get(1).endsWith(",Taken,after lunch"));
    }

    @Test
    public void settingsCopyTheDatabase() throws Exception {
        PreferencesScreenActivity settings = Robolectric.buildActivity(PreferencesScreenActivity.class).setup().get();
        // The listener is called with the same preference it is attached to, so no preference list
        // needs to be shown.
        settings.findPreference(PreferencesScreenActivity.KEY_EXPORT_DB).getOnPreferenceClickListener()
                .onPreferenceClick(settings.findPreference(PreferencesScreenActivity.KEY_EXPORT_DB));

        Context context = RuntimeEnvironment.getApplication();
        // Formatting the done string with an empty argument leaves only its fixed text. Removing
        // that text from the toast leaves the path of the copy.
        File copy = new File(ShadowToast.getTextOfLatestToast().replace(context.getString(R.string.settings_export_db_done, ""), ""));
        // The copy must match the mediapps.db file in the app's database directory, byte for byte.
        assertArrayEquals(Files.readAllBytes(context.getDatabasePath("mediapps.db").toPath()), Files.readAllBytes(copy.toPath()));
    }
}
