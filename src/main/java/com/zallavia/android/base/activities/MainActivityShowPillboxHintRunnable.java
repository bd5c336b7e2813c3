/*
 * Shows the pill box medicine hint for the fragment that getCurrentFragment returns when the
 * runnable runs, ignoring any exception.
 */
package com.zallavia.android.base.activities;

class MainActivityShowPillboxHintRunnable implements Runnable {

    final MainActivity activity;

    MainActivityShowPillboxHintRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
        activity.showPillboxMedHint(activity.getCurrentFragment());
        }
        catch (Exception e)
        {}
    }
}
