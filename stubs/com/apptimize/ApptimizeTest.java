/*
 * Stand-in for Apptimize's code-block test (com.apptimize.ApptimizeTest): the app overrides
 * baseline() and adds variationN methods; Apptimize.runTest runs the one allocated to this install.
 */
package com.apptimize;

public abstract class ApptimizeTest {

    public abstract void baseline();
}
