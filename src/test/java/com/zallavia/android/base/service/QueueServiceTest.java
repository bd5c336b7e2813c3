/*
 * Robolectric tests of how QueueService handles failed requests. No backend is listening, so every
 * call fails. One test runs the service on a retry attempt and checks that the item's call count
 * rises and that an alarm is set one backoff step later. The other checks that an old item past
 * its retry limit is removed unless it is flagged never to be removed.
 */
package com.zallavia.android.base.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.WebServiceHelper;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

/** The queue's retry backoff and expiry rules (no backend listening: every request fails). */
@RunWith(RobolectricTestRunner.class)
public class QueueServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds and creates a new service instance, and the tests call onHandleIntent on it
     * directly on the test thread.
     */
    private QueueService service() {
        return Robolectric.buildService(QueueService.class).create().get();
    }

    @Test
    public void failedItemCountsAndRetriesAfterNextBackoffStep() throws Exception {
        WebServiceQueueItem item = WebServiceHelper.createCheckMissingItemsRequest(app);
        DatabaseManager.getInstance().addWsQueueItem(item);

        long before = System.currentTimeMillis();
        // With retry attempt 1 in the intent, the test expects the next alarm at
        // EXP_BACKOFF_TIMES[2] from now.
        service().onHandleIntent(new Intent().putExtra(QueueService.PARAM_RETRY_ATTEMPT, 1));

        assertEquals(1, DatabaseManager.getInstance().getTopWsQueueItem().getCallCount());
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long at = alarms.getNextScheduledAlarm().getTriggerAtMs();
        // The trigger time is bounded by the backoff added to the clock just before and just after
        // the run, because the service reads the clock somewhere in between.
        assertTrue(at >= before + QueueService.EXP_BACKOFF_TIMES[2] && at <= System.currentTimeMillis() + QueueService.EXP_BACKOFF_TIMES[2]);
    }

    @Test
    public void expiredItemOverRetryLimitIsDroppedUnlessNeverRemove() throws Exception {
        // The creation time is VALIDATE_MAX_MINUTES plus one minute in the past, converted to
        // milliseconds.
        Date old = new Date(System.currentTimeMillis() - (QueueService.VALIDATE_MAX_MINUTES + 1) * 60000L);
        WebServiceQueueItem expired = WebServiceHelper.createCheckMissingItemsRequest(app);
        expired.setCreatedDate(old);
        // Both items get the same age and call count, so only the never-remove flag tells them
        // apart.
        expired.setCallCount(QueueService.VALIDATE_MAX_RETRY_TIMES + 1);
        DatabaseManager.getInstance().addWsQueueItem(expired);
        WebServiceQueueItem kept = WebServiceHelper.createCheckMissingItemsRequest(app);
        kept.setCreatedDate(old);
        kept.setCallCount(QueueService.VALIDATE_MAX_RETRY_TIMES + 1);
        kept.setNeverRemoveOnFail(true);
        DatabaseManager.getInstance().addWsQueueItem(kept);

        // The queue is processed even when the intent is null.
        service().onHandleIntent(null);

        assertEquals(1, DatabaseManager.getInstance().getWsQueueSize());
        // The item that remains is the flagged one.
        assertEquals(kept.getId(), DatabaseManager.getInstance().getTopWsQueueItem().getId());
    }
}
