/*
 * Stand-in for a Wearable node (com.google.android.gms.wearable.Node): a device of the data layer.
 */
package com.google.android.gms.wearable;

public interface Node {

    String getId();

    String getDisplayName();
}
