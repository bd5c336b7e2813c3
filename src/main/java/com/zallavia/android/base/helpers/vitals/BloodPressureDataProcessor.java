/*
 * Reduces blood pressure items to at most one graph point, taken from the first item in the order
 * given, and picks the latest positive point.
 */
package com.zallavia.android.base.helpers.vitals;

import com.zallavia.android.base.dataobjects.VitalsItem;
import com.zallavia.android.base.feed.cards.VitalLevelsCard.VitalsGraphPoint;

import java.util.ArrayList;
import java.util.List;

public class BloodPressureDataProcessor implements VitalsDataProcessor {


    @Override
    public List<VitalsGraphPoint> processVitalsItems(List<VitalsItem> vitalsItems) {

        List<VitalsGraphPoint> vitalPointList;

        // Empty input gives an empty list, so calculateLastEntry then returns null.
        if (vitalsItems.isEmpty()){
            vitalPointList = new ArrayList<>(1);
        } else {

            vitalPointList = new ArrayList<>(1);
            VitalsItem item = vitalsItems.get(0);


            VitalsGraphPoint bpPoint = new VitalsGraphPoint();
            vitalPointList.add(bpPoint);

            // The point shares the item's own Calendar. It keeps the raw value, which is not split
            // into systolic and diastolic parts.
            bpPoint.date = item.getDate();
            bpPoint.value = item.getValue();


        }
        return vitalPointList;




    }

    /**
     * With at most one point, this returns that point when its value is above zero, and null
     * otherwise.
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
