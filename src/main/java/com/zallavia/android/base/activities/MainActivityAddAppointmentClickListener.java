/*
 * Handles the add-appointment action of the main screen's floating menu. It records the click with
 * two analytics calls and then hands control to the activity.
 */
package com.zallavia.android.base.activities;

import android.view.View;

import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;

class MainActivityAddAppointmentClickListener implements View.OnClickListener {

    final MainActivity activity;
    final AloomaWrapper alooma;

    MainActivityAddAppointmentClickListener(MainActivity activity, AloomaWrapper alooma) {
        this.activity = activity;
        this.alooma = alooma;
    }

    @Override
    public void onClick(View view) {
        // Both analytics calls run before the activity is asked to open the appointment flow, so
        // the click is logged even if that step throws.
        AnalyticsHelper.sendGA("App usage", "Main superFAB", "Add Appointment clicked");
        alooma.trackEvent("add appointment", "main super fab");
        activity.onAddAppointmentClicked();
    }
}
