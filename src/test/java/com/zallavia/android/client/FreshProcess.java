package com.zallavia.android.client;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;

/**
 * The host's part: on a device every start of the app is a new process, while Robolectric keeps
 * the app's classes between tests. Before each test's application is created, the app-wide
 * singletons that refuse a second start are cleared, as a new process would have them.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        clear("com.zallavia.android.base.db.DatabaseManager", "instance");
        newSdkCore();
        endLiftoffSending();
        clear("io.liftoff.sdk.LiftoffTracker", "instance");
        emptyBus();
    }

    /**
     * A new process's app-wide bus has no subscribers: the last test's screens no longer get its
     * events. (Before the first test's main looper there is no bus yet, and none is made here.)
     */
    private static void emptyBus() {
        try {
            if (Class.forName("android.os.Looper").getMethod("getMainLooper").invoke(null) == null) {
                return;
            }
            Object bus = Class.forName("com.zallavia.android.base.eventbus.BusProvider").getMethod("getInstance").invoke(null);
            for (String map : new String[] {"handlersByType", "producersByType"}) {
                Field f = Class.forName("com.squareup.otto.Bus").getDeclaredField(map);
                f.setAccessible(true);
                ((java.util.Map<?, ?>) f.get(bus)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The feedback SDK's core refuses a second init: its threads stop, a new core and store take its place. */
    private static void newSdkCore() {
        try {
            Class<?> core = Class.forName("com.normezo.sdk.SdkCore");
            Field instance = core.getDeclaredField("instance");
            instance.setAccessible(true);
            Object old = instance.get(null);
            Field executor = core.getDeclaredField("executor");
            Field scheduler = core.getDeclaredField("scheduler");
            executor.setAccessible(true);
            scheduler.setAccessible(true);
            if (old != null && executor.get(old) != null) {
                Method reset = core.getDeclaredMethod("resetDispatcher");
                reset.setAccessible(true);
                reset.invoke(old);
                ((ExecutorService) executor.get(old)).shutdownNow();
                ((ExecutorService) scheduler.get(old)).shutdownNow();
            }
            Constructor<?> create = core.getDeclaredConstructor();
            create.setAccessible(true);
            instance.set(null, create.newInstance());
            Method release = Class.forName("com.normezo.sdk.LocalDatabase").getDeclaredMethod("release");
            release.setAccessible(true);
            release.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
