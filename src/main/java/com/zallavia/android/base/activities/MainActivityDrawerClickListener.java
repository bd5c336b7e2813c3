/*
 * Handles a click on the profile control by delegating all of the work to the activity's
 * onLeftProfileControlClick.
 */
package com.zallavia.android.base.activities;

import android.view.View;

class MainActivityDrawerClickListener implements View.OnClickListener {

    final MainActivity activity;

    MainActivityDrawerClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onLeftProfileControlClick();
    }
}
