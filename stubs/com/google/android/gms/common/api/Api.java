/*
 * Stand-in for Play services' API descriptor (com.google.android.gms.common.api.Api): names one
 * service a GoogleApiClient is built for, and whether it needs a signed-in Google account.
 */
package com.google.android.gms.common.api;

public final class Api {

    private final String name;
    private final boolean requiresSignIn;

    public Api(String name, boolean requiresSignIn) {
        this.name = name;
        this.requiresSignIn = requiresSignIn;
    }

    public String getName() {
        return name;
    }

    boolean requiresSignIn() {
        return requiresSignIn;
    }

    @Override
    public String toString() {
        return name;
    }
}
