/*
 * Turns a numeric graph value into the text shown for it.
 */
package com.zallavia.android.base.helpers.vitals;

public interface VitalsDataGraphRounder {

    public String round(double value);

}
