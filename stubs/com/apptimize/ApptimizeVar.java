/*
 * Stand-in for Apptimize's dynamic variables (com.apptimize.ApptimizeVar). With no experiment
 * server, a variable holds the default the app gives it.
 */
package com.apptimize;

import java.util.List;

public class ApptimizeVar<T> {

    private final String name;
    private final T defaultValue;

    private ApptimizeVar(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public static ApptimizeVar<Boolean> createBoolean(String name, Boolean defaultValue) {
        return new ApptimizeVar<Boolean>(name, defaultValue);
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return new ApptimizeVar<String>(name, defaultValue);
    }

    public static ApptimizeVar<List<String>> createListOfStrings(String name, List<String> defaultValue) {
        return new ApptimizeVar<List<String>>(name, defaultValue);
    }

    public T value() {
        return defaultValue;
    }
}
