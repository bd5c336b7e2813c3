/*
 * Stand-in for Apptimize (com.apptimize.Apptimize), the A/B-testing service, which no registry
 * serves. Each code-block test runs the variant allocated to this install: baseline or one of the
 * test object's variationN methods, drawn at random once per test name and kept for the process;
 * the system property "apptimize.<test name>" (baseline or variationN) pins it, as the service's
 * preview does. No feature flag is on, and the events and metrics the app reports are kept in this
 * process.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Apptimize {

    private static final List<String> trackedEvents = new ArrayList<String>();
    private static final List<String> achievedMetrics = new ArrayList<String>();
    private static final Map<String, String> allocatedVariants = new HashMap<String, String>();
    private static final Random random = new Random();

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
        Map<String, Method> variations = new HashMap<String, Method>();
        for (Method method : test.getClass().getDeclaredMethods()) {
            if (method.getName().matches("variation\\d+") && method.getParameterTypes().length == 0) {
                variations.put(method.getName(), method);
            }
        }
        String variant = System.getProperty("apptimize." + testName);
        if (variant == null) {
            synchronized (allocatedVariants) {
                variant = allocatedVariants.get(testName);
                if (variant == null) {
                    int drawn = random.nextInt(variations.size() + 1);
                    variant = drawn == 0 ? "baseline" : new ArrayList<String>(variations.keySet()).get(drawn - 1);
                    allocatedVariants.put(testName, variant);
                }
            }
        }
        Method variation = variations.get(variant);
        if (variation == null) {
            test.baseline();
            return;
        }
        try {
            variation.setAccessible(true);
            variation.invoke(test);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(variant + " of " + testName, e);
        }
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
