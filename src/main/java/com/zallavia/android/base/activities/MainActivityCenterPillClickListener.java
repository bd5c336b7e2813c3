/*
 * Moves the pill pager to the page its adapter defines as the center.
 */
package com.zallavia.android.base.activities;

import android.view.View;

class MainActivityCenterPillClickListener implements View.OnClickListener {

    final MainActivity activity;

    MainActivityCenterPillClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Because CENTER_POSITION comes from PillFragmentsAdapter, this jump stays in step with
        // that adapter's layout.
        activity.pager.setCurrentItem(MainActivity.PillFragmentsAdapter.CENTER_POSITION);
    }
}
