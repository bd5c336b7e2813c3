/*
 * Stand-in for a Google Fit data point (com.google.android.gms.fitness.data.DataPoint): one value
 * per field of its source's data type, over a time interval (or at one time).
 */
package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Stores one Value per field of its source's data type, and its times in nanoseconds; Google Fit's
 * DataPoint also offers getTimestamp and getOriginalDataSource, which this stub lacks.
 */
public final class DataPoint {

    private final DataSource dataSource;
    private final Value[] values;
    private long startNanos;
    private long endNanos;

    private DataPoint(DataSource dataSource) {
        this.dataSource = dataSource;
        values = new Value[dataSource.getDataType().getFields().size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = new Value(dataSource.getDataType().getFields().get(i).getFormat());
        }
    }

    public static DataPoint create(DataSource dataSource) {
        return new DataPoint(dataSource);
    }

    /** A copy of this point, so what a caller changes later does not change what was stored. */
    public DataPoint copy() {
        DataPoint copy = new DataPoint(dataSource);
        for (int i = 0; i < values.length; i++) {
            copy.values[i] = new Value(values[i]);
        }
        copy.startNanos = startNanos;
        copy.endNanos = endNanos;
        return copy;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    public Value getValue(Field field) {
        return values[getDataType().indexOf(field)];
    }

    public DataPoint setTimestamp(long timestamp, TimeUnit unit) {
        startNanos = endNanos = unit.toNanos(timestamp);
        return this;
    }

    public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit unit) {
        startNanos = unit.toNanos(startTime);
        endNanos = unit.toNanos(endTime);
        return this;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }

    @Override
    public String toString() {
        return "DataPoint{" + Arrays.toString(values) + "@[" + getStartTime(TimeUnit.MILLISECONDS) + ", "
                + getEndTime(TimeUnit.MILLISECONDS) + "] " + dataSource + "}";
    }
}
