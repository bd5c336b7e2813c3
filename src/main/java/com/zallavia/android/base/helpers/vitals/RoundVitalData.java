package com.zallavia.android.base.helpers.vitals;

/**
 * Shortens graph labels: values of 10 and above snap to a multiple of five.
 */
public class RoundVitalData implements VitalsDataGraphRounder {

    // round to 5
    int valueRoundFactor = 5;

    @Override
    public String round(double value){

        // The fraction is truncated before any rounding, so 9.9 gives 9.
        int iValue = (int)value;

        int resValue;
        // if value is less than 10, round with 1 factor
        if (iValue < 10){
            resValue = Math.round(iValue);
        } else {
            // rounds to the nearest multiple of the factor: 17 gives 15, 18 gives 20
            resValue = (Math.round(iValue / (float) valueRoundFactor) * valueRoundFactor);
        }

        return String.valueOf(resValue);

    }


}
