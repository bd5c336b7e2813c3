package com.zallavia.android.base.activities;

import com.zallavia.android.base.managerobjects.FloatingTipsManager$tipData;

/**
 * Ids of the floating tips on the main screen; the manager matches tips by these numbers.
 */
enum MainActivity$FloatingTipsIds implements FloatingTipsManager$tipData {
    /**
     * Values must stay unique, since dismissing a tip is done by id.
     */
    DISCOVER_MORE(1),
    FAB(2),
    SWIPE_PILLBOX(3);

    private int value;

    MainActivity$FloatingTipsIds(int value) {
        this.value = value;
    }

    @Override
    public int getId() {
        return this.value;
    }
}
