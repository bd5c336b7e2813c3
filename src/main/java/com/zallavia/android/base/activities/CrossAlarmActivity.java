/*
 * Shows an alert telling the user that a medfriend forgot a dose, and lets them call, text or
 * email that person. onCreate reads a ScheduleItem and a User from the intent extras. It finishes
 * at once when no user is given. Otherwise it fills the avatar, message and pill line and wires
 * three contact buttons. Each button logs an analytics event, opens the matching intent through
 * GeneralHelper and then cancels the cross-alarm notification (id 8, as GcmIntentService posts it). The
 * like_to_show_popup extra decides whether the alert sound stops right away or at the user's first
 * interaction.
 */
package com.zallavia.android.base.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.base.service.NotificationSoundService;
import com.zallavia.android.pain.R;
import com.normezo.sdk.NormeZo;

public class CrossAlarmActivity extends DefaultFragmentActivityActionBar {

    /**
     * Set once in onCreate and read later by the button listeners and cancelNotification, which
     * only exist when it is non-null.
     */
    User user;
    /**
     * True when the sound is left playing on open, so that onUserInteraction stops it at the first
     * touch or key press.
     */
    private boolean stopSoundServiceByUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crossalarm);
        // A null bundle means a fresh launch, so the show event is counted once and not again
        // after rotation.
        if (savedInstanceState == null) {
            // the activity was not restored.
            AnalyticsHelper.sendGA("App usage", "Medfriend Reminder", "show (notification)");
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_inapp_name);
        // item may be null; the pill line below handles that by hiding itself.
        ScheduleItem item = (ScheduleItem) getIntent().getExtras().getSerializable("item");
        user = (User) getIntent().getExtras().getSerializable("handledCrossAlarmUser");
        if (user == null) {
            // No return follows, so everything that uses user stays inside the else branch.
            finish();
        } else {
            // With the popup flag the sound keeps playing until the user interacts; without it
            // playback stops as soon as the screen opens.
            if (getIntent().getBooleanExtra("like_to_show_popup", false)) {
                stopSoundServiceByUser = true;
            } else  {
                NotificationSoundService.stopPLayback(this);
                stopSoundServiceByUser = false;
            }
            ImageView avatar = (ImageView) findViewById(R.id.feed_medfr_alert_avatar);
            avatar.setImageDrawable(UIHelper.getAvatar(user, this));

            TextView txtContent = (TextView) findViewById(R.id.feed_medfr_alert_content);
            txtContent.setText(getString(R.string.medfriend_forgot_message, StringHelper.getUserNameOrDefault(user, this)));

            TextView pillInfo = (TextView) findViewById(R.id.feed_medfr_alert_pillinfo);
            // The line needs both the item and its group; it is built as pill name with dosage, a
            // comma and the originally scheduled time formatted with UIHelper.createTimeFormat.
            if (item != null && item.getGroup() != null) {
                pillInfo.setText(StringHelper.getPillNameWithDosage(item.getGroup().getMedicine(), item.getGroup(), this)
                        + ", " + UIHelper.createTimeFormat(this, null).format(item.getOriginalDateTime()));
            } else {
                // INVISIBLE keeps the row's space in the layout, so the other views do not shift.
                pillInfo.setVisibility(View.INVISIBLE);
            }

            // Final so the SMS and email listeners can capture it; both use the same subject text.
            final String sendSubject = getString(R.string.crossalarm_action_email_subject);

            Button callBtn = (Button) findViewById(R.id.feed_medfr_alert_btn_call);
            callBtn.setText(R.string.button_call);
            callBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.sendGA("App usage", "Medfriend Reminder", "call btn (notification)");
                    GeneralHelper.openDialerIntent(user.getPhone(), v.getContext());
                    // The notification is cancelled after the dialer intent is launched, so it is
                    // cleared whenever the user acts on it.
                    cancelNotification();
                }
            });

            Button smsBtn = (Button) findViewById(R.id.feed_medfr_alert_btn_sms);
            smsBtn.setText(R.string.button_sms);
            smsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.sendGA("App usage", "Medfriend Reminder", "sms btn (notification)");
                    GeneralHelper.openSmsIntent(user.getPhone(), sendSubject, true, v.getContext());
                    cancelNotification();
                }
            });

            Button emailBtn = (Button) findViewById(R.id.feed_medfr_alert_btn_email);
            emailBtn.setText(R.string.button_email);
            // The three leading newlines leave blank lines above the footer for the user to type
            // in.
            final String emailBody = "\n\n\n" + getString(R.string.email_footer_line, getString(R.string.download_link_settings_share), getString(R.string.app_inapp_name));
            emailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.sendGA("App usage", "Medfriend Reminder", "email btn (notification)");
                    GeneralHelper.openEmailIntent(user.getEmail(), sendSubject, emailBody, true, v.getContext());
                    cancelNotification();
                }
            });
        }
    }

    /**
     * Cancels the cross-alarm notification, id 8 in GcmIntentService. It is only reached from the
     * button listeners.
     */
    final void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(8);
    }

    @Override
    public void onUserInteraction() {
        // Activity.onUserInteraction runs for every touch, key or trackball event, so any input
        // stops the sound. Without the popup flag playback was already stopped in onCreate.
        if (stopSoundServiceByUser) {
            NotificationSoundService.stopPLayback(this);
        }
        super.onUserInteraction();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs after super.onStart, which already makes its own analytics call when analytics is
        // enabled.
        AnalyticsHelper.getInstance().startActivity(this);
        NormeZo.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsHelper.getInstance().stopActivity(this);
        NormeZo.unRegister(this);
    }
}
