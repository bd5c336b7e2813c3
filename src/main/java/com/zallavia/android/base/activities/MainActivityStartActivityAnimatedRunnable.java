/*
 * Starts the given intent from the activity and replaces the default transition with a
 * pull-up-from-bottom entry and a fade-out exit.
 */
package com.zallavia.android.base.activities;

import android.content.Intent;

import com.zallavia.android.pain.R;

class MainActivityStartActivityAnimatedRunnable implements Runnable {

    final MainActivity activity;
    final Intent intent;

    MainActivityStartActivityAnimatedRunnable(MainActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
        // overridePendingTransition must be called right after startActivity for the custom
        // animations to apply to this launch.
        activity.overridePendingTransition(R.anim.pull_up_from_bottom, android.R.anim.fade_out);
    }
}
