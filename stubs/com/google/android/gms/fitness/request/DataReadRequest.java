/*
 * Stand-in for a Google Fit history read request
 * (com.google.android.gms.fitness.request.DataReadRequest): the types to read as they are, the
 * (input, output) type pairs to aggregate into time buckets, and the time range.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Reads and aggregates only by data type and buckets only by time. Google Fit's builder can also
 * read or aggregate by data source, bucket by activity type or session, and limit the count of
 * points, and this stub has none of these.
 */
public final class DataReadRequest {

    private final List<DataType> dataTypes;
    private final List<DataType> aggregatedInputTypes;
    private final List<DataType> aggregatedOutputTypes;
    private final long startMillis;
    private final long endMillis;
    private final long bucketMillis;
    private final boolean serverQueriesEnabled;

    private DataReadRequest(Builder builder) {
        dataTypes = Collections.unmodifiableList(new ArrayList<DataType>(builder.dataTypes));
        aggregatedInputTypes = Collections.unmodifiableList(new ArrayList<DataType>(builder.aggregatedInputTypes));
        aggregatedOutputTypes = Collections.unmodifiableList(new ArrayList<DataType>(builder.aggregatedOutputTypes));
        startMillis = builder.startMillis;
        endMillis = builder.endMillis;
        bucketMillis = builder.bucketMillis;
        serverQueriesEnabled = builder.serverQueriesEnabled;
    }

    public List<DataType> getDataTypes() {
        return dataTypes;
    }

    public List<DataType> getAggregatedDataTypes() {
        return aggregatedInputTypes;
    }

    /** The output type of each aggregated input type, in the same order. */
    public List<DataType> getAggregatedOutputDataTypes() {
        return aggregatedOutputTypes;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public long getBucketDuration(TimeUnit unit) {
        return unit.convert(bucketMillis, TimeUnit.MILLISECONDS);
    }

    public boolean isServerQueriesEnabled() {
        return serverQueriesEnabled;
    }

    public static final class Builder {
        private final List<DataType> dataTypes = new ArrayList<DataType>();
        private final List<DataType> aggregatedInputTypes = new ArrayList<DataType>();
        private final List<DataType> aggregatedOutputTypes = new ArrayList<DataType>();
        private long startMillis;
        private long endMillis;
        private long bucketMillis;
        private boolean serverQueriesEnabled;

        public Builder read(DataType dataType) {
            dataTypes.add(dataType);
            return this;
        }

        public Builder aggregate(DataType inputDataType, DataType outputDataType) {
            aggregatedInputTypes.add(inputDataType);
            aggregatedOutputTypes.add(outputDataType);
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit timeUnit) {
            if (duration <= 0) {
                throw new IllegalArgumentException("Bucket duration must be positive: " + duration);
            }
            bucketMillis = timeUnit.toMillis(duration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit timeUnit) {
            startMillis = timeUnit.toMillis(start);
            endMillis = timeUnit.toMillis(end);
            return this;
        }

        public Builder enableServerQueries() {
            serverQueriesEnabled = true;
            return this;
        }

        public DataReadRequest build() {
            if (dataTypes.isEmpty() && aggregatedInputTypes.isEmpty()) {
                throw new IllegalStateException("Must add at least one data type to read");
            }
            if (startMillis <= 0 || endMillis < startMillis) {
                throw new IllegalStateException("Invalid time range: " + startMillis + " - " + endMillis);
            }
            if (!aggregatedInputTypes.isEmpty() && bucketMillis == 0) {
                throw new IllegalStateException("Aggregation needs a bucketing strategy");
            }
            return new DataReadRequest(this);
        }
    }
}
