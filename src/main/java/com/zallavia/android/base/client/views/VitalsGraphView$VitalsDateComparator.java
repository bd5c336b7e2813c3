package com.zallavia.android.base.client.views;

import com.zallavia.android.base.feed.cards.VitalLevelsCard;

import java.util.Comparator;

/**
 * sort by date, call on INIT_DATA_LOCK
 */
public class VitalsGraphView$VitalsDateComparator implements Comparator<VitalLevelsCard.VitalsGraphPoint> {
    @Override
    public int compare(VitalLevelsCard.VitalsGraphPoint lhs, VitalLevelsCard.VitalsGraphPoint rhs) {
        // Null points sort first, then points with null dates, then dated points.
        if (lhs == null || rhs == null) {
            return lhs == rhs ? 0 : (lhs == null ? -1 : 1);
        }
        if (lhs.date == null || rhs.date == null) {
            return lhs.date == rhs.date ? 0 : (lhs.date == null ? -1 : 1);
        }

        // Calendar comparison is by instant, so earlier dates sort first.
        return lhs.date.compareTo(rhs.date);
    }
}
