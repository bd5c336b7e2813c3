/*
 * Deletes one schedule item by its id through the activity, then closes the activity's stored
 * dialog if one is open.
 */
package com.zallavia.android.base.activities;

import android.view.View;

import com.zallavia.android.base.dataobjects.ScheduleItem;

class MainActivityDeleteItemClickListener implements View.OnClickListener {

    final MainActivity activity;
    final ScheduleItem item;

    MainActivityDeleteItemClickListener(MainActivity activity, ScheduleItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        activity.doDelete(item.getId());
        // The null check covers the case where no dialog is stored. Clearing the field after
        // dismissing it means a later click skips the dismiss.
        if (activity.mDialog != null)
        {
            activity.mDialog.dismiss();
            activity.mDialog = null;
        }
    }
}
