/*
 * Stand-in for AppsFlyer (com.appsflyer.AppsFlyerLib), the install-attribution service, which no
 * registry serves. It keeps the key, the user id and the tracking calls it is given, with no network.
 */
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppsFlyerLib {

    private static String appsFlyerKey;
    private static String appUserId;
    private static final List<String> trackedEvents = new ArrayList<String>();

    public static synchronized void setAppsFlyerKey(String key) {
        appsFlyerKey = key;
    }

    public static synchronized void setAppUserId(String id) {
        appUserId = id;
    }

    /** Records an app open (install or launch) for the package of the given context. */
    public static synchronized void sendTracking(Context context) {
        trackedEvents.add("launch:" + context.getPackageName());
    }

    public static synchronized void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
        trackedEvents.add(eventName + ":" + eventValue);
    }

    public static synchronized String getAppsFlyerKey() {
        return appsFlyerKey;
    }

    public static synchronized String getAppUserId() {
        return appUserId;
    }

    public static synchronized List<String> getTrackedEvents() {
        return new ArrayList<String>(trackedEvents);
    }
}
