/*
 * Turns raw vitals items into graph points, then picks from those points the one to show as the
 * latest entry.
 */
package com.zallavia.android.base.helpers.vitals;

import com.zallavia.android.base.dataobjects.VitalsItem;
import com.zallavia.android.base.feed.cards.VitalLevelsCard.VitalsGraphPoint;

import java.util.List;

public interface VitalsDataProcessor {

    public List<VitalsGraphPoint> processVitalsItems(List<VitalsItem> vitalsItems);

    VitalsGraphPoint calculateLastEntry(List<VitalsGraphPoint> vitalsPointsList);

}
