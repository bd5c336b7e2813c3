package com.zallavia.android.base.client.views;

import com.zallavia.android.base.feed.cards.VitalLevelsCard;

import java.util.Comparator;

/**
 * sort by date, call on INIT_DATA_LOCK
 */
public class VitalsGraphView$VitalsDateComparator implements Comparator<VitalLevelsCard.VitalsGraphPoint> {
    @Override
    public int compare(VitalLevelsCard.VitalsGraphPoint lhs, VitalLevelsCard.VitalsGraphPoint rhs) {
        // Null points or dates compare as equal, so they keep no defined place in the sort.
        if (lhs == null || rhs == null || lhs.date == null || rhs.date == null) {
            return 0;
        }

        // Calendar comparison is by instant, so earlier dates sort first.
        return lhs.date.compareTo(rhs.date);
    }
}
