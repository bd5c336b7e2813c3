/*
 * Receives cached settings and returns a result of the caller's type T.
 */
package io.liftoff.sdk.settings;

public interface SettingsCallback<T> {
    T usingSettings(CachedSettings settings);
}
