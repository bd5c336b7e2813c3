/*
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric), the kit host of Crashlytics, which no registry
 * serves. The app only asks whether it is initialized; nothing in the app starts it, so it is not.
 */
package io.fabric.sdk.android;

public class Fabric {

    private static volatile boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }
}
