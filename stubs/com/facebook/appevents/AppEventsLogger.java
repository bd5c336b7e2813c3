/*
 * Stand-in for the Facebook SDK's app-events logger (com.facebook.appevents.AppEventsLogger), an
 * analytics service. It keeps the events logged and whether the app is active, with no network.
 */
package com.facebook.appevents;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {

    private static final List<String> loggedEvents = new ArrayList<String>();
    private static boolean appActive;

    private final String packageName;

    private AppEventsLogger(Context context) {
        this.packageName = context.getPackageName();
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public void logEvent(String eventName) {
        synchronized (AppEventsLogger.class) {
            loggedEvents.add(packageName + ":" + eventName);
        }
    }

    public static synchronized void activateApp(Context context) {
        appActive = true;
    }

    public static synchronized void deactivateApp(Context context) {
        appActive = false;
    }

    public static synchronized boolean isAppActive() {
        return appActive;
    }

    public static synchronized List<String> getLoggedEvents() {
        return new ArrayList<String>(loggedEvents);
    }
}
