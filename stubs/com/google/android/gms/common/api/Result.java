/*
 * Stand-in for Play services' call result (com.google.android.gms.common.api.Result).
 */
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
