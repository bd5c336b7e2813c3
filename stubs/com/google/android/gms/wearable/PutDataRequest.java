/*
 * Stand-in for a Wearable put request (com.google.android.gms.wearable.PutDataRequest): the URI and
 * data map of an item to store in the data layer. A URI without a host names this device's node.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {

    private final Uri uri;
    private final DataMap dataMap;

    PutDataRequest(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = new DataMap(dataMap);
    }

    public static PutDataRequest create(String path) {
        return createWithUri(new Uri.Builder().scheme("wear").path(path).build());
    }

    public static PutDataRequest createWithUri(Uri uri) {
        return new PutDataRequest(uri, new DataMap());
    }

    public Uri getUri() {
        return uri;
    }

    DataMap getDataMap() {
        return dataMap;
    }
}
