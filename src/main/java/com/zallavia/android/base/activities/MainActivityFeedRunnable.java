/*
 * Opens the feed through the feed helper's icon-click path, passing true.
 */
package com.zallavia.android.base.activities;

class MainActivityFeedRunnable implements Runnable {

    final MainActivity activity;

    MainActivityFeedRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // The run is skipped once the activity is finishing, and any exception from the helper
            // is swallowed.
            if (!activity.isFinishing())
                activity.feedHelper.onFeedIconClicked(true);
        }
        catch (Exception e){}
    }
}
