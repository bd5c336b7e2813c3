/*
 * Wraps a Mixpanel client so that only a randomly chosen share of installs sends analytics. The
 * constructor first runs a one-time draw that stores whether this install is selected, then reads
 * that stored flag and creates the client. After that, every tracking call goes through the
 * private check, which needs both the flag and a client. Event properties and super properties are
 * gathered in two JSON objects through the add methods, and trackEvent and registerSuperProperties
 * send them later.
 */
package com.zallavia.android.base.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelWrapper
{
    /**
     * Copied from the stored preference in the constructor and not read again, so a later
     * preference change only affects a new wrapper.
     */
    private boolean isMixpanelUser = false;
    private MixpanelAPI mixpanel = null;
    private JSONObject propertiesJson = new JSONObject();
    private JSONObject superPropsJson = new JSONObject();
    /**
     * Share of installs drawn as Mixpanel users. nextDouble gives a value in [0, 1), so a draw of
     * 0.05 selects the install and 0.5 does not, which is about 9 in 100 overall.
     */
    private double mixpanelUsersFraction = 0.09;

    public void flush()
    {
        // Unlike the tracking methods, this checks only that a client exists, not whether the
        // install was selected.
        if (mixpanel != null)
            mixpanel.flush();
    }

    public void trackEvent(String event)
    {
        // The accumulated propertiesJson goes with every event, so a property added once stays on
        // all later events until it is replaced.
        if (isMixpanelUser())
            mixpanel.track(event, propertiesJson);
    }

    /**
     * Tracks a conversion (e.g. adding a profile) with the shared properties.
     */
    public void trackConversion()
    {
        trackEvent("Conversion");
    }

    public void registerSuperProperties()
    {
        if (isMixpanelUser())
            mixpanel.registerSuperProperties(superPropsJson);
    }

    public void registerSuperPropertiesOnes(JSONObject props)
    {
        if (isMixpanelUser())
            mixpanel.registerSuperPropertiesOnce(props);
    }

    public void peopleSet(JSONObject props)
    {
        if (isMixpanelUser())
        {
            mixpanel.getPeople().set(props);
        }
    }

    public void identify(String uid)
    {
        if (isMixpanelUser())
            mixpanel.identify(uid);
    }

    public void addProperty(String key, String value)
    {
        try
        {
            // Putting an existing key replaces its value. On a JSONException the property is not
            // stored and the error goes to Mlog.
            propertiesJson.put(key, value);
        }
        catch (JSONException e)
        {
            Mlog.e("addProperty", "Error sending mixpanel event", e);
        }
    }

    public void addSuperProperty(String key, String value)
    {
        try
        {
            superPropsJson.put(key, value);
        }
        catch (JSONException e)
        {
            Mlog.e("addSuperProperty", "Error sending mixpanel event", e);
        }
    }

	public MixpanelWrapper(Context context)
	{
        // The draw must run before the preference is read, so that on the first launch the flag
        // below already reflects the freshly saved result.
        drawMixpanelTagIfNeeded(context);

        if (isMixpanelUser(context))
            isMixpanelUser = true;

        mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
	}

    public boolean isMixpanelUser(Context context)
    {
        return Config.loadBooleanPref("PREF_KEY_IS_MIXPANEL_USER", context);
    }

    private boolean isMixpanelUser()
    {
        return isMixpanelUser && mixpanel != null;
    }

    void drawMixpanelTagIfNeeded(Context context)
    {
        // Once the marker is saved the outcome is kept; only installs without it draw.
        if (Config.loadBooleanPref("PREF_KEY_MIXPANEL_USER_DRAWN_ONCE", context)) return;

        Random randomGenerator = new Random(System.currentTimeMillis());
        double randomDouble = randomGenerator.nextDouble();

        if (randomDouble < mixpanelUsersFraction)
        {
            Config.saveBooleanPref("PREF_KEY_IS_MIXPANEL_USER", true, context);
            String tags = Config.loadStringPref("PREF_KEY_USER_TAGS_FROM_SERVER", context);
            // Appends the tag to the server tags with a '|' separator: "a|b" becomes
            // "a|b|mixpanel", while an empty or missing value becomes just "mixpanel".
            if (!TextUtils.isEmpty(tags))
                tags += "|mixpanel";
            else
                tags = "mixpanel";
            Config.saveStringPref("PREF_KEY_USER_TAGS_FROM_SERVER", tags, context);
        }
        else
        {
            Config.saveBooleanPref("PREF_KEY_IS_MIXPANEL_USER", false, context);
        }

        Config.saveBooleanPref("PREF_KEY_MIXPANEL_USER_DRAWN_ONCE", true, context);
    }

    /**
     * The getters hand out the live objects, so edits made through them change what later calls
     * send.
     */
    public JSONObject getPropertiesJson()
    {
        return propertiesJson;
    }

    public JSONObject getSuperPropsJson()
    {
        return superPropsJson;
    }

    public void setPropertiesJson(JSONObject propertiesJson)
    {
        this.propertiesJson = propertiesJson;
    }

    public void setSuperPropsJson(JSONObject superPropsJson)
    {
        this.superPropsJson = superPropsJson;
    }

    public Object getMixpanel()
    {
        return null;
    }
}
