/*
 * Forwards a click on the add button to VitalDetailsActivity.onAddClicked.
 */
package com.zallavia.android.base.activities;

import android.view.View;

class AddClickListener implements View.OnClickListener {
    final VitalDetailsActivity activity;

    AddClickListener(VitalDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onAddClicked();
    }
}
