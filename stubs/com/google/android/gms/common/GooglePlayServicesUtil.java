/*
 * Stand-in for Play services' availability check (com.google.android.gms.common.GooglePlayServicesUtil).
 * The stand-ins in stubs/ are the Play services here, present in every run, so they are available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
