/*
 * Holds DEFAULT_KEY, whose value is null.
 */
package io.liftoff.sdk.settings;

public class SettingsConstants {

    public static final String DEFAULT_KEY = null;
}
