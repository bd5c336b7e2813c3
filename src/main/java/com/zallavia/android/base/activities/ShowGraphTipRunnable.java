/*
 * Delayed task from VitalDetailsActivity.onStart that shows the graph floating tip below the graph
 * view, inside the main_screen container, tagged with FloatingTipsIds.GRAPH.
 */
package com.zallavia.android.base.activities;

import android.view.ViewGroup;

import com.zallavia.android.base.helpers.FloatingTips;
import com.zallavia.android.pain.R;

class ShowGraphTipRunnable implements Runnable {
    final VitalDetailsActivity activity;

    ShowGraphTipRunnable(VitalDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // A height of 0 means the graph is GONE or not laid out yet, so no tip is shown; any
            // exception is swallowed and the tip is skipped.
            if (activity.graphView.getHeight() != 0) {
                activity.floatingTipsManager.show(
                        activity,
                        activity.graphView,
                        activity.getString(R.string.floating_tip_measurements_details_graph),
                        FloatingTips.POS.BELOW,
                        false,
                        0,
                        0,
                        (ViewGroup) activity.findViewById(R.id.main_screen),
                        false,
                        FloatingTipsIds.GRAPH);
            }
        } catch (Exception e) {

        }
    }
}
