/*
 * Stand-in for Play services' pending call result (com.google.android.gms.common.api.PendingResult).
 * The stand-in services answer at once, so the result is already there when this is made.
 */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public R await(long time, TimeUnit unit) {
        return result;
    }
}
