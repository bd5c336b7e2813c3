/*
 * Stand-in for a Google Fit value (com.google.android.gms.fitness.data.Value): one field of a data
 * point, holding the number it was given in the field's format.
 */
package com.google.android.gms.fitness.data;

public final class Value {

    private final int format;
    private boolean set;
    private float value;

    Value(int format) {
        this.format = format;
    }

    Value(Value source) {
        this.format = source.format;
        this.set = source.set;
        this.value = source.value;
    }

    public int getFormat() {
        return format;
    }

    public boolean isSet() {
        return set;
    }

    public void setInt(int value) {
        this.value = value;
        this.set = true;
    }

    public void setFloat(float value) {
        this.value = format == Field.FORMAT_INT32 ? (int) value : value;
        this.set = true;
    }

    public int asInt() {
        return (int) value;
    }

    public float asFloat() {
        return value;
    }

    @Override
    public String toString() {
        return !set ? "unset" : format == Field.FORMAT_INT32 ? Integer.toString(asInt()) : Float.toString(value);
    }
}
