/*
 * Passes the broadcast's "referrer" extra, or null, to trackFirstSession.
 */
package io.liftoff.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String referrer = extras != null ? extras.getString("referrer") : null;
        // Skips the event before initialisation, where getInstance() would throw.
        if (LiftoffTracker.instance != null)
            LiftoffTracker.getInstance().trackFirstSession(referrer);
    }
}
