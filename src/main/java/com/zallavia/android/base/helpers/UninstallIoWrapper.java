package com.zallavia.android.base.helpers;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import io.uninstall.sdk.UninstallIoTracker;

/**
 * Thin wrapper over the Uninstall.io tracker. Properties added with addProperty go with the next
 * trackEvent of this instance.
 */
public class UninstallIoWrapper {
    private UninstallIoTracker tracker;
    private Map<String, String> properties = new HashMap<String, String>();

    public UninstallIoWrapper(Context context) {
        this.tracker = UninstallIoTracker.getInstance(context.getApplicationContext());
    }

    public void addProperty(String name, String value) {
        properties.put(name, value);
    }

    public void trackEvent(String eventName) {
        tracker.trackEvent(eventName, properties);
        properties = new HashMap<String, String>();
    }

    public void pauseSession() {
        tracker.pauseSession();
    }

    /**
     * Identifies the user by the server id.
     */
    public void initUserName(int serverId) {
        tracker.setUserName(String.valueOf(serverId));
    }
}
