/*
 * Stand-in for Play services' Wearable listener service
 * (com.google.android.gms.wearable.WearableListenerService): while it is created, the data layer
 * hands it the changes and the nodes that come from other devices.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        DataLayer.INSTANCE.addService(this);
    }

    @Override
    public void onDestroy() {
        DataLayer.INSTANCE.removeService(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onPeerConnected(Node peer) {
    }

    public void onPeerDisconnected(Node peer) {
    }
}
