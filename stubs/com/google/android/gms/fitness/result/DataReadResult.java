/*
 * Stand-in for a Google Fit history read result
 * (com.google.android.gms.fitness.result.DataReadResult): the plain data sets and the buckets read.
 */
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lacks getDataSet(DataType), which Google Fit's DataReadResult offers to pick one set by its
 * type.
 */
public final class DataReadResult implements Result {

    private final List<DataSet> dataSets;
    private final List<Bucket> buckets;
    private final Status status;

    public DataReadResult(List<DataSet> dataSets, List<Bucket> buckets, Status status) {
        this.dataSets = Collections.unmodifiableList(new ArrayList<DataSet>(dataSets));
        this.buckets = Collections.unmodifiableList(new ArrayList<Bucket>(buckets));
        this.status = status;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }

    public List<Bucket> getBuckets() {
        return buckets;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "DataReadResult{" + status + ", dataSets=" + dataSets + ", buckets=" + buckets + "}";
    }
}
