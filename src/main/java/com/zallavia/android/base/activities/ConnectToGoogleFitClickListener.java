/*
 * Forwards a click on the connect button to VitalDetailsActivity.onConnectToGoogleFitClicked,
 * which starts the connect flow.
 */
package com.zallavia.android.base.activities;

import android.view.View;

class ConnectToGoogleFitClickListener implements View.OnClickListener {
    final VitalDetailsActivity activity;

    ConnectToGoogleFitClickListener(VitalDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onConnectToGoogleFitClicked();
    }
}
