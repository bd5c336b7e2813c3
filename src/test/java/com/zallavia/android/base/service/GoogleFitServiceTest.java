/*
 * Robolectric test of GoogleFitService. A Google account is added and picked through
 * SignInActivity, a Fitness History client connects, and six data points are inserted. The service
 * then runs once on this thread. For each of five vitals types, the test expects exactly one
 * stored measurement with the inserted value, reported as GoogleFit. The single weight item shows
 * that the 200-day-old point was left out.
 */
package com.zallavia.android.base.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.SignInActivity;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.zallavia.android.base.client.enums.VitalsType;
import com.zallavia.android.base.dataobjects.VitalsItem;
import com.zallavia.android.base.db.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** A Google Fit sync reads six months of weight, pulse, calories and steps into measurements. */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitServiceTest {

    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    @Test
    public void sixMonthsOfFitDataAreStoredAsMeasurements() {
        Context context = RuntimeEnvironment.getApplication();
        AccountManager.get(context).addAccountExplicitly(new Account("user@example.com", "com.google"), null, null);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get(); // the user picks the account
        // Returning RESULT_OK with the account name answers the account picker that the activity
        // started, as the user's choice would.
        shadowOf(signIn).receiveResult(shadowOf(signIn).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        GoogleApiClient client = new GoogleApiClient.Builder(context).addApi(Fitness.HISTORY_API).build();
        // The test fails if the client is not connected within 5 seconds.
        assertTrue(client.blockingConnect(5, TimeUnit.SECONDS).isSuccess());
        long now = System.currentTimeMillis();
        insert(client, DataType.TYPE_WEIGHT, now - 10 * DAY, 80.5f);
        // The sync must skip this point, because assertStored expects a single weight item of
        // 80.5.
        insert(client, DataType.TYPE_WEIGHT, now - 200 * DAY, 90f); // older than six months
        insert(client, DataType.TYPE_HEART_RATE_BPM, now - 5 * DAY, 72f);
        insert(client, DataType.TYPE_CALORIES_EXPENDED, now - 3 * DAY, 2100f);
        // Calories spent and calories consumed are two separate Fit types and are stored as two
        // separate vitals types.
        insert(client, DataType.TYPE_CALORIES_CONSUMED, now - 3 * DAY, 1800f);
        insert(client, DataType.TYPE_STEP_COUNT_DELTA, now - 2 * DAY, 5000f);

        GoogleFitService service = Robolectric.setupService(GoogleFitService.class);
        // onHandleIntent is called directly, so the sync finishes on the test thread before the
        // assertions run.
        service.onHandleIntent(new Intent(context, GoogleFitService.class));

        assertStored(VitalsType.WEIGHT, 80.5f);
        assertStored(VitalsType.PULSE, 72f);
        assertStored(VitalsType.CALORIES_SPENT, 2100f);
        assertStored(VitalsType.CALORIES, 1800f);
        assertStored(VitalsType.STEPS_COUNT, 5000f);
    }

    /**
     * Builds a one-point data set from a raw source, writes the value as a float into the type's
     * first field and fails the test if the insert does not succeed.
     */
    private static void insert(GoogleApiClient client, DataType type, long time, float value) {
        DataSet set = DataSet.create(new DataSource.Builder().setAppPackageName("com.example.scale")
                .setDataType(type).setType(DataSource.TYPE_RAW).build());
        DataPoint point = set.createDataPoint().setTimestamp(time, TimeUnit.MILLISECONDS);
        point.getValue(type.getFields().get(0)).setFloat(value);
        set.add(point);
        assertTrue(Fitness.HistoryApi.insertData(client, set).await().isSuccess());
    }

    private static void assertStored(VitalsType type, float value) {
        List<VitalsItem> items = DatabaseManager.getInstance().getVitalsItemsByType(type);
        // The type name is the failure message, so a failure shows which vitals type was wrong.
        assertEquals(type.name(), 1, items.size());
        // Values are floats, so they are compared within 0.01.
        assertEquals(value, items.get(0).getValue(), 0.01f);
        assertEquals("GoogleFit", items.get(0).getReportingPlatform());
    }
}
