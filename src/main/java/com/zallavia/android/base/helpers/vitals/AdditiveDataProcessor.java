/*
 * Turns vitals items into seven daily graph points by adding up each day's values. It also picks
 * the latest point with a positive value.
 */
package com.zallavia.android.base.helpers.vitals;

import com.zallavia.android.base.dataobjects.VitalsItem;
import com.zallavia.android.base.feed.cards.VitalLevelsCard.VitalsGraphPoint;
import com.zallavia.android.base.helpers.GeneralHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdditiveDataProcessor implements VitalsDataProcessor {

    @Override
    public List<VitalsGraphPoint> processVitalsItems(List<VitalsItem> vitalsItems) {
        List<VitalsGraphPoint> vitalsPoints = new ArrayList<>(7);
        Map<Calendar, List<Float>> vitalsPointsTemp = new HashMap<>(7);

        int daysCounter = 0;
        // Point i is dated i days before now, at the current time of day: index 0 is today and
        // index 6 is six days ago. Each date object is also its map key, so it must not change
        // once inserted.
        for (int i = 0; i < 7; ++i) {
            VitalsGraphPoint vp = new VitalsGraphPoint();
            vp.date = Calendar.getInstance();
            vp.date.add(Calendar.DAY_OF_MONTH, daysCounter--);
            vitalsPoints.add(vp);
            vitalsPointsTemp.put(vp.date, new ArrayList<Float>());
        }

        // Each item is checked against all seven keys with the helper's same-day test and added to
        // every key that matches. Items outside the week are dropped.
        for (VitalsItem vi : vitalsItems){
            for (Calendar key : vitalsPointsTemp.keySet()){
                if (GeneralHelper.isSameDay(key.getTime(), vi.getDate().getTime())){
                    vitalsPointsTemp.get(key).add(Float.valueOf(vi.getValue()));
                }
            }
        }

        for (VitalsGraphPoint vp : vitalsPoints){
            List<Float> vitalsItemList = vitalsPointsTemp.get(vp.date);
            // Values are added onto the point's existing value, so 2.0 and 3.5 on one day add 5.5.
            // Days with no items get NO_VALUE.
            if (!vitalsItemList.isEmpty()){
                for (Float f : vitalsItemList){
                    vp.value +=f;
                }
            } else {
                vp.value = VitalsGraphPoint.NO_VALUE;
            }
        }

        return vitalsPoints;


    }

    /**
     * Keeps the newest point whose value is above zero. Among equal dates the first one in the
     * list wins, and the result is null when no point qualifies.
     */
    @Override
    public VitalsGraphPoint calculateLastEntry(List<VitalsGraphPoint> vitalsPointsList) {
        long maxDate = Long.MIN_VALUE;

        VitalsGraphPoint lastEntry = null;
        for (VitalsGraphPoint vp : vitalsPointsList){
            if (vp.date.getTimeInMillis() > maxDate && vp.value > 0){
                lastEntry = vp;
                maxDate = vp.date.getTimeInMillis();
            }
        }
        return lastEntry;
    }
}
