/*
 * Selects a user's schedule items from a recent window of days and turns them into an adherence
 * percentage. getFilteredList picks the items, and getCalculatedAdherancePercentage counts the
 * scheduled and taken ones among them. The helper instance caches database lookups of each group's
 * last internal schedule across calls.
 */
package com.zallavia.android.base.helpers;

import android.text.TextUtils;

import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AdheranceHelper {

    /**
     * Maps a schedule id to the item loaded from DatabaseManager; nothing here clears it, so
     * entries last as long as the helper.
     */
    HashMap<Integer, ScheduleItem> lastItemsMap = new HashMap<>();

    public List<ScheduleItem> getFilteredList(List<ScheduleItem> scheduleItems, String medicineName, User user, int days) {
        List<ScheduleItem> filteredList = new ArrayList<>();

        Date now = new Date();
        // The window starts at midnight `days` days back and ends at the current time, both ends
        // inclusive. With days = 7 on a Wednesday afternoon, it starts at 00:00 on the previous
        // Wednesday.
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.add(Calendar.DAY_OF_MONTH, -1 * days);
        startCalendar.set(Calendar.HOUR_OF_DAY, 0);
        startCalendar.set(Calendar.MINUTE, 0);
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);
        Date startDate = startCalendar.getTime();

        Mlog.d("getFilteredList", "start from: " + startDate);

        Date end = new Date();

        for (ScheduleItem item : scheduleItems) {
            if (item.getStatus().equals("deleted")) continue;
            if (user != null && (item.getGroup().getUser() == null || user.getId() != item.getGroup().getUser().getId()))
                continue;
            ScheduleItem lastScheduleInternal = null;
            // A failed query leaves the reference item null, which below drops every item of a
            // deleted group.
            if (item.getGroup().getLastInternalScheduleBeforeDelete() != null) {
                try {
                    lastScheduleInternal = lastItemsMap.get(item.getGroup().getLastInternalScheduleBeforeDelete().getId());
                    if (lastScheduleInternal == null) {
                        lastScheduleInternal = DatabaseManager.getInstance().getScheduleDataById(item.getGroup().getLastInternalScheduleBeforeDelete().getId());
                        lastItemsMap.put(item.getGroup().getLastInternalScheduleBeforeDelete().getId(), lastScheduleInternal);
                    }
                } catch (SQLException ignore) {
                }
            }

            // Items of a deleted group are kept only up to the time of its last internal schedule.
            if (item.getGroup().isDeleted() && (lastScheduleInternal == null || item.getActualDateTime().compareTo(lastScheduleInternal.getActualDateTime()) > 0))
                continue;

            if (item.getActualDateTime().compareTo(end) <= 0 && item.getActualDateTime().compareTo(startDate) >= 0) {
                // An empty or null name keeps every medicine; otherwise the name must match
                // exactly.
                if (!TextUtils.isEmpty(medicineName)) {
                    if (item.getGroup().getMedicine().getName().equals(medicineName)) {
                        filteredList.add(item);

                    }
                } else {
                    filteredList.add(item);
                }
            }
        }

        return filteredList;
    }

    /**
     * result needs room for two ints and receives taken, then total, but only when the list is
     * non-empty. Only items whose group is scheduled count: 2 taken of 3 gives 66.67, truncated to
     * 66. If none are scheduled, 0/0 is NaN, and the int cast yields 0.
     */
    public int getCalculatedAdherancePercentage(List<ScheduleItem> filteredList, int[] result) {
        float percentage = 0;
        if (filteredList != null && filteredList.size() > 0) {

            int total = 0;
            int taken = 0;
            for (ScheduleItem item : filteredList) {
                if (item.getGroup().isScheduled()) {
                    total++;
                    if (item.getStatus().equals("taken")) {
                        taken++;
                    }
                }
            }

            result[0] = taken;
            result[1] = total;

            percentage = ((float) taken / (float) total) * 100F;
        }

        return (int) percentage;
    }
}
