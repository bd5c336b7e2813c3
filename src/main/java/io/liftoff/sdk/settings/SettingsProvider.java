/*
 * Returns CachedSettings, either by default or under a given CachePolicy.
 */
package io.liftoff.sdk.settings;

public interface SettingsProvider {
    CachedSettings getSettings();
    CachedSettings getSettings(CachePolicy policy);
}
