/*
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), the crash-reporting kit, which no
 * registry serves. It keeps the exceptions and keys the app hands it, in this process only.
 */
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics {

    private static final List<Throwable> loggedExceptions = new ArrayList<Throwable>();
    private static final Map<String, Object> keys = new HashMap<String, Object>();

    public static synchronized void logException(Throwable throwable) {
        loggedExceptions.add(throwable);
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public static synchronized void setInt(String key, int value) {
        keys.put(key, value);
    }

    public static synchronized List<Throwable> getLoggedExceptions() {
        return new ArrayList<Throwable>(loggedExceptions);
    }

    public static synchronized Map<String, Object> getKeys() {
        return new HashMap<String, Object>(keys);
    }
}
