/*
 * Holds one process-wide AloomaAPI client behind a lazily created instance and forwards event
 * tracking, super properties and flushing to it. init must run first to create the client. The
 * track and register calls take a shared static lock and print any exception, including the one
 * from a missing client, instead of throwing.
 */
package com.zallavia.android.base.helpers;

import com.github.aloomaio.androidsdk.aloomametrics.AloomaAPI;
import com.zallavia.android.client.MyApplication;

import org.json.JSONObject;

public class AloomaSingleton {
    private static AloomaSingleton instance = null;

    private static Object ALOOMA_TRACKER_LOCK = new Object();

    private AloomaAPI mAlooma;

    private AloomaSingleton() {
    }

    public static AloomaSingleton getInstance() {
        if (instance == null) {
            instance = new AloomaSingleton();
        }

        return instance;
    }

    public void trackEvent(String eventName) {
        trackEvent(eventName, null);
    }

    public void trackEvent(String eventName, JSONObject properties) {
        try {
            synchronized (ALOOMA_TRACKER_LOCK) {
                mAlooma.track(eventName, properties);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void registerSuperProperties(JSONObject properties) {
        try {
            synchronized (ALOOMA_TRACKER_LOCK) {
                mAlooma.registerSuperProperties(properties);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void registerSuperPropertiesOnce(JSONObject properties) {
        try {
            synchronized (ALOOMA_TRACKER_LOCK) {
                mAlooma.registerSuperPropertiesOnce(properties);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void init(MyApplication context) {
        synchronized (ALOOMA_TRACKER_LOCK) {
            mAlooma = AloomaAPI.getInstance(context, "events.example");
        }
    }

    public void flush() {
        // Runs outside the lock and the try, so calling it before init throws.
        mAlooma.flush();
    }
}
