/*
 * Stand-in for a Google Fit bucket (com.google.android.gms.fitness.data.Bucket): the aggregated data
 * sets of one time interval of a bucketed read.
 */
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Holds only a time range and data sets; Google Fit's Bucket also offers getDataSet(DataType),
 * getBucketType and getActivity, which this stub lacks.
 */
public final class Bucket {

    private final long startMillis;
    private final long endMillis;
    private final List<DataSet> dataSets;

    public Bucket(long startMillis, long endMillis, List<DataSet> dataSets) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.dataSets = Collections.unmodifiableList(new ArrayList<DataSet>(dataSets));
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }

    @Override
    public String toString() {
        return "Bucket{[" + startMillis + ", " + endMillis + "] " + dataSets + "}";
    }
}
