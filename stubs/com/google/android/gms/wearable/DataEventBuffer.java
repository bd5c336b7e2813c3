/*
 * Stand-in for Play services' data event buffer (com.google.android.gms.wearable.DataEventBuffer):
 * the events of one data layer change, valid until released.
 */
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {

    private List<DataEvent> events;

    DataEventBuffer(List<DataEvent> events) {
        this.events = new ArrayList<DataEvent>(events);
    }

    public int getCount() {
        return events.size();
    }

    public DataEvent get(int position) {
        return events.get(position);
    }

    public void release() {
        events = new ArrayList<DataEvent>();
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }
}
