/*
 * Stand-in for Play services' API client (com.google.android.gms.common.api.GoogleApiClient with
 * its Builder, ConnectionCallbacks and OnConnectionFailedListener). It connects on this device: a
 * client for an API that needs sign-in (Plus, Fitness) connects only once the app has a default
 * Google account (AccountManager type "com.google"), the one picked in the sign-in resolution
 * (SignInActivity, the system's account chooser) and still on the device; it is kept until
 * cleared. Without one the connection fails with SIGN_IN_REQUIRED. connect() reports on the main
 * thread, as Play services does.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final String PREFS = "play_services_stand_in_accounts";
    private static final String KEY_DEFAULT_ACCOUNT = "default_account";

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<Api>();
        private final List<Scope> scopes = new ArrayList<Scope>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<Api> apis;
    private final List<Scope> scopes;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean connected;
    private boolean connecting;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = new ArrayList<Api>(builder.apis);
        scopes = new ArrayList<Scope>(builder.scopes);
        callbacks = new ArrayList<ConnectionCallbacks>(builder.callbacks);
        failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
    }

    public Context getContext() {
        return context;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isConnecting() {
        return connecting;
    }

    public void connect() {
        synchronized (this) {
            if (connected || connecting) {
                return;
            }
            connecting = true;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ConnectionResult result;
                synchronized (GoogleApiClient.this) {
                    if (!connecting) {
                        return;
                    }
                    result = tryConnect();
                }
                if (result.isSuccess()) {
                    for (ConnectionCallbacks cb : new ArrayList<ConnectionCallbacks>(callbacks)) {
                        cb.onConnected(null);
                    }
                } else {
                    for (OnConnectionFailedListener l : new ArrayList<OnConnectionFailedListener>(failedListeners)) {
                        l.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    /**
     * In this stub the timeout is ignored and nothing stops a call on the main thread; Play
     * services waits at most the timeout and throws IllegalStateException when called on the UI
     * thread.
     */
    public synchronized ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        if (connected) {
            return new ConnectionResult(ConnectionResult.SUCCESS, null);
        }
        return tryConnect();
    }

    public synchronized void disconnect() {
        connected = false;
        connecting = false;
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    /**
     * Only whether each API needs sign-in is checked here, and the builder's scopes are never
     * asked for; Play services asks the user to consent to the requested scopes.
     */
    private ConnectionResult tryConnect() {
        connecting = false;
        for (Api api : apis) {
            if (api.requiresSignIn() && getAccountName(context) == null) {
                Intent signIn = new Intent(context, SignInActivity.class);
                PendingIntent resolution = PendingIntent.getActivity(context, 0, signIn,
                        PendingIntent.FLAG_IMMUTABLE);
                return new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution);
            }
        }
        connected = true;
        return new ConnectionResult(ConnectionResult.SUCCESS, null);
    }

    /** The app's default Google account: the one chosen if it is still on the device, else null. */
    public static String getAccountName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        String chosen = prefs.getString(KEY_DEFAULT_ACCOUNT, null);
        for (Account account : accounts) {
            if (account.name.equals(chosen)) {
                return chosen;
            }
        }
        return null;
    }

    /** Keeps the account chosen in the sign-in resolution as the app's default Google account. */
    static void setDefaultAccount(Context context, String accountName) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_DEFAULT_ACCOUNT, accountName).commit();
    }

    /** Forgets the app's default Google account; the next sign-in chooses again. */
    public static void clearDefaultAccount(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_DEFAULT_ACCOUNT).commit();
    }
}
