/*
 * preprocess returns a JSON object derived from the raw one, and parseSettings builds
 * CachedSettings; both may throw JSONException.
 */
package io.liftoff.sdk.settings;

import org.json.JSONException;
import org.json.JSONObject;

import io.kit.sdk.android.core.common.RequestContext;

public interface SettingsParser {
    org.json.JSONObject preprocess(org.json.JSONObject settingsJson) throws org.json.JSONException;
    CachedSettings parseSettings(RequestContext context, JSONObject settingsJson) throws JSONException;
}
