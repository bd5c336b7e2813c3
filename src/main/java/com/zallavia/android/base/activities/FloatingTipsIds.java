/*
 * Ids of the floating tips, matched by FloatingTipsManager against each screen's tip counter: the
 * main screen (DISCOVER_MORE, FAB, SWIPE_PILLBOX), the side drawer (PROFILES, STATUS_REPORT,
 * MANAGE_DOCTORS, SETTINGS), the vital details screen (GRAPH) and the medicine details screen
 * (EDIT_MEDICINE). Ids must stay unique within a screen, since dismissing a tip is done by id.
 */
package com.zallavia.android.base.activities;

import com.zallavia.android.base.managerobjects.FloatingTipsManager;

enum FloatingTipsIds implements FloatingTipsManager.tipData {
    GRAPH(1),
    EDIT_MEDICINE(1),
    DISCOVER_MORE(1),
    FAB(2),
    SWIPE_PILLBOX(3),
    PROFILES(1),
    STATUS_REPORT(2),
    MANAGE_DOCTORS(3),
    SETTINGS(4);

    private int value;

    FloatingTipsIds(int i) {
        value = i;
    }

    @Override
    public int getId() {
        return value;
    }
}
