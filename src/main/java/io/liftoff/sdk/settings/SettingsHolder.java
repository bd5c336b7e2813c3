package io.liftoff.sdk.settings;

/**
 * Holds the shared default settings instance.
 */
class SettingsHolder {
    static final DefaultSettings defaults = new DefaultSettings();
}
