/*
 * Ids for floating tips on the vital details screen; GRAPH is 1 and is used both to show and to
 * dismiss the graph tip.
 */
package com.zallavia.android.base.activities;

import com.zallavia.android.base.managerobjects.FloatingTipsManager;

enum FloatingTipsIds implements FloatingTipsManager.tipData {
    GRAPH(1);

    private int value;

    FloatingTipsIds(int i) {
        value = i;
    }

    @Override
    public int getId() {
        return value;
    }
}
