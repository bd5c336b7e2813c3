/*
 * Stand-in for the Google+ entry point (com.google.android.gms.plus.Plus), a sign-in service that
 * needs the Play services app. The signed-in account is the app's default Google account on the
 * device (see GoogleApiClient); its profile is read from that account (see PlusAccounts).
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Plus {

    public static final Api API = new Api("Plus.API", true);

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

    public static final People PeopleApi = PlusAccounts.INSTANCE;

    public static final Account AccountApi = PlusAccounts.INSTANCE;
}
