/*
 * Flattens one ScheduleItem into public fields, together with the account, a password hash and a
 * refill pill count. The constructor copies each value out of the item once, so later
 * reassignments on the item do not change this object. The time zone is the device's default zone
 * ID at construction, such as "Europe/Berlin", not one stored on the item.
 */
package com.zallavia.jsonobjects;

import com.zallavia.android.base.dataobjects.ScheduleItem;

import java.util.Date;
import java.util.TimeZone;

public class JsonScheduleItem {
    public String account;
    public Date date;
    public float doseValue;
    public int doseType;
    public int groupClientId;
    public int groupServerId;
    public int id;
    public Date originalDate;
    public String passwordMD5;
    public float quantity;
    public int serverId;
    public int snoozeCounter;
    public String status;
    public String timeZone;
    public int type;
    public float refillPillsLeft;

    public JsonScheduleItem(String account, String passwordMD5, ScheduleItem item, float refillPillsLeft) {
        this.account = account;
        this.passwordMD5 = passwordMD5;
        this.id = item.getId();
        this.serverId = item.getServerId();
        this.date = item.getActualDateTime();
        this.status = item.getStatus();
        this.snoozeCounter = item.getSnoozeCounter();
        this.timeZone = TimeZone.getDefault().getID();
        this.quantity = item.getQuantity();
        this.originalDate = item.getOriginalDateTime();
        // getGroup() must be non-null here, since both the client and server group ids come from
        // it.
        this.groupClientId = item.getGroup().getId();
        this.groupServerId = item.getGroup().getServerId();
        this.doseValue = item.getDoseValue();
        this.doseType = item.getDoseType();
        this.type = item.getItemType();
        this.refillPillsLeft = refillPillsLeft;
    }
}
