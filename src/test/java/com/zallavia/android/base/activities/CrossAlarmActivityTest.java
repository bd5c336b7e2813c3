/*
 * Posts a notification with id 8, then opens CrossAlarmActivity with a friend User carrying a
 * phone number and an email address. The call, SMS and email buttons are each clicked, and the
 * test checks that the started intent addresses that friend. The call test also checks that
 * notification 8 is gone afterwards.
 */
package com.zallavia.android.base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.pain.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The med friend's missed-dose alert; each contact button opens its app and clears the alert's notification. */
@RunWith(RobolectricTestRunner.class)
public class CrossAlarmActivityTest {

    private NotificationManager nm;
    private CrossAlarmActivity alert;

    @Before
    public void openAlert() {
        Context app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the cross-alarm notification as GcmIntentService posts it (id 8)
        Notification posted = new NotificationCompat.Builder(app).setSmallIcon(R.drawable.ic_stat_icon_status_bar2).build();
        // The id must match the one the call test checks after the click.
        nm.notify(8, posted);

        User friend = new User();
        friend.setFirstName("Bob");
        friend.setServerId(4242);
        friend.setPhone("5551234");
        friend.setEmail("bob@example.com");
        Intent intent = new Intent(app, CrossAlarmActivity.class)
                .putExtra("like_to_show_popup", true)
                .putExtra("handledCrossAlarmUser", friend);
        // setup() brings the alert screen to resumed, so its buttons can be clicked.
        alert = Robolectric.buildActivity(CrossAlarmActivity.class, intent).setup().get();
    }

    @Test
    public void callButtonDialsTheFriendAndClearsTheAlert() {
        alert.findViewById(R.id.feed_medfr_alert_btn_call).performClick();

        // getNextStartedActivity removes the intent it returns, so each later call sees the next
        // one.
        Intent dial = shadowOf(alert).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:5551234"), dial.getData());
        // A null result means notification 8 was cancelled by the click.
        assertNull(shadowOf(nm).getNotification(8));
    }

    @Test
    public void smsAndEmailButtonsAddressTheFriend() {
        alert.findViewById(R.id.feed_medfr_alert_btn_sms).performClick();
        // The SMS intent carries the number in its "address" extra rather than in its data URI.
        assertEquals("5551234", shadowOf(alert).getNextStartedActivity().getStringExtra("address"));

        // The SMS intent was already taken above, so the next started activity is the email one.
        alert.findViewById(R.id.feed_medfr_alert_btn_email).performClick();
        Intent email = shadowOf(alert).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(Uri.parse("mailto:bob@example.com"), email.getData());
    }
}
