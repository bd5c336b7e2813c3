/*
 * Formats a graph value with two digits after the decimal point, using the default locale's
 * separator.
 */
package com.zallavia.android.base.helpers.vitals;

public class UnroundVitalData implements VitalsDataGraphRounder {

    @Override
    public String round(double value){

        return String.format("%.2f", value);
    }


}
