/*
 * Ids of floating tips, each the tip counter value of its screen at which the tip is shown: GRAPH
 * on the vital details screen, EDIT_MEDICINE on the medication details screen.
 */
package com.zallavia.android.base.activities;

import com.zallavia.android.base.managerobjects.FloatingTipsManager;

enum FloatingTipsIds implements FloatingTipsManager.tipData {
    GRAPH(1),
    EDIT_MEDICINE(1);

    private int value;

    FloatingTipsIds(int i) {
        value = i;
    }

    @Override
    public int getId() {
        return value;
    }
}
