/*
 * Supplies a tip condition whose isTimeToShow always returns false, so it never reports that it is
 * time to show its tip.
 */
package com.zallavia.android.base.activities;

import com.zallavia.android.base.managerobjects.FloatingTipsManager;

class MainActivityNeverShowTipCondition implements FloatingTipsManager.onTipConditionReqListener {

    final MainActivity activity;

    MainActivityNeverShowTipCondition(
            MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isTimeToShow() {
        return false;
    }
}
