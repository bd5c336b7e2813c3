/*
 * Asks the activity to show the sign-up dialog. Any exception that call throws is caught and
 * dropped.
 */
package com.zallavia.android.base.activities;

class MainActivityShowSignUpDialogRunnable implements Runnable {

    final MainActivity activity;

    MainActivityShowSignUpDialogRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            activity.showSignUpDialog();
        }
        catch (Exception e) {}
    }
}
