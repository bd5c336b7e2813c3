/*
 * Thin pass-through to the Facebook SDK's AppEventsLogger. Each instance holds a logger made from
 * a context and logs named events; the static methods forward app activation and deactivation.
 */
package com.zallavia.android.base.helpers;

import android.content.Context;

import com.facebook.appevents.AppEventsLogger;

public class FacebookWrapper {
    private AppEventsLogger appEventsLogger;

    public FacebookWrapper(Context context) {
        this.appEventsLogger = AppEventsLogger.newLogger(context);
    }

    public void logEvent(String event) {
        this.appEventsLogger.logEvent(event);
    }

    public static void activateApp(Context context) {
        AppEventsLogger.activateApp(context);
    }

    public static void deActivateApp(Context context) {
        AppEventsLogger.deactivateApp(context);
    }
}
