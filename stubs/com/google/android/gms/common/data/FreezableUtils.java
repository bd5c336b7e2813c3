/*
 * Stand-in for Play services' FreezableUtils (com.google.android.gms.common.data.FreezableUtils):
 * copies each item of a data buffer out of it.
 */
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class FreezableUtils {

    public static <T, E extends Freezable<T>> ArrayList<T> freezeIterable(Iterable<E> iterable) {
        ArrayList<T> frozen = new ArrayList<T>();
        for (E item : iterable) {
            frozen.add(item.freeze());
        }
        return frozen;
    }
}
