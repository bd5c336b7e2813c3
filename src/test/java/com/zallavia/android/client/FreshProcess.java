package com.zallavia.android.client;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * The host's part: on a device every start of the app is a new process, while Robolectric keeps
 * the app's classes between tests. Before each test's application is created, the app-wide
 * singletons that refuse a second start are cleared, as a new process would have them.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        clear("com.zallavia.android.base.db.DatabaseManager", "instance");
        clear("io.liftoff.sdk.LiftoffTracker", "instance");
    }

    private static void clear(String className, String field) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
