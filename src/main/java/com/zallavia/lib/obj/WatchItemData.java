package com.zallavia.lib.obj;

/**
 * One dose as the phone and the watch exchange it on the wearable data layer, serialized with Gson:
 * the phone sends a list of these under "jsonData" at /watch_inbox/items/list, and the watch puts
 * back a single one with the status the user chose (taken, snooze, dismissed) in /watch_outbox.
 */
public class WatchItemData {

    public String syncAction;
    public int itemId;
    public String pillName;
    public String detailsText;
    public String status;
    public long alarmTime;
    public String pillShape;
    public String pillColor;
    /** When this item was last changed; sent along so a resent item differs from the previous one. */
    public long changedTs;

    public void markChangedTs() {
        changedTs = System.currentTimeMillis();
    }
}
