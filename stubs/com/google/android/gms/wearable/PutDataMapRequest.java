/*
 * Stand-in for a Wearable data-map put request (com.google.android.gms.wearable.PutDataMapRequest):
 * a data map being filled for a data item URI.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataMapRequest {

    private final Uri uri;
    private final DataMap dataMap;

    private PutDataMapRequest(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = dataMap;
    }

    /**
     * Takes any path, while Play services throws IllegalArgumentException for a path that does not
     * start with a single slash.
     */
    public static PutDataMapRequest create(String path) {
        return createWithUri(new Uri.Builder().scheme("wear").path(path).build());
    }

    public static PutDataMapRequest createWithUri(Uri uri) {
        return new PutDataMapRequest(uri, new DataMap());
    }

    public static PutDataMapRequest createFromDataMapItem(DataMapItem source) {
        return new PutDataMapRequest(source.getUri(), new DataMap(source.getDataMap()));
    }

    public Uri getUri() {
        return uri;
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(uri, dataMap);
    }
}
