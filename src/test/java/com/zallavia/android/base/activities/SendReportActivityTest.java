/*
 * Creates a guest user through a BackendServer started for each test and renames it. It stores one
 * unscheduled medicine with a dose taken two days ago, then presses send in SendReportActivity
 * with a recipient address. The send queues two AlarmService intents, which are run in order:
 * add_doctor, then generate_pdf_report. After the main looper is drained, the started email intent
 * must carry the recipient, body text naming the medicine, and a PDF attachment. That PDF's text
 * must show the dose count and a date 30 days back.
 */
package com.zallavia.android.base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.net.response.handlers.RegisterGuest;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;
import com.zallavia.backend.BackendServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** The status report goes through the backend replacement and comes back as the email's PDF. */
@RunWith(RobolectricTestRunner.class)
public class SendReportActivityTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer(BackendServer.configuredPort()).start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void sentReportReachesTheEmailAsAPdfHoldingTheDoses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A local default user is created first, so the guest registration request has a user to
        // register with the backend.
        RegisterGuest.createDefaulUser(app);
        assertEquals(REQUEST_RESULT.SUCCESS, RegisterGuest.createRegisterGuestRequest(app).runBlocking(app));
        DatabaseManager db = DatabaseManager.getInstance();
        User me = ((MyApplication) app).getDefaultUser();
        me.setFirstName("Ann");
        db.updateUser(me);
        Medicine medicine = new Medicine();
        medicine.setName("Aspirin");
        db.addMedicine(medicine);
        ScheduleGroup group = new ScheduleGroup();
        group.setUser(me);
        group.setMedicine(medicine);
        // setScheduled(false) stores the medicine without a schedule, so the single dose added
        // below is the group's only item.
        group.setScheduled(false);
        db.addScheduleGroup(group);
        ScheduleItem dose = new ScheduleItem();
        dose.setGroup(group);
        dose.setStatus("taken");
        // Two days back is 2 × 24 × 3600 × 1000 = 172,800,000 ms. That keeps the dose inside the
        // report's 30-day window.
        dose.setOriginalDateTime(new Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
        dose.setActualDateTime(dose.getOriginalDateTime());
        db.addSchedule(dose);

        SendReportActivity screen = Robolectric.buildActivity(SendReportActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.send_report_recipient_email)).setText("dr.lee@example.com");
        // The send menu action starts services rather than sending directly. The two intents are
        // checked by action in the order they were started.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.send));
        assertEquals("add_doctor", runService(shadowOf(screen).getNextStartedService()));
        assertEquals("generate_pdf_report", runService(shadowOf(screen).getNextStartedService()));
        // Draining the looper lets the result of PDF generation post the email activity read next.
        shadowOf(Looper.getMainLooper()).idle();

        Intent email = shadowOf(screen).getNextStartedActivity();
        assertEquals("dr.lee@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Aspirin"));
        // The attachment Uri's path is opened as a local file, so the PDF must already be written
        // to disk when the email intent is started.
        PDDocument pdf = PDDocument.load(new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        String text = new PDFTextStripper().getText(pdf);
        pdf.close();
        // The one stored dose has status taken, which is why the summary reads 1 of 1.
        assertTrue(text, text.contains("Aspirin : 1 of 1 doses taken"));
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DATE, -30);
        // The report's start date is 30 days before today, formatted as year-month-day with
        // Locale.US to match the PDF text.
        assertTrue(text, text.contains(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(from.getTime())));
    }

    /**
     * Runs any given intent as AlarmService without checking its component, and returns the
     * intent's action so callers can assert which request was handled.
     */
    private static String runService(Intent intent) {
        Robolectric.buildIntentService(AlarmService.class, intent).create().handleIntent();
        return intent.getAction();
    }
}
