/*
 * Starts a fixed intent from the activity with the default transition.
 */
package com.zallavia.android.base.activities;

import android.content.Intent;

class MainActivityStartActivityRunnable implements Runnable {

    final MainActivity activity;
    /**
     * The intent is set at construction and reused on every run.
     */
    final Intent intent;

    MainActivityStartActivityRunnable(MainActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
