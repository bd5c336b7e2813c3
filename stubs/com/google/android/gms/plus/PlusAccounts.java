/*
 * Stand-in for the Google+ service behind Plus.PeopleApi and Plus.AccountApi. The signed-in
 * person is the app's default Google account on the device; the profile comes from that account's
 * user data in AccountManager: "display_name", "gender" (0 male, 1 female, 2 other) and "id" (the
 * account name when absent).
 */
package com.google.android.gms.plus;

import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

/**
 * No server is contacted: the profile comes from the default Google account's AccountManager user
 * data, not from Google+ as in the real service.
 */
final class PlusAccounts implements People, Account {

    static final PlusAccounts INSTANCE = new PlusAccounts();

    @Override
    public String getAccountName(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient must be connected.");
        }
        return GoogleApiClient.getAccountName(client.getContext());
    }

    @Override
    public void clearDefaultAccount(GoogleApiClient client) {
        GoogleApiClient.clearDefaultAccount(client.getContext());
    }

    @Override
    public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
        if (!client.isConnected()) {
            return new PendingResult<Status>(new Status(Status.API_NOT_CONNECTED));
        }
        // Unlike the real call, nothing granted to the app is revoked on Google's servers; only
        // the default account is cleared.
        GoogleApiClient.clearDefaultAccount(client.getContext());
        client.disconnect();
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    @Override
    public Person getCurrentPerson(GoogleApiClient client) {
        if (!client.isConnected()) {
            return null;
        }
        Context context = client.getContext();
        String name = GoogleApiClient.getAccountName(context);
        if (name == null) {
            return null;
        }
        AccountManager manager = AccountManager.get(context);
        android.accounts.Account account = new android.accounts.Account(name, GoogleApiClient.GOOGLE_ACCOUNT_TYPE);
        String id = manager.getUserData(account, "id");
        String gender = manager.getUserData(account, "gender");
        return new AccountPerson(id != null ? id : name, manager.getUserData(account, "display_name"),
                gender != null ? Integer.valueOf(gender) : null);
    }

    private static final class AccountPerson implements Person {
        private final String id;
        private final String displayName;
        private final Integer gender;

        AccountPerson(String id, String displayName, Integer gender) {
            this.id = id;
            this.displayName = displayName;
            this.gender = gender;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public boolean hasDisplayName() {
            return displayName != null;
        }

        @Override
        public int getGender() {
            return gender != null ? gender : -1;
        }

        @Override
        public boolean hasGender() {
            return gender != null;
        }
    }
}
