/*
 * Stand-in for the Google Fit history store on a device (behind Fitness.HistoryApi and
 * Fitness.ConfigApi). It keeps every data point inserted through insertData (one store per app
 * process, i.e. application context) and answers readData from them: a read type gives one data
 * set per data source of the points whose end time is in the range; an aggregated type gives, per
 * time bucket from the range's start, one point over the bucket: the average, max and min of the
 * input's value for *_SUMMARY outputs, else the sum of each field.
 */
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

final class FitnessStore implements HistoryApi, ConfigApi {

    static final FitnessStore INSTANCE = new FitnessStore();

    /** Package of the app that makes aggregated points from several apps' points. */
    private static final String AGGREGATOR_PACKAGE = "com.google.android.gms";

    /**
     * History here lives only in memory, one list per application context, so it is gone when the
     * process ends; Google Fit keeps it on the device and in the user's account.
     */
    private final Map<Context, List<DataPoint>> stores = new WeakHashMap<Context, List<DataPoint>>();

    private List<DataPoint> store(GoogleApiClient client) {
        Context context = client.getContext().getApplicationContext() != null
                ? client.getContext().getApplicationContext() : client.getContext();
        List<DataPoint> points = stores.get(context);
        if (points == null) {
            points = new ArrayList<DataPoint>();
            stores.put(context, points);
        }
        return points;
    }

    @Override
    public synchronized PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
        if (!client.isConnected()) {
            return new PendingResult<Status>(new Status(Status.API_NOT_CONNECTED));
        }
        // Points are kept per app, not per Google account, so after a switch of the default
        // account the same history shows; in Google Fit each account has its own data.
        List<DataPoint> points = store(client);
        for (DataPoint dp : dataSet.getDataPoints()) {
            points.add(dp.copy());
        }
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    @Override
    public synchronized PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        List<DataSet> dataSets = new ArrayList<DataSet>();
        List<Bucket> buckets = new ArrayList<Bucket>();
        if (!client.isConnected()) {
            return new PendingResult<DataReadResult>(
                    new DataReadResult(dataSets, buckets, new Status(Status.API_NOT_CONNECTED)));
        }
        List<DataPoint> points = store(client);
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);

        for (DataType type : request.getDataTypes()) {
            Map<DataSource, DataSet> bySource = new LinkedHashMap<DataSource, DataSet>();
            for (DataPoint dp : inRange(points, type, start, end)) {
                DataSet set = bySource.get(dp.getDataSource());
                if (set == null) {
                    set = DataSet.create(dp.getDataSource());
                    bySource.put(dp.getDataSource(), set);
                }
                set.add(dp.copy());
            }
            dataSets.addAll(bySource.values());
        }

        List<DataType> inputs = request.getAggregatedDataTypes();
        List<DataType> outputs = request.getAggregatedOutputDataTypes();
        long bucketMillis = request.getBucketDuration(TimeUnit.MILLISECONDS);
        for (long bucketStart = start; !inputs.isEmpty() && bucketStart < end; bucketStart += bucketMillis) {
            long bucketEnd = Math.min(bucketStart + bucketMillis, end);
            List<DataSet> bucketSets = new ArrayList<DataSet>();
            for (int i = 0; i < inputs.size(); i++) {
                List<DataPoint> bucketPoints = inRange(points, inputs.get(i), bucketStart, bucketEnd);
                if (!bucketPoints.isEmpty()) {
                    bucketSets.add(aggregate(bucketPoints, outputs.get(i), bucketStart, bucketEnd));
                }
            }
            if (!bucketSets.isEmpty()) {
                buckets.add(new Bucket(bucketStart, bucketEnd, bucketSets));
            }
        }
        return new PendingResult<DataReadResult>(new DataReadResult(dataSets, buckets, new Status(Status.SUCCESS)));
    }

    private static List<DataPoint> inRange(List<DataPoint> points, DataType type, long start, long end) {
        List<DataPoint> found = new ArrayList<DataPoint>();
        for (DataPoint dp : points) {
            long time = dp.getEndTime(TimeUnit.MILLISECONDS);
            if (dp.getDataType().equals(type) && time >= start && time < end) {
                found.add(dp);
            }
        }
        return found;
    }

    private static DataSet aggregate(List<DataPoint> points, DataType output, long start, long end) {
        String appPackage = points.get(0).getDataSource().getAppPackageName();
        for (DataPoint dp : points) {
            String pkg = dp.getDataSource().getAppPackageName();
            if (appPackage == null ? pkg != null : !appPackage.equals(pkg)) {
                appPackage = AGGREGATOR_PACKAGE;
            }
        }
        DataSet set = DataSet.create(new DataSource.Builder()
                .setAppPackageName(appPackage)
                .setDataType(output)
                .setName("aggregated")
                .setType(DataSource.TYPE_DERIVED)
                .build());
        DataPoint result = set.createDataPoint().setTimeInterval(start, end, TimeUnit.MILLISECONDS);
        if (output.getFields().equals(
                Arrays.asList(Field.FIELD_AVERAGE, Field.FIELD_MAX, Field.FIELD_MIN))) {
            Field input = points.get(0).getDataType().getFields().get(0);
            float sum = 0;
            float max = -Float.MAX_VALUE;
            float min = Float.MAX_VALUE;
            for (DataPoint dp : points) {
                float v = dp.getValue(input).asFloat();
                sum += v;
                max = Math.max(max, v);
                min = Math.min(min, v);
            }
            result.getValue(Field.FIELD_AVERAGE).setFloat(sum / points.size());
            result.getValue(Field.FIELD_MAX).setFloat(max);
            result.getValue(Field.FIELD_MIN).setFloat(min);
        } else {
            for (Field field : output.getFields()) {
                float sum = 0;
                for (DataPoint dp : points) {
                    sum += dp.getValue(field).asFloat();
                }
                result.getValue(field).setFloat(sum);
            }
        }
        set.add(result);
        return set;
    }

    /** Turns Google Fit off for the app: the client is disconnected; recorded history stays. */
    @Override
    public PendingResult<Status> disableFit(GoogleApiClient client) {
        // Nothing is revoked in this stub: the client is only disconnected and the default account
        // stays, so the next connect succeeds at once; Play services revokes the app's granted
        // OAuth permissions and removes its subscriptions.
        if (!client.isConnected()) {
            return new PendingResult<Status>(new Status(Status.API_NOT_CONNECTED));
        }
        client.disconnect();
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }
}
