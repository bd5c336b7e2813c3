/*
 * Handles the add-medicine action. It logs the click through both analytics calls and then asks
 * the activity to open the add-medicine wizard.
 */
package com.zallavia.android.base.activities;

import android.view.View;

import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;

class MainActivityAddMedicineClickListener implements View.OnClickListener {

    final MainActivity activity;
    final AloomaWrapper alooma;

    MainActivityAddMedicineClickListener(MainActivity activity, AloomaWrapper alooma) {
        this.activity = activity;
        this.alooma = alooma;
    }

    @Override
    public void onClick(View view) {
        AnalyticsHelper.sendGA("App usage", "Main superFAB", "Add Medication clicked");
        alooma.trackEvent("add medicine", "main super fab");
        // Navigation is unconditional here, unlike the add-dose action, which first checks a
        // stored preference.
        activity.openAddMedicineWizardScreen();
    }
}
