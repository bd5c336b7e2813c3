/*
 * Stand-in for App Indexing (com.google.android.gms.appindexing.AppIndex), a Play services
 * service. It keeps the actions started and not yet ended (no network).
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class AppIndex {

    public static final Api API = new Api("AppIndex.API", false);

    public static final AppIndexApi AppIndexApi = new Recorder();

    private static final class Recorder implements AppIndexApi {
        private final List<Action> started = new ArrayList<Action>();

        @Override
        public synchronized PendingResult<Status> start(GoogleApiClient client, Action action) {
            // This stub only keeps the action and succeeds at once, ignoring the client; Play
            // services reports it to Google.
            started.add(action);
            return new PendingResult<Status>(new Status(Status.SUCCESS));
        }

        @Override
        public synchronized PendingResult<Status> end(GoogleApiClient client, Action action) {
            return new PendingResult<Status>(new Status(started.remove(action) ? Status.SUCCESS : Status.ERROR));
        }
    }
}
