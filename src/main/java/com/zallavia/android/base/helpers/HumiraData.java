/*
 * Holds a treatment plan: a list of selected dose days, a reminder time, and a repeating
 * continuation that runs every N days from a start date at one quantity. setDefaults fills a 09:00
 * reminder and a continuation of every 14 days at quantity 1 starting now, and ContinueTreatInfo
 * recomputes its start from the last selected day. HumiraDataJson turns the plan into a Gson
 * document of two groups, the first for the selected days and the second for the continuation, and
 * fromJson reads them back by that position. Condition names and ids come from two string-array
 * resources matched by index.
 */
package com.zallavia.android.base.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zallavia.android.pain.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class HumiraData implements Serializable {

    public Calendar reminderTime;

    public ContinueTreatInfo continueTreatInfo;

    public List<DayInfo> selectedDays = new ArrayList<DayInfo>();

    public void setDefaults() {
        setDefaultReminderTime();

        continueTreatInfo = new ContinueTreatInfo();
        continueTreatInfo.setDefaults(null);
    }

    /**
     * Only fills reminderTime when it is null, so a time already read from JSON is kept; the
     * default is today at 09:00:00.000.
     */
    final void setDefaultReminderTime() {
        if (reminderTime == null) {
            reminderTime = Calendar.getInstance();
            reminderTime.set(Calendar.HOUR_OF_DAY, 9);
            reminderTime.set(Calendar.MINUTE, 0);
            reminderTime.set(Calendar.SECOND, 0);
            reminderTime.set(Calendar.MILLISECOND, 0);
        }
    }

    public static List<String> getConditionNames(Context context) {
        final String[] array = context.getResources().getStringArray(R.array.humira_condition_names);
        return Arrays.asList(array);
    }

    public static List<String> getConditionIds(Context context) {
        final String[] array = context.getResources().getStringArray(R.array.humira_condition_ids);
        return Arrays.asList(array);
    }

    /**
     * Finds the id's position in the id array and returns the name at the same position, so both
     * resource arrays must list entries in the same order; an unknown id gives null.
     */
    public static String getConditionNameById(String id, Context context) {
        final List<String> ids = getConditionIds(context);
        final int index = ids.indexOf(id);
        if (index >= 0) {
            final List<String> names = getConditionNames(context);
            return names.get(index);
        }
        return null;
    }

    /**
     * A null index gives null; an index outside the id array throws.
     */
    public static String getConditionIdByIndex(Integer index, Context context) {
        String id = null;
        if (index != null) {
            final List<String> ids = getConditionIds(context);
            id = ids.get(index);
        }
        return id;
    }

    public static class ContinueTreatInfo implements Serializable {

        public Calendar startDate;

        public int everyXdays;
        public float quantity;

        public String instructions;


        /**
         * Moves startDate to everyXdays after the last entry of selectedDays, e.g. a last day on
         * the 1st with 14 gives the 15th; with no selected days startDate is left as it was.
         */
        public void setEveryXdays(int everyXdays, HumiraData humiraData) {
            this.everyXdays = everyXdays;

            if (!humiraData.selectedDays.isEmpty()) {
                DayInfo last = humiraData.selectedDays.get(humiraData.selectedDays.size() - 1);
                startDate = Calendar.getInstance();
                startDate.setTime(last.dateTime.getTime());
                startDate.add(Calendar.DAY_OF_MONTH, this.everyXdays);
            }
        }

        /**
         * A null humiraData, as passed from HumiraData.setDefaults, leaves startDate at the
         * current time; otherwise it is 14 days after the last selected day when there is one.
         */
        public void setDefaults(HumiraData humiraData) {
            everyXdays = 14;
            quantity = 1;

            startDate = Calendar.getInstance();
            if (humiraData != null) {
                if (!humiraData.selectedDays.isEmpty()) {
                    DayInfo last = humiraData.selectedDays.get(humiraData.selectedDays.size() - 1);
                    startDate.setTime(last.dateTime.getTime());
                    startDate.add(Calendar.DAY_OF_MONTH, this.everyXdays);
                }
            }

        }
    }

    public static class DayInfo implements Serializable {

        public Calendar dateTime;

        public float quantity;

        public String instructions;
    }

    /**
     * Converts HumiraData to and from JSON.
     */
    @SuppressWarnings("unused")
    public static class HumiraDataJson {

        /**
         * Group order is what fromJson relies on: group 0 is always added and marked scheduled
         * "false", even with no selected days, and its items carry each day's quantity,
         * instructions and date from StringHelper.calToUnixtime. Group 1 is added only when
         * continueTreatInfo is set, marked "true", with one reminder holding the continuation
         * quantity and reminderTime as "HH:mm".
         */
        public static String toJson(HumiraData humiraData) {

            HumiraDataJson humiraDataJson = new HumiraDataJson();
            {
                DummyGroup subgroup = new DummyGroup();
                humiraDataJson.addDummyGroup(subgroup);
                subgroup.scheduled = "false";

                for (DayInfo dayInfo : humiraData.selectedDays) {
                    DummyItem item = new DummyItem();
                    item.instructions = dayInfo.instructions;
                    item.quantity = dayInfo.quantity;

                    // Copying into a fresh Calendar keeps the stored dateTime itself out of the
                    // conversion call.
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(dayInfo.dateTime.getTimeInMillis());
                    item.date = StringHelper.calToUnixtime(cal);

                    subgroup.addDummyItem(item);
                }
            }

            if (humiraData.continueTreatInfo != null) {
                ContinueTreatInfo ctInfo = humiraData.continueTreatInfo;
                DummyGroup subgroup = new DummyGroup();
                humiraDataJson.addDummyGroup(subgroup);
                subgroup.everyXDays = ctInfo.everyXdays;
                subgroup.instructions = ctInfo.instructions;
                subgroup.scheduled = "true";

                subgroup.startDate = StringHelper.calToUnixtime(ctInfo.startDate);

                DummyReminder reminder = new DummyReminder();
                subgroup.addDummyReminder(reminder);
                reminder.quantity = ctInfo.quantity;

                SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                final String simpleTime = format.format(humiraData.reminderTime.getTime());
                reminder.time = simpleTime;
            }

            Gson gson = new Gson();
            return gson.toJson(humiraDataJson);
        }

        /**
         * The text must hold at least one group, since group 0 is read unconditionally; a second
         * group, if present, must have at least one reminder and an everyXDays value.
         */
        public static HumiraData fromJson(String link) {

            Gson gson = new Gson();
            final HumiraDataJson humiraDataJson = gson.fromJson(link, HumiraDataJson.class);
            final HumiraData humiraData = new HumiraData();


            {
                final DummyGroup subgroup = humiraDataJson.data.get(0);
                if (subgroup.items != null) {
                    for (DummyItem item : subgroup.items) {
                        final DayInfo dayInfo = new DayInfo();
                        dayInfo.dateTime = StringHelper.unixtimeToCal(item.date);

                        // reminderTime starts from a copy of the first item's Calendar, and the
                        // saved reminder time, if any, then sets its hour and minute; with no items
                        // it stays null until setDefaultReminderTime gives 09:00.
                        if (humiraData.reminderTime == null) {
                            humiraData.reminderTime = (Calendar) dayInfo.dateTime.clone();
                        }

                        if (!TextUtils.isEmpty(item.instructions)) {
                            dayInfo.instructions = item.instructions;
                        }
                        dayInfo.quantity = item.quantity;

                        humiraData.selectedDays.add(dayInfo);
                    }
                }
            }

            if (humiraDataJson.data.size() > 1) {
                final DummyGroup dummyGroup = humiraDataJson.data.get(1);

                humiraData.continueTreatInfo = new ContinueTreatInfo();

                humiraData.continueTreatInfo.everyXdays = dummyGroup.everyXDays;
                humiraData.continueTreatInfo.startDate = StringHelper.unixtimeToCal(dummyGroup.startDate);
                if (!TextUtils.isEmpty(dummyGroup.instructions)) {
                    humiraData.continueTreatInfo.instructions = dummyGroup.instructions;
                }
                humiraData.continueTreatInfo.quantity = dummyGroup.reminders.get(0).quantity;

                final String time = dummyGroup.reminders.get(0).time;
                if (!TextUtils.isEmpty(time)) {
                    final String[] parts = time.split(":");
                    humiraData.setDefaultReminderTime();
                    humiraData.reminderTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
                    humiraData.reminderTime.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
                    humiraData.reminderTime.set(Calendar.SECOND, 0);
                    humiraData.reminderTime.set(Calendar.MILLISECOND, 0);
                }
            }

            humiraData.setDefaultReminderTime();

            return humiraData;
        }

        /**
         * Gson reads and writes this list under the JSON key "groups".
         */
        @SerializedName("groups")
        public List<DummyGroup> data;

        public void addDummyGroup(DummyGroup group) {
            if (data == null) {
                data = new ArrayList<DummyGroup>();
            }
            data.add(group);
        }

        /**
         * One shape serves both groups: the unscheduled group uses items, the scheduled one uses
         * everyXDays, startDate, instructions and reminders. Lists are created on first add, and
         * Gson leaves null fields out of its output by default.
         */
        public static class DummyGroup {
            public String instructions;
            public List<DummyItem> items;
            public List<DummyReminder> reminders;
            public Integer startDate;
            public Integer everyXDays;
            public String scheduled;

            public void addDummyItem(DummyItem item) {
                if (items == null) {
                    items = new ArrayList<DummyItem>();
                }
                items.add(item);
            }
            public void addDummyReminder(DummyReminder reminder) {
                if (reminders == null) {
                    reminders = new ArrayList<DummyReminder>();
                }
                reminders.add(reminder);
            }
        }

        @SuppressWarnings("unused")
        public static class DummyItem {
            public String instructions;

            public float quantity;

            public int date;
        }

        @SuppressWarnings("unused")
        public static class DummyReminder {
            public float quantity;
            public String time;
        }

    }


}
