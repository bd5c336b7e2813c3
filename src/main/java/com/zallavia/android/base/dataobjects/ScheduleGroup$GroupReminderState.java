package com.zallavia.android.base.dataobjects;

/**
 * Derived by ScheduleGroup.getGroupReminderState from the stored fields; not persisted itself.
 */
public enum ScheduleGroup$GroupReminderState {
    AS_NEEDED,
    EVERY_DAY,
    BIRTH_CONTROL,
    DAYS_INTERVAL,
    SPECIFIC_DAYS
}
