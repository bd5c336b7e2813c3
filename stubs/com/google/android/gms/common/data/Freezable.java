/*
 * Stand-in for Play services' Freezable (com.google.android.gms.common.data.Freezable): an object
 * from a data buffer that can be copied out to outlive the buffer.
 */
package com.google.android.gms.common.data;

public interface Freezable<T> {

    T freeze();

    boolean isDataValid();
}
