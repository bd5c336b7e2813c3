/*
 * Converts a CachedSettings snapshot into a JSONObject.
 */
package io.liftoff.sdk.settings;

import org.json.JSONObject;

public interface SettingsSerializer {
    JSONObject toJson(CachedSettings data);
}
