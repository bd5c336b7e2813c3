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
        endLiftoffSending();
        clear("io.liftoff.sdk.LiftoffTracker", "instance");
    }

    /**
     * The last process's Liftoff send thread ends with it: its in-memory queue is dropped and the
     * thread, woken, finds nothing to send. (A thread left to find no tracker at all would throw,
     * and an uncaught exception ends the whole process, as on Android.)
     */
    private static void endLiftoffSending() {
        try {
            Field instance = Class.forName("io.liftoff.sdk.LiftoffTracker").getDeclaredField("instance");
            instance.setAccessible(true);
            Object tracker = instance.get(null);
            if (tracker == null) {
                return;
            }
            Field queue = tracker.getClass().getDeclaredField("requestQueue");
            queue.setAccessible(true);
            synchronized (tracker) {
                ((java.util.Collection<?>) queue.get(tracker)).clear();
            }
            for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : t.getValue()) {
                    if ("io.liftoff.sdk.SendWorker".equals(frame.getClassName())) {
                        t.getKey().interrupt();
                        t.getKey().join(5000);
                        break;
                    }
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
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
