/*
 * Stand-in for the Alooma Android SDK's tracker (com.github.aloomaio.androidsdk.aloomametrics.AloomaAPI),
 * an analytics service that no registry serves. Events are queued with the super properties merged in;
 * flush moves the queue to the sent list (there is no event server to post to).
 */
package com.github.aloomaio.androidsdk.aloomametrics;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AloomaAPI {

    private static final Map<String, AloomaAPI> instances = new HashMap<String, AloomaAPI>();

    private final String token;
    private final JSONObject superProperties = new JSONObject();
    private final List<JSONObject> queue = new ArrayList<JSONObject>();
    private final List<JSONObject> sent = new ArrayList<JSONObject>();

    private AloomaAPI(String token) {
        this.token = token;
    }

    public static synchronized AloomaAPI getInstance(Context context, String token) {
        AloomaAPI api = instances.get(token);
        if (api == null) {
            api = new AloomaAPI(token);
            instances.put(token, api);
        }
        return api;
    }

    public synchronized void track(String eventName, JSONObject properties) {
        try {
            JSONObject event = new JSONObject();
            event.put("event", eventName);
            event.put("token", token);
            JSONObject props = new JSONObject();
            copy(superProperties, props, true);
            if (properties != null) {
                copy(properties, props, true);
            }
            event.put("properties", props);
            queue.add(event);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized void registerSuperProperties(JSONObject properties) {
        copy(properties, superProperties, true);
    }

    public synchronized void registerSuperPropertiesOnce(JSONObject properties) {
        copy(properties, superProperties, false);
    }

    /**
     * In this stub flush only moves the queued events to the sent list and posts nothing, while
     * the Alooma SDK sends them to its event server.
     */
    public synchronized void flush() {
        sent.addAll(queue);
        queue.clear();
    }

    public synchronized List<JSONObject> getSentEvents() {
        return new ArrayList<JSONObject>(sent);
    }

    private static void copy(JSONObject from, JSONObject to, boolean overwrite) {
        try {
            for (Iterator<String> it = from.keys(); it.hasNext(); ) {
                String key = it.next();
                if (overwrite || !to.has(key)) {
                    to.put(key, from.get(key));
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
