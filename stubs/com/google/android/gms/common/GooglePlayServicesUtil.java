/*
 * Stand-in for Play services' availability check (com.google.android.gms.common.GooglePlayServicesUtil).
 * The stand-ins in stubs/ are the Play services here, present in every run, so they are available.
 * The error dialog tells the error code it is given.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        String message = errorCode == ConnectionResult.SIGN_IN_REQUIRED
                ? "Sign in to a Google account on this device first."
                : "Google Play services error " + errorCode;
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
