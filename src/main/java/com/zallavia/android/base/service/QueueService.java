/*
 * Works through a database-backed queue of web service requests one item at a time on the
 * IntentService worker thread, holding a partial wake lock for the run. Each run cancels any
 * pending retry alarm, then takes the top item, checks its age and call count, and runs its
 * request blocking. A success removes the item and moves on; any failed request stops the loop and
 * leaves the item at the top. A stopped loop schedules the next run with an alarm whose delay
 * comes from EXP_BACKOFF_TIMES, and carries the attempt index in the intent so later runs step
 * through the table.
 */
package com.zallavia.android.base.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.crashlytics.android.Crashlytics;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.client.MyApplication;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;

public class QueueService extends IntentService {

    /**
     * Retry delays in milliseconds, indexed by attempt: 1 s, 4 s, 8 s, 16 s, 32 s, 64 s, then 5,
     * 15 and 60 minutes. After the last entry, rescheduleSelf starts again at index 0.
     */
    public static final long[] EXP_BACKOFF_TIMES = new long[9];

    public static final String tag ="queueService";
    public static final String PARAM_RETRY_ATTEMPT = "attempt";
    /**
     * Items older than 720 minutes (12 hours) whose call count is above 40 are dropped, unless
     * they are flagged never to be removed on failure.
     */
    public static final int VALIDATE_MAX_MINUTES = 12 * 60;
    public static final int VALIDATE_MAX_RETRY_TIMES = 40;

    static {
        EXP_BACKOFF_TIMES[0] = 1000l;
        EXP_BACKOFF_TIMES[1] = 4000l;
        EXP_BACKOFF_TIMES[2] = 8000l;
        EXP_BACKOFF_TIMES[3] = 16000l;
        EXP_BACKOFF_TIMES[4] = 32000l;
        EXP_BACKOFF_TIMES[5] = 64000l;
        EXP_BACKOFF_TIMES[6] = 5 * 60 * 1000l;
        EXP_BACKOFF_TIMES[7] = 15 * 60 * 1000l;
        EXP_BACKOFF_TIMES[8] = 60 * 60 * 1000l;
    }

    /**
     * Each run creates a new lock and releases it in its finally block.
     */
    private PowerManager.WakeLock wakeLock = null;

    
    
    public QueueService() {
            super("WSQueue");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // -1 marks a run not started by the retry alarm, such as one from startQueueServcie; its
        // first reschedule uses index 0, a 1 second delay.
        int attempt = -1;
        if (intent != null)
            attempt = intent.getIntExtra(PARAM_RETRY_ATTEMPT, -1);

        Mlog.v(tag, "QueueService started, attempt = " + attempt);

        try {


            // Cancelling first stops a retry alarm from an earlier run from also firing after this
            // run.
            clearPreviousAlarms();
            acquireWakeLocks();

            //get item to process
            WebServiceQueueItem queueItem = getTopQueueItem();
            boolean proceedWithQueue = true;

            // The loop ends when the queue is empty or a request fails. An empty queue leaves no
            // alarm, because the earlier alarm was cancelled and rescheduleSelf is not called.
            while (proceedWithQueue && queueItem != null) {

                Mlog.i(tag, "start processing: " + queueItem.getRequestType()
                        + ", index: " + queueItem.getId() + ", callcount: "+queueItem.getCallCount());


                //process queue item
                WebServiceHelper.REQUEST_RESULT result;

                crashlyticsSetLog(queueItem, attempt);

                if (validateItem(queueItem)) {

                //start processing
                    result = queueItem.runBlocking(this);

                    // Only SUCCESS continues the loop. FAILED_KEEP_COUNTER retries later without
                    // counting the call, FAILED_INCREMENT_COUNTER adds one to the stored call
                    // count that validateItem reads, and FAILED_AUTH_ERROR reports the item and
                    // leaves it unchanged.
                    switch (result) {
                        case SUCCESS:
                            removeItemFromQueue(queueItem, true);
                            proceedWithQueue = true;
                            break;

                        case FAILED_KEEP_COUNTER:
                            proceedWithQueue = false;
                            logGAnoNetwork();
                            break;

                        case FAILED_INCREMENT_COUNTER:
                            updateItemOnFailure(queueItem);
                            proceedWithQueue = false;
                            logGAother();
                            break;

                        case FAILED_AUTH_ERROR:
                            reportAuthErrorItem(queueItem);
                            proceedWithQueue = false;
                            break;
                    }
                } else {
                    //reject item that is expired and over the max call count
                    removeItemFromQueue(queueItem, false);
                }

                // The keys set for this item are reset so that a later crash is not tagged with
                // it.
                crashlyticsClearLog();

                //load next item
                queueItem = getTopQueueItem();
            }


            // Only a failed request sets proceedWithQueue to false, so a run that emptied the
            // queue does not reschedule.
            if (!proceedWithQueue) {

                rescheduleSelf(attempt);
                logGAreschedule();

            }

        } catch (Exception ex) {

            // An exception ends the run without rescheduling; the alarm cancelled at the start is
            // not set again, so the queue waits for the next start request.
            Mlog.e(tag, "QueueService.onHandleIntent", ex);

        }  finally {
            releaseWakeLocks();
        }



        Mlog.v(tag, "QueueService done");
    }

    /**
     * Sets Crashlytics keys only when Fabric is initialized, so a crash while this item runs
     * carries its type, the run's attempt, its creation date and its call count.
     */
    private void crashlyticsSetLog(WebServiceQueueItem queueItem, int attempt) {
        if (Fabric.isInitialized()) {
            Crashlytics.setString("request type", String.valueOf(queueItem.getRequestType()));
            Crashlytics.setInt("attemptCount", attempt);
            Crashlytics.setString("item created date", queueItem.getCreatedDate().toGMTString());
            Crashlytics.setInt("call count", queueItem.getCallCount());
        }
    }

    private void crashlyticsClearLog() {
        if (Fabric.isInitialized()) {
            Crashlytics.setString("request type", null);
            Crashlytics.setInt("attemptCount", -1);
            Crashlytics.setString("item created date", null);
            Crashlytics.setInt("call count", -1);
        }
    }

    private void logGAreschedule() {
        try {
            DatabaseManager.getInstance().getWsQueueSize();
        } catch (Exception e) {
            Mlog.e(tag, "error in tracker send event", e);
        }
    }

    private void logGAauthError(WebServiceQueueItem queueItem) {
        try {
            String s = "fail: auth error ";
            if (queueItem != null)
                s += queueItem.getRequestType();
            AnalyticsHelper.sendGA("Development", "New QueueService", s);
        } catch (Exception e) {
            Mlog.e(tag, "error in tracker send event", e);
        }
    }

    private void logGAother() {
    }

    private void logGAnoNetwork() {
    }

    /**
     * Logs a QueueServiceLogException that names the request type as a non-fatal Crashlytics
     * report, then sends an analytics event.
     */
    private void reportAuthErrorItem(final WebServiceQueueItem queueItem) {

        Mlog.d(tag, "report auth problem");

        String reqType = "";
        if (queueItem != null && queueItem.getRequestType()!=null) {
            reqType = ""+queueItem.getRequestType();
        }
        QueueServiceLogException ex = new QueueServiceLogException("AUTH error in "+reqType);
        Crashlytics.logException(ex);
        logGAauthError(queueItem);
    }

    private void updateItemOnFailure(WebServiceQueueItem item) {
        // The new count is written to the database so it lasts between runs; the item stays in the
        // queue.
        item.setCallCount(item.getCallCount()+1);
        DatabaseManager.getInstance().updateWsQueueItem(item);
        Mlog.v(tag, "inc. call count for " + item.getRequestType() + " to " + item.getCallCount());

    }

    /**
     * Returns false only when all three hold: the item may be removed on failure, it was created
     * at least 12 hours ago, and it has been called more than 40 times. For example, an item
     * created 13 hours ago with call count 41 fails, while one with count 40 passes.
     */
    private boolean validateItem(WebServiceQueueItem item) {
        boolean result = true;

        if (!item.isNeverRemoveOnFail()) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, -VALIDATE_MAX_MINUTES);

            // "not after" means created at or before the cutoff, so an item exactly 12 hours old
            // counts as old.
            if (!item.getCreatedDate().after(cal.getTime())) {
                //item expired?
                if (item.getCallCount()>VALIDATE_MAX_RETRY_TIMES) {
                    Mlog.w(tag, "Item validation failed: count=" + item.getCallCount() + ", created: " + item.getCreatedDate());
                    result = false;
                }
            }
        }

        return result;
    }

    private void clearPreviousAlarms() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // AlarmManager matches PendingIntents without comparing extras, so the attempt value 0
        // here still cancels an alarm set with any attempt, as long as the request code 5 matches.
        PendingIntent pendingIntent = createPendingIntent(0);
        alarmManager.cancel(pendingIntent);
    }

    private void rescheduleSelf(int attempt) {

        Mlog.d(tag, "QueueService rescheduling self");

        //reschedule queue run with exp. backoff
        int nextAttempt = attempt+1;
        // Example: attempt 8 gives nextAttempt 9, which is past the last index 8, so it wraps to 0
        // and the next run waits 1 second.
        if (nextAttempt >= EXP_BACKOFF_TIMES.length) {
            nextAttempt = 0;
            Mlog.w(tag, "QueueService: max re-try attempts reached. Restart backoff cycle from 0");
        }

        long retryMillis = System.currentTimeMillis() + EXP_BACKOFF_TIMES[nextAttempt];
        Mlog.v(tag, "QueueService: try again after "+(EXP_BACKOFF_TIMES[nextAttempt]/(1000))+" sec");

        PendingIntent pendingIntent = createPendingIntent(nextAttempt);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device; a retry that falls due while the device sleeps runs when
        // it next wakes.
        alarmManager.set(AlarmManager.RTC, retryMillis, pendingIntent);
    }

    private PendingIntent createPendingIntent(int nextAttempt) {
        Intent intent = new Intent(this, QueueService.class);
        intent.putExtra(PARAM_RETRY_ATTEMPT, nextAttempt);

        // The fixed request code 5 with FLAG_UPDATE_CURRENT keeps one PendingIntent for this
        // service, and each call replaces its attempt extra.
        return PendingIntent.getService(this, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * A failed item flagged never to be removed stays queued; errors from the delete are logged
     * and not passed on.
     */
    private void removeItemFromQueue(WebServiceQueueItem item, boolean success) {
        try {
            boolean remove = true;
            if (item.isNeverRemoveOnFail() && !success) {
                Mlog.w(tag, "item can never be removed from queue");
                remove = false;
            }
            if (remove) {
                DatabaseManager.getInstance().removeWsPostQueueItem(item);
                Mlog.d(tag, item.getRequestType()+" removed from queue");
            }
        } catch (Exception ex) {
            Mlog.e(tag, "QueueService.removeItemFromQueue()", ex);
        }

    }

    private WebServiceQueueItem getTopQueueItem() {
        return DatabaseManager.getInstance().getTopWsQueueItem();
    }

    
    private void releaseWakeLocks() {
        if(wakeLock != null)
            wakeLock.release();
    }

    private void acquireWakeLocks() {
            PowerManager pwrManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pwrManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QueueService PARTIAL_WAKE_LOCK");
            wakeLock.acquire();
    }
    
    public static void startQueueServcie(Context context) {
        MyApplication app = (MyApplication) context.getApplicationContext();
        app.startService(new Intent(app, QueueService.class));
    }

    /**
     * Insert errors are logged and swallowed, and a requested immediate run still starts even when
     * the insert failed.
     */
    private static void enqueueNewItem(WebServiceQueueItem item, boolean forImmediateRun, Context context) {

        try {
            DatabaseManager.getInstance().addWsQueueItem(item);

            Mlog.d(tag, "enqueue: " + item.getId() + " " + item.getRequestType());

        } catch (Exception ex) {
            Mlog.e(tag, "Error adding WebServiceQueueItem: "+item.getRequestType(), ex);
        }

        if (forImmediateRun) {
            QueueService.startQueueServcie(context);
        }
    }

    /**
     * The item waits for a run started some other way, such as by a retry alarm or by
     * enqueueItemAndRun.
     */
    public static void enqueueItem(WebServiceQueueItem item, Context context) {
        enqueueNewItem(item, false, context);
    }

    public static void enqueueItemAndRun(WebServiceQueueItem item, Context context) {
        enqueueNewItem(item, true, context);
    }

    /**
     * reportAuthErrorItem creates one of these to report an auth failure to Crashlytics without
     * throwing it.
     */
    public static class QueueServiceLogException extends Exception {
        public QueueServiceLogException(String message) {
            super(message);
        }
    }

}
