/*
 * Keeps a single event tracker for the app. The first getInstance call builds it from the
 * application context and restores two things from private files: the pending request queue and
 * the set of event names already seen. The public track methods run under the instance lock, build
 * LiftoffEvent objects and pass them to enqueue. enqueue starts a SendWorker thread when none is
 * running, caps the queue at 50 and rewrites the queue file. SendWorker reads the queue, referrer,
 * user ID and advertising ID from this object and calls buildRequestUrl to turn each event into a
 * URL. getInstance(Context, String, String) must run before the no-argument getInstance.
 */
package io.liftoff.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Main class for using the Liftoff SDK.
 */
@TargetApi(4)
public class LiftoffTracker {

    private static String sdkVersion = "2.0.2";
    /**
     * Set only on the first getInstance call, so log() prints nothing before initialisation.
     */
    private static boolean debugBuild;
    private static int appVersionCode = 0;
    private static String analyticsHost = "analytics.sdkhost.example";

    /**
     * Package-visible so ReferrerReceiver can test it for null and SendWorker can lock on it.
     */
    static LiftoffTracker instance;
    private Context context;
    private HashMap<String,String> baseParams;
    private Set<String> uniqueEventNames;

    /**
     * Oldest event at the head; SendWorker peeks at the head and removes it only after a
     * successful send. Every change is written back to "liftoff_request_queue", so unsent events
     * survive a restart.
     */
    Queue<LiftoffEvent> requestQueue;
    String userId;
    String referrer;
    /**
     * Counts 10-second waits for a referrer before a first_session event; SendWorker allows five,
     * about 50 seconds in total, then sends without one.
     */
    int referrerRetries = 0;
    /**
     * Set by SendWorker once fetchAdvertisingId succeeds; until then nothing is sent.
     */
    boolean googleAidFetched;
    /**
     * True while a sending thread runs; SendWorker clears it under the instance lock when the
     * queue empties, so the next enqueue starts a new thread.
     */
    boolean sessionStarted;

    static void log(String message) {
        if (debugBuild)
            Log.i("Liftoff", message);
    }

    /**
     * Files are loaded before the base parameters are built. Every request URL starts from these
     * parameters.
     */
    private LiftoffTracker(Context context, String apiKey, String appId) {
        this.context = context.getApplicationContext();
        sessionStarted = false;
        loadUniqueEvents();
        loadRequestQueue();
        baseParams = new HashMap<String,String>();
        // appVersionCode is set in getInstance just before this constructor runs; built earlier,
        // it would still be 0.
        baseParams.put("app_version", String.valueOf(appVersionCode));
        baseParams.put("api_key", apiKey);
        baseParams.put("app_id", appId);
        baseParams.put("app_bundle_id", context.getPackageName());
        baseParams.put("device_model", Build.MANUFACTURER + "|" + Build.MODEL);
        baseParams.put("system_version", Build.VERSION.RELEASE);
        baseParams.put("sdk", "android");
        baseParams.put("sdk_version", sdkVersion);
    }

    private static boolean isDebuggable(Context context) {
        boolean debuggable = false;
        PackageManager pm = context.getPackageManager();
        try
        {
            ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
            debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            /* debuggable variable will remain false */
        }

        return debuggable;
    }

    private static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) { }
        return versionCode;
    }

    /**
     * Start the Liftoff tracking SDK.
     * <p>
     * Call this once, from your main Application class.
     *
     * @param context any Context; its application context is kept
     * @param apiKey your API key
     * @param appId your app ID
     * @return Liftoff SDK instance
     */
    public synchronized static LiftoffTracker getInstance(Context context, String apiKey, String appId) {
        // Only the first call uses its arguments; later calls return the existing tracker and
        // ignore a different apiKey or appId.
        if (instance == null) {
            debugBuild = isDebuggable(context);
            appVersionCode = getVersionCode(context);
            if (debugBuild) {
                Log.i("Liftoff", "This is a debugging build.");
            }
            instance = new LiftoffTracker(context, apiKey, appId);
            // Resumes sending events persisted by an earlier run without waiting for a new track
            // call.
            if (instance.requestQueue.size() > 0) {
                instance.startSendingThread();
            }
        }
        return instance;
    }

    /**
     * Get access to the Liftoff SDK instance.
     *
     * @return Liftoff SDK instance
     */
    public synchronized static LiftoffTracker getInstance() {
        if (instance == null) {
            throw new RuntimeException("Liftoff SDK not initialized. Make sure you're passing your API key and app ID to getInstance(Context context, String apiKey, String appId) in your main Application class");
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    private void loadUniqueEvents() {
        try {
            // readFile returns null for a missing or unreadable file, and the null check below
            // replaces it with an empty set. A file holding another type throws the caught
            // ClassCastException instead.
            uniqueEventNames = (HashSet<String>) readFile("liftoff_unique_events");
        } catch (ClassCastException e) {
            log("Could not read unique event names from liftoff_unique_events: " + e);
        }
        if (uniqueEventNames == null) {
            uniqueEventNames = new HashSet<String>();
        } else {
            log("Loaded events: " + uniqueEventNames);
        }
    }

    @SuppressWarnings("unchecked")
    private void loadRequestQueue() {
        try {
            // The cast needs exactly LinkedBlockingQueue, the type that enqueue and SendWorker
            // write to this file.
            requestQueue = (LinkedBlockingQueue<LiftoffEvent>) readFile("liftoff_request_queue");
        } catch (ClassCastException e) {
            log("Could not read request queue from liftoff_request_queue: " + e);
        }
        if (requestQueue == null) {
            requestQueue = new LinkedBlockingQueue<LiftoffEvent>();
        } else {
            log("Initialized request queue; size = " + requestQueue.size());
        }
    }

    /**
     * Also stored in baseParams so every later URL carries liftoff_user_id.
     */
    final void setUserId(String userId) {
        this.userId = userId;
        baseParams.put("liftoff_user_id", userId);
    }

    /**
     * Set the referrer. A null referrer is stored as a placeholder value.
     *
     * @param referrer referrer string, usually from the {@link ReferrerReceiver} broadcast receiver
     */
    public void setReferrer(String referrer) {
        if (referrer == null)
            referrer = "liftoff-null-referrer";
        this.referrer = referrer;
    }

    private void startSendingThread() {
        Thread thread = new Thread(new SendWorker(this));
        thread.start();
        sessionStarted = true;
    }

    /**
     * Returns null rather than throwing when the file is missing, unreadable or holds an unknown
     * class; callers treat null as "nothing saved".
     */
    final Object readFile(String filename) {
        Object result = null;
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(filename);
            ObjectInputStream ois = new ObjectInputStream(fis);
            result = ois.readObject();
        } catch (IOException e) {
            log("Error reading Liftoff file " + filename + ": " + e);
        } catch (ClassNotFoundException e) {
            log("Error reading Liftoff file " + filename + ": " + e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) { }
            }
        }
        return result;
    }

    /**
     * Replaces the whole file in private mode. Write errors are only logged, so the in-memory
     * state carries on even if the file is stale.
     */
    final void writeFile(String filename, Object object) {
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(object);
            oos.close();
        } catch (IOException e) {
            Log.w("Liftoff", "Error writing Liftoff file " + filename + ": " + e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) { }
            }
        }
    }

    @SuppressWarnings("unchecked")
    String buildRequestUrl(LiftoffEvent event) {
        // the host's setting (a replacement of the tracking server) is read at each request
        String url = System.getProperty("liftoff.analytics.url", "https://" + analyticsHost);
        url += "/v1/" + event.path + "?";

        // Cloned so per-event values never leak into the shared baseParams.
        HashMap<String,String> params = (HashMap<String,String>) baseParams.clone();
        if (event.params != null) {
            for (Map.Entry<String,String> entry: event.params.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        if (event.requestId != null) {
            params.put("req_id", event.requestId);
        }
        if (event.timestamp != null) {
            params.put("ts", ((Long) event.timestamp.getTime()).toString());
        }
        ArrayList<String> keys = new ArrayList<String>(params.keySet());
        // Sorted keys give the same URL for the same parameters, whatever the HashMap order.
        Collections.sort(keys);
        for (String key: keys) {
            String value = params.get(key);
            url += Uri.encode(key) + "=" + Uri.encode(value) + "&";
        }
        // Drops the final '&'; baseParams is never empty, so a pair is always appended.
        url = url.substring(0, url.length() - 1);
        return url;
    }

    static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static String stripUnderscores(String eventName) {
        // Removes only leading and trailing runs. "__buy_now__" becomes "buy_now", and "___"
        // becomes "", which recordEvent rejects. A null name throws NullPointerException here.
        eventName = eventName.replaceAll("(^_+)|(_+$)", "");
        return eventName;
    }

    /**
     * Called from the SendWorker thread, since getAdvertisingIdInfo blocks. Returns false if Play
     * Services is unavailable or the call throws; the worker then retries after 10 seconds.
     */
    final boolean fetchAdvertisingId() {
        boolean found;

        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                baseParams.put("limit_ad_tracking", adInfo.isLimitAdTrackingEnabled() ? "true" : "false");
                baseParams.put("google_aid",adInfo.getId());
                found = true;
            } catch (Exception e) {
                found = false;
                Log.w("Liftoff", "Unable to connect to Google Play Services to retrieve Google AID");
            }
        } else {
            found = false;
        	Log.w("Liftoff", "Not fetching advertising ID properties because google play services is not available.");
        }

        return found;
    }

    private void trimRequestQueue() {
        // Drops the oldest events first. A queue of 51 loses its head, leaving the newest 50.
        while (requestQueue.size() > 50) {
            requestQueue.remove();
        }
    }

    /**
     * Callers hold the instance lock, so the sessionStarted check cannot interleave with the
     * worker clearing it. The whole queue is rewritten after each add.
     */
    private void enqueue(LiftoffEvent evt) {
        if (!sessionStarted) {
            startSendingThread();
        }
        requestQueue.add(evt);
        trimRequestQueue();
        writeFile("liftoff_request_queue", requestQueue);
    }

    /**
     * Track a new session by queueing a '_new_session' event.
     */
    public synchronized void trackSession() {
        Map<String,String> params = new HashMap<String,String>();
        // Goes straight to enqueue, so the leading underscore is kept; recordEvent would strip it.
        params.put("event_name", "_new_session");
        LiftoffEvent evt = new LiftoffEvent("events", params);
        enqueue(evt);
    }

    /**
     * Record the referrer and queue a 'first_session' event.
     * <p>{@link ReferrerReceiver} calls this with the referrer it receives.
     *
     * @param referrer referrer string, may be null
     */
    public synchronized void trackFirstSession(String referrer) {
        setReferrer(referrer);
        // Carries no params of its own; SendWorker adds the stored referrer when sending.
        LiftoffEvent evt = new LiftoffEvent("first_session");
        enqueue(evt);
    }

    /**
     * Record an instance of an event with the given name.
     * <p>Events are queued and stored on disk until they are sent.
     *
     * @param eventName name of the event
     */
    public synchronized void trackEvent(String eventName) {
        // NaN and a null currency mean the event carries no revenue or currency_code.
        recordEvent(eventName, Double.NaN, null);
    }

    /**
     * Record an instance of an event with the given name along with revenue information.
     * <p>Leading and trailing underscores are stripped from the event name.
     * <p>Events are queued and stored on disk until they are sent.
     *
     * @param eventName name of the event
     * @param amount amount of revenue to associate with the event; NaN records no revenue
     * @param currencyType currency code, or null
     */
    public synchronized void recordEvent(String eventName, double amount, String currencyType) {
        eventName = stripUnderscores(eventName);
        if (isEmpty(eventName)) {
            Log.w("Liftoff", "recordEvent() called with an empty event name; ignoring");
        } else {
            Map<String,String> params = new HashMap<String,String>();
            params.put("event_name", eventName);
            boolean firstOccurrence = !uniqueEventNames.contains(eventName);
            if (firstOccurrence) {
                // Clears only when more than 100 names are stored. The new name then starts a set
                // of one, and names seen before are reported as first occurrences again.
                if (uniqueEventNames.size() > 100) {
                    Log.w("Liftoff", "Clearing stored event names because there are too many unique event names.");
                    uniqueEventNames.clear();
                }
                uniqueEventNames.add(eventName);
                writeFile("liftoff_unique_events", uniqueEventNames);
            }
            // Sent as the text "true" or "false".
            params.put("first_occurrence", ((Boolean) firstOccurrence).toString());
            if (!Double.isNaN(amount)) {
                // Locale.US keeps '.' as the decimal separator, and four places are always
                // written: 9.99 becomes "9.9900".
                String amountStr = String.format(Locale.US, "%.4f", amount);
                params.put("revenue", amountStr);
            }
            if (currencyType != null) {
                params.put("currency_code", currencyType);
            }
            LiftoffEvent evt = new LiftoffEvent("events", params);
            enqueue(evt);
        }
    }
}
