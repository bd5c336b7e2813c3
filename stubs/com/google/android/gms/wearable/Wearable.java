/*
 * Stand-in for Play services' Wearable entry point (com.google.android.gms.wearable.Wearable): the
 * data layer between this phone and its paired watch. See DataLayer for how items are carried.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {

    public static final Api API = new Api("Wearable.API", false);

    public static final DataApi DataApi = DataLayer.INSTANCE;

    public static final NodeApi NodeApi = DataLayer.INSTANCE;
}
