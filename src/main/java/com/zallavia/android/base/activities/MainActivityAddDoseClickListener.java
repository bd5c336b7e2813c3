/*
 * Handles the add-dose action. A stored preference decides whether the dose list opens or a
 * snackbar explains that no medicine has been saved yet.
 */
package com.zallavia.android.base.activities;

import android.view.View;

import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.pain.R;

class MainActivityAddDoseClickListener implements View.OnClickListener {

    final MainActivity activity;
    final AloomaWrapper alooma;

    MainActivityAddDoseClickListener(MainActivity activity, AloomaWrapper alooma) {
        this.activity = activity;
        this.alooma = alooma;
    }

    @Override
    public void onClick(View view) {
        // adding a dose needs at least one saved medicine
        boolean canAddDose;
        // The preference is read on every click, so it reflects a medicine saved after this
        // listener was created.
        canAddDose = Config.loadMedSavedOncePref(activity);
        if (canAddDose) {
            alooma.trackEvent("add dose");
            activity.openAddDoseListScreen();
        }
        else { // no saved medicine
            // The message joins the no-medications label and the empty-list text with ". ", and
            // every newline is removed from the second string.
            String msg = activity.getString(R.string.label_no_medications) + ". " + activity.getString(R.string.doctor_medication_list_empty_msg).replace("\n", "");
            activity.showSnackBar(msg, activity.superFab);
        }
    }
}
