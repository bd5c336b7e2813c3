/*
 * Stand-in for a Wearable data event (com.google.android.gms.wearable.DataEvent): a data item that
 * changed or was deleted.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.data.Freezable;

public interface DataEvent extends Freezable<DataEvent> {

    int TYPE_CHANGED = 1;
    int TYPE_DELETED = 2;

    int getType();

    DataItem getDataItem();
}
