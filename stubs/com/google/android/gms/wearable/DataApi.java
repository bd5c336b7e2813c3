/*
 * Stand-in for Play services' Wearable data API (com.google.android.gms.wearable.DataApi).
 */
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Declares only the put, get and listener calls; the real DataApi also has getDataItems,
 * deleteDataItems and getFdForAsset.
 */
public interface DataApi {

    interface DataItemResult extends Result {
        DataItem getDataItem();
    }

    interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request);

    PendingResult<DataItemResult> getDataItem(GoogleApiClient client, Uri uri);

    PendingResult<Status> addListener(GoogleApiClient client, DataListener listener);

    PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener);
}
