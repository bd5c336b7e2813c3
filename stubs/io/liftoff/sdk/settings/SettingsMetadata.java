/*
 * Stand-in for a kit-settings type filed in this package (Fabric's settings, not served by any
 * registry): the metadata part of a settings record, used by CachedSettings/SettingsHolder. No code reads any member of it.
 */
package io.liftoff.sdk.settings;

public class SettingsMetadata {
}
