/*
 * Keeps an HAjsonObject and converts it to and from JSON with Gson, reporting the HUMAN_API type
 * name.
 */
package com.zallavia.android.base.helpers.schedule;

import android.content.Context;

import com.google.gson.Gson;
import com.zallavia.android.base.dataobjects.HAjsonObject;
import com.zallavia.android.base.dataobjects.ScheduleGroup;

public class WeldeNorSchedule implements CustomSchedule {

    /**
     * A new object is held from the start, so toJsonString has something to serialize before any
     * JSON is read.
     */
    private HAjsonObject haJsonObject = new HAjsonObject();

    public WeldeNorSchedule(){}

    @Override
    public void setDataToGroup(ScheduleGroup scheduleGroup) {

    }

    @Override
    public boolean saveNewGroup(ScheduleGroup scheduleGroup, Context context) {
        return false;
    }

    @Override
    public boolean saveEditedGroup(ScheduleGroup scheduleGroup, Context context) {
        return false;
    }

    @Override
    public void populateFromJsonString(String jsonStr) {
        Gson gson = new Gson();
        // Gson returns null for a null or empty input string, and that null then replaces the held
        // object.
        haJsonObject = gson.fromJson(jsonStr, HAjsonObject.class);
    }

    @Override
    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson(haJsonObject);
    }

    @Override
    public String getTypeName() {
        return HUMAN_API_TYPE;
    }
}
