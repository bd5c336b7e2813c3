// Stands in for the app's own backend: its push side. The backend sends a message to a user's
// device through the push service (the GCM stand-in); the device gets it as the broadcast Android
// delivers, action com.google.android.c2dm.intent.RECEIVE, with the message's data as string extras.
// It needs the app's Context, so it works when the backend runs in the app's process (tests, runs).
package com.zallavia.backend;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

public class PushSender {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final Context context;

    public PushSender(Context context) {
        this.context = context;
    }

    /**
     * Sends data (its "type" picks the app's handler) to the device the user registered
     * (SETUSERTOKEN); false when the user has no push token.
     */
    public boolean send(BackendData.UserRec to, Map<String, String> message) {
        if (to == null || to.gcmToken == null || to.gcmToken.isEmpty()) {
            return false;
        }
        context.sendBroadcast(messageIntent(context.getPackageName(), message));
        return true;
    }

    /** The broadcast a push arrives as, for the app with this package name. */
    public static Intent messageIntent(String packageName, Map<String, String> message) {
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(packageName);
        for (Map.Entry<String, String> e : message.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        return intent;
    }
}
