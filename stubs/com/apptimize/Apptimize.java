/*
 * Stand-in for Apptimize (com.apptimize.Apptimize), the A/B-testing service, which no registry
 * serves. With no experiment server, every test runs its baseline, no feature flag is on, and the
 * events and metrics the app reports are kept in this process.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class Apptimize {

    private static final List<String> trackedEvents = new ArrayList<String>();
    private static final List<String> achievedMetrics = new ArrayList<String>();

    public static synchronized void track(String eventName) {
        trackedEvents.add(eventName);
    }

    public static synchronized void metricAchieved(String metricName) {
        achievedMetrics.add(metricName);
    }

    /** Flags are switched on from the experiment server; with none, no flag is on. */
    public static boolean isFeatureFlagOn(String flagName) {
        return false;
    }

    public static void runTest(String testName, ApptimizeTest test) {
        test.baseline();
    }

    public static void runTest(String testName, Runnable codeBlock) {
        codeBlock.run();
    }

    public static synchronized List<String> getTrackedEvents() {
        return new ArrayList<String>(trackedEvents);
    }

    public static synchronized List<String> getAchievedMetrics() {
        return new ArrayList<String>(achievedMetrics);
    }
}
