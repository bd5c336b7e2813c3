/*
 * Handles the add-med-friend action. It logs the click through both analytics calls and then opens
 * the med-friend screen, passing the label "main superFAB".
 */
package com.zallavia.android.base.activities;

import android.view.View;

import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;

class MainActivityAddMedFriendClickListener implements View.OnClickListener {

    final MainActivity activity;
    final AloomaWrapper alooma;

    MainActivityAddMedFriendClickListener(MainActivity activity, AloomaWrapper alooma) {
        this.activity = activity;
        this.alooma = alooma;
    }

    @Override
    public void onClick(View view) {
        // This call uses the same category and action strings as the appointment, measurement and
        // medicine listeners; only the label differs.
        AnalyticsHelper.sendGA("App usage", "Main superFAB", "Add Medfriend clicked");
        alooma.trackEvent("add med friend", "main super fab");
        activity.openAddMedFriendScreen("main superFAB");
    }
}
