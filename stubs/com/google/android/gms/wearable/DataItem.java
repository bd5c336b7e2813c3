/*
 * Stand-in for a Wearable data item (com.google.android.gms.wearable.DataItem): a data map stored
 * in the data layer under a wear://<node>/<path> URI.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.data.Freezable;

public interface DataItem extends Freezable<DataItem> {

    Uri getUri();
}
