/*
 * Stand-in for a Wearable data map (com.google.android.gms.wearable.DataMap): named values kept as
 * given.
 */
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores only strings here; the real DataMap also holds ints, longs, booleans, assets, nested data
 * maps and more.
 */
public class DataMap {

    private final Map<String, Object> values = new HashMap<String, Object>();

    public DataMap() {
    }

    DataMap(DataMap source) {
        values.putAll(source.values);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
