/*
 * Handles the add-measurement action. After the click is logged through both analytics calls, it
 * shows an AddMeasurementsDialog through the activity's fragment manager.
 */
package com.zallavia.android.base.activities;

import android.view.View;

import com.zallavia.android.base.client.fragments.AddMeasurementsDialog;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;

class MainActivityAddMeasurementClickListener implements View.OnClickListener {

    final MainActivity activity;
    final AloomaWrapper alooma;

    MainActivityAddMeasurementClickListener(MainActivity activity, AloomaWrapper aloomaWrapper) {
        this.activity = activity;
        this.alooma = aloomaWrapper;
    }

    @Override
    public void onClick(View view) {
        AnalyticsHelper.sendGA("App usage", "Main superFAB", "Open Measurements clicked");
        alooma.trackEvent("add measurement");

        // A new dialog instance is built on every click, and the tag "add_measurement" identifies
        // it in the fragment manager.
        AddMeasurementsDialog addMeasurementsDialog = new AddMeasurementsDialog();
        addMeasurementsDialog.show(activity.getFragmentManager(), "add_measurement");
    }
}
