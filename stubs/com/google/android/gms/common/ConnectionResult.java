/*
 * Stand-in for Play services' connection result codes (com.google.android.gms.common.ConnectionResult).
 * Only the code the Liftoff tracker reads so far.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
