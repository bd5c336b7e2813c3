package com.zallavia.android.base.dataobjects;

/**
 * Refill mode picked by getRefillType; DAYS takes priority.
 */
public enum ScheduleGroup$RX_TYPE {
    DAYS,
    PILLS,
    NONE
}
