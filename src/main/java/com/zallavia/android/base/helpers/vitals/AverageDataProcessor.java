/*
 * Turns vitals items into seven daily graph points, each the mean of that day's values. It also
 * picks the latest point with a positive value.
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

public class AverageDataProcessor implements VitalsDataProcessor {

    @Override
    public List<VitalsGraphPoint> processVitalsItems(List<VitalsItem> vitalsItems) {

        List<VitalsGraphPoint> vitalsPoints = new ArrayList<>(7);
        Map<Calendar, List<Float>> vitalsPointsTemp = new HashMap<>(7);

        int daysCounter = 0;
        // The dates run from today back six days, at the current time of day. Each Calendar serves
        // both as a point's date and as its map key, so lookups find the same object.
        for (int i = 0; i < 7; ++i) {
            VitalsGraphPoint vp = new VitalsGraphPoint();
            vp.date = Calendar.getInstance();
            vp.date.add(Calendar.DAY_OF_MONTH, daysCounter--);
            vitalsPoints.add(vp);
            vitalsPointsTemp.put(vp.date, new ArrayList<Float>());
        }

        // An item is added to every day key that the helper's same-day test matches. Readings
        // older than six days are ignored.
        for (VitalsItem vi : vitalsItems){
            for (Calendar key : vitalsPointsTemp.keySet()){
                if (GeneralHelper.isSameDay(key.getTime(), vi.getDate().getTime())){
                    vitalsPointsTemp.get(key).add(Float.valueOf(vi.getValue()));
                }
            }
        }

        for (VitalsGraphPoint vp : vitalsPoints){
            List<Float> vitalsItemList = vitalsPointsTemp.get(vp.date);
            // The list is non-empty here, so the division is never by zero. Example: readings 2
            // and 4 on one day give 6 / 2 = 3. Empty days get NO_VALUE.
            if (!vitalsItemList.isEmpty()){
                float res = 0;
                for (Float f : vitalsItemList){
                    res+=f;
                }
                vp.value = res / vitalsItemList.size();
            } else {
                vp.value = VitalsGraphPoint.NO_VALUE;
            }
        }

        return vitalsPoints;
    }


    /**
     * Scans for the newest date among points valued above zero. With ties the earlier point wins,
     * and an empty or all non-positive list gives null.
     */
    @Override
    public VitalsGraphPoint calculateLastEntry(List<VitalsGraphPoint> vitalsPointsList){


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
