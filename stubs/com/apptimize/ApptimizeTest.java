/*
 * Stand-in for Apptimize's code-block test (com.apptimize.ApptimizeTest): the app overrides
 * baseline() and adds variation methods; Apptimize.runTest runs the baseline.
 */
package com.apptimize;

public abstract class ApptimizeTest {

    public abstract void baseline();
}
