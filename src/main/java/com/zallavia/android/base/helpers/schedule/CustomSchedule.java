/*
 * Contract for a schedule kind that keeps its own data as JSON on a ScheduleGroup. It reads and
 * writes that JSON, saves new or edited groups with a boolean result, and names its type.
 */
package com.zallavia.android.base.helpers.schedule;

import android.content.Context;

import com.zallavia.android.base.dataobjects.ScheduleGroup;

public interface CustomSchedule {

    public static final String HUMAN_API_TYPE = "HUMAN_API";
    public static final String TYPE_HUMIRA = "humira";

    public abstract void populateFromJsonString(String jsonStr);

    public abstract String toJsonString();

    boolean saveEditedGroup(ScheduleGroup scheduleGroup, Context context);

    boolean saveNewGroup(ScheduleGroup scheduleGroup, Context context);

    void setDataToGroup(ScheduleGroup scheduleGroup);

    public abstract String getTypeName();

}
