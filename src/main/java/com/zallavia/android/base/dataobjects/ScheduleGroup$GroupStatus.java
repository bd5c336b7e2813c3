package com.zallavia.android.base.dataobjects;

/**
 * serverCode is the integer the server sends; parseStatus and the deserializer map it back.
 */
public enum ScheduleGroup$GroupStatus {
    ACTIVE(1),
    SUSPENDED(2),
    DELETED(3);

    public final int serverCode;

    private ScheduleGroup$GroupStatus(int code) {
        serverCode = code;
    }
}
