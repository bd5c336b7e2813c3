/*
 * Sends the tracker's queued events on a background thread, head first, removing each only after
 * the server accepts it. Before sending, it needs the advertising ID and a user ID. Without a
 * stored user ID it sends a first_session event first and saves the 36-character reply as the user
 * ID. Each failure sleeps 10 seconds and retries the same event. The loop ends when the queue is
 * empty, clearing sessionStarted.
 */
package io.liftoff.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

class SendWorker implements Runnable {

    final LiftoffTracker owner;

    SendWorker(LiftoffTracker owner) {
        this.owner = owner;
    }

    /**
     * A new client is made per request and shut down afterwards. Returns the body only on status
     * 200; any other status or an IOException yields null.
     */
    private String postRequest(String url) {
        String response = null;
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        try {
            HttpResponse httpResponse = httpclient.execute(httppost);
            StatusLine statusLine = httpResponse.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                httpResponse.getEntity().writeTo(out);
                out.close();
                response = out.toString();
            } else {
                // Close as usual if we didn't get a 200 response
                httpResponse.getEntity().getContent().close();
            }
        } catch (IOException e) {
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return response;
    }

    /**
     * Returns null both for a missing file and for an empty stored ID.
     */
    private String loadUserId() {
        String userId = (String) owner.readFile("liftoff_id");
        LiftoffTracker.log("User id from file: " + userId);

        // Do not return empty strings as the user ID
        if (LiftoffTracker.isEmpty(userId))
            userId = null;

        return userId;
    }

    private void sleepAfterFailure() {
        try {
            LiftoffTracker.log("Sleeping for 10 seconds after send failure");
            Thread.sleep(10000);
        } catch (InterruptedException e) {}
    }

    @Override
    public void run() {
        LiftoffEvent evt;
        while (true) {
            // Locking the tracker instance makes the empty check and the sessionStarted reset
            // atomic with enqueue. An event added just after the worker sees an empty queue
            // therefore starts a new thread.
            synchronized (LiftoffTracker.instance) {
                if (owner.requestQueue.isEmpty()) {
                    LiftoffTracker.instance.sessionStarted = false;
                    break;
                }
                // Peeks without removing; removal waits for a successful send.
                evt = owner.requestQueue.element();
            }

            // Nothing is sent until the advertising ID is found; it is retried every 10 seconds.
            if (!owner.googleAidFetched) {
                if (owner.fetchAdvertisingId()) {
                    owner.googleAidFetched = true;
                } else {
                    LiftoffTracker.log("Unable to get Google AID. Google Play Services may be out of date.");
                    sleepAfterFailure();
                    continue;
                }
            }

            boolean isFirstSession = evt.path.equals("first_session");

            // A user ID already exists, so a queued first_session is dropped from the queue
            // unsent.
            if (isFirstSession && !LiftoffTracker.isEmpty(owner.userId)) {
                owner.requestQueue.remove();
                owner.writeFile("liftoff_request_queue", owner.requestQueue);
                continue;
            }

            if (LiftoffTracker.isEmpty(owner.userId)) {
                String userId = loadUserId();
                if (userId == null) { // User id not found on disk; a first_session event is needed
                    if (!isFirstSession) {
                        // Event sent before the first_session event? Force a first_session event
                        evt = new LiftoffEvent("first_session");
                        LiftoffTracker.log("First event was not a first_session event; forcing first_session event");
                    }
                    // Up to five waits of 10 seconds each for the referrer before sending without
                    // it.
                    if (owner.referrer == null && owner.referrerRetries < 5) {
                        LiftoffTracker.log("Referrer not yet received; delaying event sending");
                        owner.referrerRetries++;
                        sleepAfterFailure();
                        continue;
                    }

                    LiftoffTracker.log("Existing user ID not found; sending first_session event");
                } else {
                    owner.setUserId(userId); // User id already on disk
                    if (isFirstSession) {
                        LiftoffTracker.log("Existing user ID found; not sending first_session event");
                        // Not removed here; on the next pass userId is set, so the branch above
                        // drops it.
                        continue;
                    }
                }
            }

            // The null-referrer placeholder from setReferrer is never sent.
            if (evt.path.equals("first_session") &&
                    owner.referrer != null &&
                    !owner.referrer.equals("liftoff-null-referrer")) {
                evt.params.put("referrer", owner.referrer);
            }

            String postResponse = postRequest(owner.buildRequestUrl(evt));
            boolean success = postResponse != null;
            if (success && evt.path.equals("first_session")) {
                // A first_session reply must be exactly 36 characters to count as success, because
                // it becomes the stored user ID.
                if (postResponse.length() != 36) {
                    success = false;
                }
            }

            if (success) {
                LiftoffTracker.log("Successfully contacted the Liftoff server.");
                // Identity check: a forced first_session is not the queue head, so nothing is
                // removed and the original event is sent later.
                if (evt == owner.requestQueue.element()) {
                    owner.requestQueue.remove();
                    owner.writeFile("liftoff_request_queue", owner.requestQueue);
                }
                if (evt.path.equals("first_session")) {
                    // Stored in memory and on disk, so later runs skip first_session.
                    synchronized (LiftoffTracker.instance) {
                        owner.setUserId(postResponse);
                        owner.writeFile("liftoff_id", postResponse);
                    }
                }
            } else {
                LiftoffTracker.log("Error contacting the liftoff server at " + owner.buildRequestUrl(evt));
                // The event stays at the head and is retried after the pause.
                sleepAfterFailure();
            }
        }
    }
}
