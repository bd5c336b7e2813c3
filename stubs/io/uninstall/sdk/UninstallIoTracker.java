/*
 * Stand-in for the Uninstall.io SDK (uninstall and engagement tracking), which no registry serves.
 * One tracker per app keeps the user name, the events with their properties, and the session state,
 * with no network.
 */
package io.uninstall.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UninstallIoTracker {

    private static UninstallIoTracker instance;

    private final String packageName;
    private String userName;
    private boolean sessionActive;
    private final List<Map<String, String>> trackedEvents = new ArrayList<Map<String, String>>();

    private UninstallIoTracker(Context context) {
        this.packageName = context.getPackageName();
    }

    public static synchronized UninstallIoTracker getInstance(Context context) {
        if (instance == null) {
            instance = new UninstallIoTracker(context);
        }
        return instance;
    }

    public synchronized void setUserName(String userName) {
        this.userName = userName;
    }

    /** Records the event with a copy of its properties; an event also (re)starts the session. */
    public synchronized void trackEvent(String eventName, Map<String, String> properties) {
        Map<String, String> event = new HashMap<String, String>(properties);
        event.put("event", eventName);
        event.put("package", packageName);
        if (userName != null) {
            event.put("user", userName);
        }
        trackedEvents.add(event);
        sessionActive = true;
    }

    public synchronized void pauseSession() {
        sessionActive = false;
    }

    public synchronized boolean isSessionActive() {
        return sessionActive;
    }

    public synchronized List<Map<String, String>> getTrackedEvents() {
        return new ArrayList<Map<String, String>>(trackedEvents);
    }
}
