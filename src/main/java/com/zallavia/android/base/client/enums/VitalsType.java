/*
 * Maps each vital sign to its data processor and graph rounder, with a new instance of each per
 * constant. It also packs a blood pressure reading into one float: the integer part holds the
 * systolic value and the thousandths hold the diastolic value. So combineBpValues(120, 80) gives
 * 120.08f, getSystolicBpValue truncates that back to 120, and getDiastolicBpValue recovers 80.
 */
package com.zallavia.android.base.client.enums;

import com.zallavia.android.base.helpers.vitals.AdditiveDataProcessor;
import com.zallavia.android.base.helpers.vitals.AverageDataProcessor;
import com.zallavia.android.base.helpers.vitals.BloodPressureDataProcessor;
import com.zallavia.android.base.helpers.vitals.RoundVitalData;
import com.zallavia.android.base.helpers.vitals.UnroundVitalData;
import com.zallavia.android.base.helpers.vitals.VitalsDataGraphRounder;
import com.zallavia.android.base.helpers.vitals.VitalsDataProcessor;

public enum VitalsType {

    GLUCOSE_LEVEL(new AverageDataProcessor(), new UnroundVitalData()),
    CALORIES(new AdditiveDataProcessor(), new RoundVitalData()),
    CALORIES_SPENT(new AdditiveDataProcessor(), new RoundVitalData()),
    TEMPERATURE(new AverageDataProcessor(), new UnroundVitalData()),
    PULSE(new AverageDataProcessor(), new RoundVitalData()),
    WEIGHT(new AverageDataProcessor(), new UnroundVitalData()),
    BLOOD_PRESSURE(new BloodPressureDataProcessor(), new RoundVitalData()),
    STEPS_COUNT(new AdditiveDataProcessor(), new RoundVitalData()),
    PAIN(new AverageDataProcessor(), new RoundVitalData());

    private VitalsType(VitalsDataProcessor dataProcessor, VitalsDataGraphRounder graphRounder){
        this.dataProcessor = dataProcessor;
        this.graphRounder = graphRounder;
    }

    private VitalsDataProcessor dataProcessor;
    private VitalsDataGraphRounder graphRounder;

    public VitalsDataProcessor getDataProcessor() {
        return dataProcessor;
    }

    public VitalsDataGraphRounder getGraphRounder() {
        return graphRounder;
    }

    /**
     * The cast drops the fraction, so the packed diastolic part never changes the result.
     */
    public static int getSystolicBpValue(float data) {
        return (int) data;
    }

    /**
     * Rounded, so float error cannot make it one lower: 120.08f * 1000 is about 120079.99, which
     * gives 80.
     */
    public static int getDiastolicBpValue(float data) {
        return Math.round(data * 1000) % 1000;
    }

    /**
     * The diastolic value must be below 1000, or it spills into the integer part: 120 and 1080
     * would give 121.08f.
     */
    public static float combineBpValues(int sysData, int diaData) {
        return (float) sysData + ((float)diaData)/1000;
    }

}
