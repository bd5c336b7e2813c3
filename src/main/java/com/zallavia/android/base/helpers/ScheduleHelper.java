/*
 * Builds and queries medication schedules kept through the DatabaseManager singleton.
 * setNewSchedule expands a ScheduleGroup into dated ScheduleItem rows, and groups matched by
 * isNuvaRingGroup are handed to a separate insert/remove cycle generator. After a non-empty save,
 * the group is marked active, its stored items are re-read and posted as an ItemsCreatedEvent on
 * the bus, and the group is saved again. The lookup methods fetch pending or unhandled items by
 * time, load each item's group and drop deleted or non-alerting groups; several of them stop at
 * the first later item and so depend on time-ordered query results. It also arms and cancels the
 * morning alarm broadcasts through AlarmManager, serializes items to JSON with Gson, and maintains
 * stock, medicines and chains of child groups.
 */
package com.zallavia.android.base.helpers;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.zxing.client.android.AlarmService;
import com.google.zxing.client.android.MorningAlarmReciever;
import com.google.zxing.client.android.SingleMorningAlarmReceiver;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.PreDefinedMedBase;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleGroup.CycleData;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.ItemsCreatedEvent;
import com.zallavia.jsonobjects.JsonScheduleItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Instance methods need the Application for system services and preferences. The static helpers
 * reach storage only through the DatabaseManager singleton, so they can be called without an
 * instance.
 */
public class ScheduleHelper {

    /**
     * Used to reach AlarmManager, to build alarm PendingIntents, and to read the morning start
     * hour preference while a schedule is generated.
     */
    private Application context;

    public ScheduleHelper(Application context){
        this.context = context;
    }

    /**
     * Reads the items stored between the two dates and serializes the whole list into one JSON
     * array string, with whatever fields Gson reflects from each item.
     */
    public String createJsonFromGroups(Date startDate, Date endDate) {
        List<ScheduleItem> itemsList = DatabaseManager.getInstance().getScheduleByDate(startDate, endDate, null, true);
        return new Gson().toJson(itemsList);
    }

    /**
     * Wraps each item in a JsonScheduleItem, and every item carries the same stock figure taken
     * from the first item's group, so the list is expected to hold items of a single group.
     */
    public String createJsonFromItemsList(List<ScheduleItem> itemsList) {
        List<JsonScheduleItem> jsonList = new ArrayList<JsonScheduleItem>();

        // load the group from the DB to use its current amount in stock rather than the cached amount
        ScheduleGroup groupToUse = null;
        // Empty input skips the lookup, which gives stock -1 and an empty JSON array. If the
        // reload throws SQLException, groupToUse keeps the first item's own group and its pill
        // count is used. Only a null result from the lookup gives -1.
        if (!itemsList.isEmpty()) {
            groupToUse = itemsList.get(0).getGroup();
            try {
                groupToUse = DatabaseManager.getInstance().getScheduleGroupById(groupToUse.getId());
            } catch (SQLException ex) {
                Log.e("createJsonFromItemsList", "error loading group in createJsonFromList");
            }
        }
        // -1 marks the stock as unknown for every item in the list.
        float groupAmountInStock = groupToUse != null ? groupToUse.getCurrentPills() : -1;

        for (ScheduleItem item : itemsList) {
            jsonList.add(new JsonScheduleItem(null, null, item, groupAmountInStock));
        }
        return new Gson().toJson(jsonList);
    }

    /**
     * Parses a comma-separated list of H:MM times into fractional hours, one entry per part:
     * "8:30, 20" gives [8.5, 20.0]. A part without a colon fails the minutes lookup with
     * ArrayIndexOutOfBoundsException, which is caught, so its minutes stay "00". A part whose hour
     * or minutes is not a number throws NumberFormatException to the caller.
     */
    public float[] getConsumptionHoursArrFromString(String hours) {
        String[] parts = hours.split(",");
        float[] consumptionArr = new float[parts.length];
        for (int i=0; i<parts.length; i++) {
            String minutesString = "00";
            try {
                minutesString = parts[i].split(":")[1].trim();
                Mlog.d("getConsumptionHoursArrFromString", "minutes=" + minutesString);
            } catch (ArrayIndexOutOfBoundsException e) {
                Mlog.e("getConsumptionHoursArrFromString", "Error pasing hours", e);
            }
            // Minutes become a fraction of an hour, so "7:45" gives 7 + 45/60 = 7.75.
            // setNewSchedule reverses this by taking the integer part as the hour and rounding the
            // fraction times 60 back to minutes.
            consumptionArr[i] = Float.parseFloat(parts[i].split(":")[0].trim()) + (Float.parseFloat(minutesString) / 60);
            Mlog.d("getConsumptionHoursArrFromString", "parsed hour=" + consumptionArr[i]);
        }
        return consumptionArr;
    }

    /**
     * Expands the group into items from greaterThanDate up to a computed end date, saves them and
     * returns the saved list. The passed group is changed along the way: daysToTake, the
     * consumption hours and the changing-dose start may be rewritten, and the group may be
     * inserted. createEarlierPills decides whether the cycle position starts at 1 or at that
     * date's place in the cycle, and whether days are walked one at a time until the first item is
     * placed.
     */
    public List<ScheduleItem> setNewSchedule(ScheduleGroup group, Date greaterThanDate, boolean createEarlierPills) {
        // Groups matched here skip everything below and get insert/remove pairs instead of daily
        // doses.
        if (isNuvaRingGroup(group)) {
            Mlog.w("setNewSchedule", "Ignoring normal schedule logic for NuvaRing");
            return setNewScheduleNuvaRing(group, greaterThanDate, createEarlierPills);
        }

        Mlog.v("setNewSchedule", "greaterThanDate: " + greaterThanDate + " parentGroupID:" + group.getId());
        // Only a past date lengthens the course, and the added days move calEndDate later by the
        // same amount. For example, getDaysLeft on a date three days back measures 23:00 on that
        // day to today's midnight, which is 49 hours, so 2 days are added.
        if (greaterThanDate.compareTo(new Date()) < 0) {
            // calculate the number of days to add to the days to take based on the days that passed since the change date
            group.setDaysToTake(group.getDaysToTake() + getDaysLeft(greaterThanDate, context).intValue());
            Mlog.d("setNewSchedule", "new days to take: " + group.getDaysToTake());
        }
        if (group.getConsumptionHours() == null) {
            // The raw string is set as a Crashlytics key only while it is parsed, so a crash
            // during parsing carries it. The key is cleared once parsing returns.
            Crashlytics.setString("consumption hours", group.getConsumptionHoursString());
            group.setConsumptionHours(getConsumptionHoursArrFromString(group.getConsumptionHoursString()));
            Crashlytics.setString("consumption hours", null);
        }

        Mlog.v("setNewSchedule","day consumption: " + group.getDayConsumption() + " days to take: " + group.getDaysToTake());

        // A group with id 0, or one the lookup doesn't find, is treated as new: its stock row, if
        // any, is written first and then the group. A failed lookup is only logged, so it also
        // takes the insert path.
        ScheduleGroup createdGroup = null;
        try {
            if (group.getId() != 0) {
                createdGroup = DatabaseManager.getInstance().getScheduleGroupById(group.getId());
            }
        } catch (SQLException ex) {
            Mlog.e("setNewSchedule", "error getting existing group", ex);
        }
        if (createdGroup == null) {
            if (group.getStock() != null) {
                Mlog.d("setNewSchedule", "stock is not null");
                try {
                    DatabaseManager.getInstance().addStock(group.getStock());
                } catch (Exception ex) {
                    Mlog.e("setNewSchedule", "error creating stock", ex);
                }
            }

            DatabaseManager.getInstance().addScheduleGroup(group);
        }

        // Server ids are handed out consecutively from this value to items that pass the time and
        // weekday checks. A value of 0 or less leaves items without a server id.
        int serverId = group.getFirstServerScheduleId();

        // Generation starts at the top of greaterThanDate's hour. Hour and minute are overwritten
        // for each dose inside the loop.
        Calendar cal = Calendar.getInstance();
        cal.setTime(greaterThanDate);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        Calendar calEndDate = Calendar.getInstance();
        // Continuous groups count from greaterThanDate, and all others count from their own start
        // date.
        if (group.isContinues()) {
            calEndDate.setTime(greaterThanDate);
        } else {
            calEndDate.setTime(group.getStartDate());
        }

        // daysToTake includes the first day, so 3 days from day D ends on day D+2 at 23:59:59.
        calEndDate.add(Calendar.DAY_OF_MONTH, group.getDaysToTake() - 1);
        calEndDate.set(Calendar.HOUR_OF_DAY, 23);
        calEndDate.set(Calendar.MINUTE, 59);
        calEndDate.set(Calendar.SECOND, 59);

        // Set once the first item passes the filters and never reset. With createEarlierPills, it
        // switches the day step from 1 to everyXDays.
        boolean itemScheduledToday = false;
        // Counts generated days since the last dose step during a changing-dose period.
        int daysSinceIncrement = 0;

        ArrayList<ScheduleItem> itemsToCreate = new ArrayList<ScheduleItem>();
        // 1-based position within a pill/break cycle. Without cycle data, sizeOfCycle stays 0 and
        // the wrap check sets the position back to 1 on every pass.
        int sizeOfCycle = 0;
        int pillNumCycle = 0;
        // The dose value stepped by the changing-dose logic; 0 means items get no dose value.
        float currDose = group.getDose();

        Date changeDoseEndDate;
        // extend the end date to the end of the changing dose period if it ends later
        if (group.isContinues() && group.getChangingDoseDateStart() != null) {
            // The change start is moved to the preferred morning start hour, with minutes and
            // seconds zeroed, and written back to the group. Both getDosageEndDate and the daily
            // comparison in the loop use that adjusted time.
            Calendar changeDoseStartCal = Calendar.getInstance();
            changeDoseStartCal.setTime(group.getChangingDoseDateStart());
            changeDoseStartCal.set(Calendar.HOUR_OF_DAY, Config.loadMorningStartHourPref(this.context));
            changeDoseStartCal.set(Calendar.MINUTE, 0);
            changeDoseStartCal.set(Calendar.SECOND, 0);
            group.setChangingDoseDateStart(changeDoseStartCal.getTime());

            changeDoseEndDate = getDosageEndDate(group);
            if (calEndDate.getTimeInMillis() < changeDoseEndDate.getTime()) { //TODO check
                calEndDate.setTime(changeDoseEndDate);
            } else {
                // If the dose ramp ends within the normal range and the group already has stored
                // items, the new items start at the end dose instead of the base dose.
                List<ScheduleItem> nextEndDoseCycle = DatabaseManager.getInstance().getGroupItems(group);
                if (nextEndDoseCycle != null && nextEndDoseCycle.size() > 0) {
                    currDose = group.getChangingDoseValEnd();
                }
            }
        }


        CycleData cycleData = group.getCycleData();
        if (cycleData != null) {
            // For example, 21 pill days and 7 break days make a 28-day cycle.
            sizeOfCycle = cycleData.pillDaysNum + cycleData.breakDaysNum;
            pillNumCycle = 1;
            if (!createEarlierPills) {
                // Without earlier pills, the position comes from the first generated date, so a
                // schedule resumed mid-cycle continues from where the cycle stands on that date.
                pillNumCycle = cycleData.getOffsetWithinCycle(cal.getTime());
            }
        }

        // The outer loop walks days. The inner loop creates one item per daily dose, at that
        // dose's hour.
        while (cal.getTimeInMillis() <= calEndDate.getTimeInMillis()) {
            for (int i = 0; i < group.getDayConsumption(); i++) {
                // A fractional hour of 8.5 sets hour 8 and round(0.5 × 60) = 30 minutes. The
                // consumption hours array must hold at least getDayConsumption() entries.
                cal.set(Calendar.HOUR_OF_DAY, (int) group.getConsumptionHours()[i]);
                cal.set(Calendar.MINUTE, (int) Math.round((group.getConsumptionHours()[i] - Math.floor(group.getConsumptionHours()[i])) * 60));
                ScheduleItem item = new ScheduleItem();
                item.setGroup(group);
                // quantityArr[i] pairs with the i-th consumption hour. Without the array, the item
                // keeps its default quantity.
                float[] quantityArr = group.getQuantityArr();
                if (quantityArr != null && quantityArr.length > 0)
                        item.setQuantity(quantityArr[i]);
                item.setNextAlarm(false);
                item.setHandled(false);
                item.setOriginalDateTime(cal.getTime());
                item.setActualDateTime(cal.getTime());
                item.setStatus("pending");
                item.setSnoozeCounter(0);

                // A zero dose leaves the item's dose value and type unset.
                if (currDose != 0f) {
                    item.setDoseValue(currDose);
                    item.setDoseType(group.getType());
                }

                // With a date given, only items strictly later than greaterThanDate are kept, so a
                // dose exactly at that time is skipped. With a null date, the item must be at or
                // after now.
                boolean isFuture = false;
                if (greaterThanDate != null) {
                    if (cal.getTime().compareTo(greaterThanDate) > 0) {
                        isFuture = true;
                    }
                }
                else {
                    if (cal.getTime().compareTo(new Date()) >= 0) {
                        isFuture = true;
                    }
                }
                // DAY_OF_WEEK runs from 1 (Sunday) to 7, so the weekday mask receives an index
                // from 0 to 6.
                if (isFuture && isDayInDaysGroup(cal.get(Calendar.DAY_OF_WEEK) - 1, group.getDays())) {
                    // The id is taken before the placebo check, so a break-day item that is not
                    // shown still uses up one server id.
                    if (serverId > 0) {
                        item.setServerId(serverId);
                        serverId++;
                    }
                    itemScheduledToday = true;
                    boolean isAddItem = true;
                    if (cycleData != null) {
                        // With 10 pill days and 4 break days, positions 11 to 14 are break days.
                        if (pillNumCycle > cycleData.pillDaysNum) {
                            // item falls in the break part of the cycle
                            item.setItemType(ScheduleItem.TYPE_PLACEEBO);
                            isAddItem = cycleData.showPlacebo;
                        }

                    }

                    if (isAddItem) {
                        itemsToCreate.add(item);
                    }
                }


                // break from going again on the loop (adding another item to the today item)
                // if past the given end of the schedule
                if (cal.getTimeInMillis() >= calEndDate.getTimeInMillis()) {
                    break;
                }
            }

            //check if should increment changing does individual fields
            if (group.getChangingDoseDateStart() != null) {
                // Each generated day on or after the change start counts toward the interval. With
                // interval 3 and increment 5, the dose rises by 5 on every third such day. Days
                // are counted per loop pass, so with everyXDays 2 each step spans more calendar
                // days.
                if (cal.getTimeInMillis() >= group.getChangingDoseDateStart().getTime()) {
                    daysSinceIncrement++;
                    if (daysSinceIncrement == group.getChangingDoseDaysInterval()) {
                        currDose += group.getChangingDoseValIncrement();
                        daysSinceIncrement = 0;
                    }
                }

                // check if reached dose end value
                if ((group.getChangingDoseValIncrement() > 0 &&
                        Math.abs(currDose) > Math.abs(group.getChangingDoseValEnd())) ||
                        (group.getChangingDoseValIncrement() < 0 &&
                                Math.abs(currDose) < Math.abs(group.getChangingDoseValEnd()))) {
                    currDose = group.getChangingDoseValEnd();
                }
            }

            // With createEarlierPills, days before the first kept item are walked one at a time.
            // After that, and always without createEarlierPills, each step is everyXDays days.
            if (!itemScheduledToday && createEarlierPills) {
                // until the first item is scheduled, advance one day at a time
                cal.add(Calendar.DAY_OF_MONTH, 1);
                pillNumCycle++;
            } else {
                cal.add(Calendar.DAY_OF_MONTH, group.getEveryXDays());
                pillNumCycle+=group.getEveryXDays();
            }

            // The position wraps to 1 after the last break day, so in a 14-day cycle position 15
            // becomes 1. A jump of several days past the end also lands on 1, not on the
            // overflowed position.
            if (pillNumCycle > sizeOfCycle)
                pillNumCycle = 1;

        }

        //save to db
        ArrayList<ScheduleItem> addedItems = (ArrayList<ScheduleItem>) DatabaseManager.getInstance().addScheduleList(itemsToCreate);

        // Only a non-empty save activates the group and posts the event. The event carries every
        // stored item of the group, re-read after the insert, not only the new ones.
        if (addedItems.size() > 0) {
            Mlog.v("setNewSchedule", "items created: " + addedItems.size());

            group.setActive(true);

            List<ScheduleItem> addedItemsFromDB = DatabaseManager.getInstance().getGroupItems(group);
            if (addedItemsFromDB != null) {
                // The helper registers on the bus only for this post and unregisters right after
                // it.
                BusProvider.getInstance().register(this);
                BusProvider.getInstance().post(new ItemsCreatedEvent(addedItemsFromDB));
                BusProvider.getInstance().unregister(this);
            }
            DatabaseManager.getInstance().updateScheduleGroup(group);
        }

        return addedItems;
    }

    /**
     * Builds 36 insert/remove pairs at the group's first consumption hour. Each insert falls on
     * cal, its removal pillDaysNum days later, and the next insert breakDaysNum days after that.
     * With 10 pill days and 4 break days: insert on day 0, removal on day 10, next insert on day
     * 14. There is no weekday mask, greaterThanDate check or dose value here.
     */
    private List<ScheduleItem> setNewScheduleNuvaRing(ScheduleGroup group, Date greaterThanDate, boolean createEarlierPills) {
        List<ScheduleItem> itemsToCreate = new ArrayList<ScheduleItem>();

        // Only id 0 triggers an insert. There is no lookup as in setNewSchedule, and no stock is
        // written.
        if (group.getId() == 0) {
            DatabaseManager.getInstance().addScheduleGroup(group);
        }

        CycleData cycleData = group.getCycleData();
        if (group.getConsumptionHours() == null) {
            group.setConsumptionHours(getConsumptionHoursArrFromString(group.getConsumptionHoursString()));
        }
        // Only the first consumption hour is used; 20.25 gives 20:15.
        float hour = group.getConsumptionHours()[0];
        int hours = (int) group.getConsumptionHours()[0];
        int minutes = (int) Math.round((hour - Math.floor(hour)) * 60);

        Calendar cal = Calendar.getInstance();
        cal.setTime(group.getStartDate());

        Date now = new Date();
        boolean skipPlacebo = false;

        // if start date has passed and createEarlierPills is false
        // try to find the start date from the last group item created, rather than generating the whole cycle
        // TODO: what if all cycles were deleted in the meantime? should we start from the start date or not?
        if (!createEarlierPills && group.getStartDate().before(now)) {
            // use the last item kept before the group was changed, otherwise the last group item before now
            ScheduleItem lastCreatedItem = group.getLastInternalScheduleBeforeDelete();
            if (lastCreatedItem == null)
                lastCreatedItem = DatabaseManager.getInstance().getLastGroupItemByDate(group, now);
            if (lastCreatedItem != null) {
                cal.setTime(lastCreatedItem.getActualDateTime());
                // After a removal, the next insert is breakDaysNum days later. After an insert,
                // cal stays on that insert's date and the flag set below drops the first insert
                // item built in the loop, so generation resumes with its matching removal.
                if (lastCreatedItem.getItemType() == ScheduleItem.TYPE_NUVARING_REMOVE)
                    cal.add(Calendar.DAY_OF_MONTH, cycleData.breakDaysNum);
                else if (lastCreatedItem.getItemType() == ScheduleItem.TYPE_NUVARING_INSERT)
                    skipPlacebo = true; // the first cycle's regular item already exists
            }
        }

        Mlog.d("nuva", "adding 36 cycles starting on " + cal.getTime().toString());

        for (int i = 0; i < 36; i++) {

            ScheduleItem item = new ScheduleItem();
            // When the flag is set, this insert item is built but not saved. It is cleared right
            // after, so only the first pass can skip.
            if (!skipPlacebo)
                itemsToCreate.add(item);
            skipPlacebo = false;

            item.setItemType(ScheduleItem.TYPE_NUVARING_INSERT);
            item.setGroup(group);
            item.setQuantity(1f);
            item.setNextAlarm(false);
            item.setHandled(false);
            item.setStatus("pending");

            Calendar itemDate = Calendar.getInstance();
            itemDate.setTime(cal.getTime());
            itemDate.set(Calendar.HOUR_OF_DAY, hours);
            itemDate.set(Calendar.MINUTE, minutes);

            item.setOriginalDateTime(itemDate.getTime());
            item.setActualDateTime(itemDate.getTime());

            // The removal date is pillDaysNum days after the insert.
            cal.add(Calendar.DAY_OF_MONTH, cycleData.pillDaysNum);

            ScheduleItem placeboItem = new ScheduleItem();
            itemsToCreate.add(placeboItem);

            placeboItem.setItemType(ScheduleItem.TYPE_NUVARING_REMOVE);
            placeboItem.setGroup(group);
            placeboItem.setQuantity(1f);
            placeboItem.setNextAlarm(false);
            placeboItem.setHandled(false);
            placeboItem.setStatus("pending");

            Calendar placeboItemDate = Calendar.getInstance();
            placeboItemDate.setTime(cal.getTime());
            placeboItemDate.set(Calendar.HOUR_OF_DAY, hours);
            placeboItemDate.set(Calendar.MINUTE, minutes);

            placeboItem.setOriginalDateTime(placeboItemDate.getTime());
            placeboItem.setActualDateTime(placeboItemDate.getTime());

            // The next cycle's insert is breakDaysNum days after the removal.
            cal.add(Calendar.DAY_OF_MONTH, cycleData.breakDaysNum);
        }

        ArrayList<ScheduleItem> addedItems = (ArrayList<ScheduleItem>) DatabaseManager.getInstance().addScheduleList(itemsToCreate);
        // Same activation, event and group save as at the end of setNewSchedule.
        if (addedItems.size() > 0) {
            group.setActive(true);

            List<ScheduleItem> addedItemsFromDB = DatabaseManager.getInstance().getGroupItems(group);
            if (addedItemsFromDB != null) {
                BusProvider.getInstance().register(this);
                BusProvider.getInstance().post(new ItemsCreatedEvent(addedItemsFromDB));
                BusProvider.getInstance().unregister(this);
            }
            DatabaseManager.getInstance().updateScheduleGroup(group);
        }

        return addedItems;
    }

    /**
     * True only when both the name test and the cycle lengths match. For the name test, the
     * lower-cased medicine name must occur anywhere inside the lower-cased string of accepted
     * spellings, so a fragment of that string also matches while a name with extra words does not.
     * The group's medicine and its name must be non-null.
     */
    public static boolean isNuvaRingGroup(ScheduleGroup group) {
        Medicine medicine = group.getMedicine();
        String medicineName = medicine.getName();

        // TODO Should normalize by removing all double spaces and special chars, and excluding words such as tablet.

        // nuvaring in latin, hebrew, russian and arabic script
        boolean isMedNameNuvaRing = "nuvaring \u05e0\u05d5\u05d1\u05e8\u05d9\u05e0\u05d2 \u041d\u043e\u0432\u0430\u0420\u0438\u043d\u0433 \u0646\u0648\u0641\u0627 \u0631\u064a\u0646 \u062c".toLowerCase().indexOf(medicineName.toLowerCase()) >= 0;
        boolean isCycle = false;
        CycleData cycleData = group.getCycleData();
        if (cycleData != null) {
            // Both cycle lengths must equal the predefined constants, and a null cycle never
            // matches. The single & evaluates both comparisons, which gives the same result as &&.
            isCycle = cycleData.pillDaysNum == PreDefinedMedBase.NUVARING_CYCLE_PILL_DAYS & cycleData.breakDaysNum == PreDefinedMedBase.NUVARING_CYCLE_BREAK_DAYS;
        }
        return isMedNameNuvaRing && isCycle;
    }


    /**
     * The number of steps from the base dose to the end value, plus one, times the days per step,
     * counted from the change start. Dose 10, end 40, increment 10 and interval 7 give |30/10| + 1
     * = 4 steps, which is 28 days. The int cast truncates: end 35 gives 3.5, so 3 steps.
     */
    private Date getDosageEndDate(ScheduleGroup group) {
        int diffInSteps = (int) (Math.abs((group.getChangingDoseValEnd() - group.getDose()) / group.getChangingDoseValIncrement()) + 1);
        int daysToEndDosage = diffInSteps * group.getChangingDoseDaysInterval();
        Calendar cal = Calendar.getInstance();
        cal.setTime(group.getChangingDoseDateStart());
        cal.add(Calendar.DAY_OF_MONTH, daysToEndDosage);

        return cal.getTime();
    }

    public static int getCourseLeftByGroup(ScheduleGroup group, Application context) {
        try {
            ScheduleItem scheduleItem = DatabaseManager.getInstance().getLastGroupItem(group);
            if (scheduleItem != null){
                // Whole days from now to the last stored item's original time, truncated toward
                // zero: 36 hours ahead gives 1, and a last item in the past gives 0 or a negative
                // count.
                int daysLeft = ((int) ((scheduleItem.getOriginalDateTime().getTime() - new Date().getTime()) / (1000 * 60 * 60 * 24)));
                Mlog.d("getCourseLeftStringByGroup", "days left for group id " + group.getId() + ": " + daysLeft);
                return daysLeft;
            }
        } catch (Exception ex) {
        }
        // Reached when there is no item or when anything throws, and the same -1 also comes from a
        // last item one to two days past.
        return -1;
    }

    public static int getDaysBetweenDates(Date from, Date to, Application context) {
        try {
            // Positive when from is later than to. 86,400,000 ms per day fits in an int, and the
            // long difference is divided before the cast.
            int daysBetween = ((int) ((from.getTime() - to.getTime()) / (1000 * 60 * 60 * 24)));
            Mlog.d("getCourseLeftStringByGroup", "days range between " + from + " and " + to + ": " + daysBetween);
            return daysBetween;
        } catch (Exception ex) {
        }
        return -1;
    }

    /**
     * Counts whole days between 23:00 on the end date and today's midnight, as a non-negative
     * number in either direction. An end date of tomorrow gives 47 hours, so 1; yesterday gives 1
     * hour, so 0. Returns null if anything throws, such as on a null endDate.
     */
    public static Integer getDaysLeft(Date endDate, Context context) {
        Integer left = null;
        try {
            Calendar endCal = Calendar.getInstance();
            endCal.setTime(endDate);
            endCal.set(Calendar.HOUR_OF_DAY, 23);
            endCal.set(Calendar.MINUTE, 0);
            endCal.set(Calendar.SECOND, 0);

            Date now = new Date();
            // The deprecated setters zero hour, minute and second in the default time zone, while
            // milliseconds keep their current value.
            now.setHours(0);
            now.setMinutes(0);
            now.setSeconds(0);
            if (endCal.getTime().compareTo(now) >= 0) {
                left = ((int) ((endCal.getTime().getTime() - now.getTime()) / (1000 * 60 * 60 * 24)));
            } else {
                //group is over
                left = ((int) ((now.getTime() - endCal.getTime().getTime()) / (1000 * 60 * 60 * 24)));
            }
            Mlog.d("getDaysLeft", "days to " + endDate + " " + left + " now=" + now);

        } catch (Exception ex) {
        }

        return left;
    }


    /**
     * Arms a daily repeating broadcast to MorningAlarmReciever at the hour and minute of time; the
     * date part of time is ignored. Picking 07:00 at 09:00 first fires tomorrow at 07:00, while
     * picking it at 06:00 fires today. activate false only cancels.
     */
    public void setMorningAlarm(boolean activate, long time) {
        if (activate) {
            // Removes any alarm armed with the same receiver and request code 0 before the new one
            // is set.
            cancelMorningAlarm();

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent i = new Intent(context, MorningAlarmReciever.class);
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
            Calendar pickedTime = Calendar.getInstance();
            pickedTime.setTimeInMillis(time);
            Calendar alarmDate = Calendar.getInstance();
            alarmDate.set(Calendar.HOUR_OF_DAY, pickedTime.get(Calendar.HOUR_OF_DAY));
            alarmDate.set(Calendar.MINUTE, pickedTime.get(Calendar.MINUTE));
            alarmDate.set(Calendar.SECOND, 0);
            if (alarmDate.before(Calendar.getInstance())) { //set first alarm for next day
                alarmDate.add(Calendar.DAY_OF_MONTH, 1);
            }
            Mlog.d("setMorningAlarm", "date: " + alarmDate.getTime());
            // RTC_WAKEUP wakes the device, and INTERVAL_DAY repeats every 24 hours from the first
            // trigger.
            am.setRepeating(AlarmManager.RTC_WAKEUP, alarmDate.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
        } else {
            cancelMorningAlarm();
        }
    }

    /**
     * One-shot counterpart for SingleMorningAlarmReceiver, with the same next-occurrence rule. It
     * fires once and is not re-armed here.
     */
    public void setSingleMorningAlarm(boolean activate, long time){
        if (activate) {
            cancelSingleMorningAlarm();
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context, SingleMorningAlarmReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
            Calendar pickedTime = Calendar.getInstance();
            pickedTime.setTimeInMillis(time);
            Calendar alarmDate = Calendar.getInstance();
            alarmDate.set(Calendar.HOUR_OF_DAY, pickedTime.get(Calendar.HOUR_OF_DAY));
            alarmDate.set(Calendar.MINUTE, pickedTime.get(Calendar.MINUTE));
            alarmDate.set(Calendar.SECOND, 0);
            if (alarmDate.before(Calendar.getInstance())) { //set first alarm for next day
                alarmDate.add(Calendar.DAY_OF_MONTH, 1);
            }
            Mlog.d("setSingleMorningAlarm", "date: " + alarmDate.getTime());
            am.set(AlarmManager.RTC_WAKEUP, alarmDate.getTimeInMillis(), pi);
        } else {
                cancelSingleMorningAlarm();
            }
        }

    /**
     * This PendingIntent matches the one built in setMorningAlarm (same receiver class, request
     * code 0, no extras), which is what lets AlarmManager.cancel find it. Changing either side
     * alone would leave the alarm armed.
     */
    public void cancelMorningAlarm() {
        Intent intent = new Intent(context, MorningAlarmReciever.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        Mlog.d("cancelMorningAlarm", "Cancel morning alarm");
    }

    /**
     * Matches the PendingIntent from setSingleMorningAlarm in the same way.
     */
    public void cancelSingleMorningAlarm() {
        Intent intent = new Intent(context, SingleMorningAlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        Mlog.d("cancelSingleMorningAlarm", "Cancel morning alarm");
    }

    /**
     * Keeps scheduled, non-deleted groups with a start date that are either running now or yet to
     * start. With a start on day D at 10:00 and daysToTake 5, the group counts until day D+5 at
     * 10:00. A null list from storage gives an empty result.
     */
    public List<ScheduleGroup> getCurrentNotDeletedGroups() {
        List<ScheduleGroup> groups = DatabaseManager.getInstance().getAllGroups();
        List<ScheduleGroup> currGroups = new ArrayList<ScheduleGroup>();
        Calendar cal = Calendar.getInstance();
        Date currDate = new Date();
        if (groups != null) {
            for (ScheduleGroup group : groups) {
                if (group.isScheduled() && !group.isDeleted()) {
                    if (group.getStartDate() != null) {
                        cal.setTime(group.getStartDate());
                        cal.add(Calendar.DAY_OF_MONTH, group.getDaysToTake());
                        if ((currDate.compareTo(group.getStartDate()) >= 0 && currDate.before(cal.getTime()))
                             || group.getStartDate().compareTo(currDate) >= 0) {
                            currGroups.add(group);
                        }
                    }
                }
            }
        }
        return currGroups;
    }


    /**
     * Returns the first current group whose user id matches and whose medicine name, read from the
     * reloaded medicine row, equals medName exactly, or null if none does.
     */
    public ScheduleGroup isActiveTreatmentForUser(String medName, User user) {
        ScheduleGroup existingGroup = null;
        List<ScheduleGroup> activeGroups = getCurrentNotDeletedGroups();
        for (ScheduleGroup group : activeGroups) {
            Medicine med = DatabaseManager.getInstance().getMedicineById(group.getMedicine().getId());
            Mlog.d("isActiveTreatmentForUser", "my medname: " + medName + " comapre to: " + med.getName());
            if (group.getUser().getId() == user.getId() && compareMedicineNames(med.getName(), medName)) {
                Mlog.d("isActiveTreatmentForUser", "return true");
                existingGroup = group;
                break;
            }
        }
        return existingGroup;
    }

    /**
     * Exact, case- and space-sensitive comparison, so "Aspirin" and "aspirin" differ.
     */
    public boolean compareMedicineNames(String firstName, String secondName) {
        return firstName.equals(secondName);
    }

    /**
     * daysGroup is a weekday bitmask with bit 0 for Sunday up to bit 6 for Saturday, and both 127
     * (all seven bits) and 0 mean every day. For example, 5 (bits 0 and 2) accepts day 0 and day 2
     * and rejects day 1.
     */
    public boolean isDayInDaysGroup(int day, int daysGroup) {
        return (daysGroup == 127 || daysGroup == 0 || ((int) Math.pow(2, day) & daysGroup) > 0);
    }

    /**
     * Always returns true; the elapsed milliseconds of the update are only logged.
     */
    public boolean updateSchedule(ScheduleItem item){
        Date start = new Date();
        DatabaseManager.getInstance().updateSchedule(item);
        Date end = new Date();
        Mlog.i("updateSchedule", "updateSchedule query time: " + (end.getTime() - start.getTime()));
        return true;
    }

    /**
     * Always returns true.
     */
    public boolean updateGroup(ScheduleGroup group){
        DatabaseManager.getInstance().updateScheduleGroup(group);
        return true;
    }

    /**
     * Returns false instead of throwing when the insert fails.
     */
    public boolean addMedicine(Medicine medicine){
        boolean success = false;
        try {
            DatabaseManager.getInstance().addMedicine(medicine);
            success = true;
        } catch (Exception ex) {
            Mlog.e("addMedicine", "error adding new medicine ", ex);
        }
        return success;
    }

    /**
     * Inserts one item at date, with the same original and actual time, the given status and
     * quantity, and a snooze count of 0. SQL errors propagate, and the group itself is not saved
     * here.
     */
    public ScheduleItem addItem(ScheduleGroup group, Date date, float quantity, String status) throws SQLException{
        ScheduleItem item = new ScheduleItem();

        item.setGroup(group);
        item.setNextAlarm(false);
        item.setHandled(false);
        item.setOriginalDateTime(date);
        item.setActualDateTime(date);
        item.setStatus(status);
        item.setQuantity(quantity);
        item.setSnoozeCounter(0);

        DatabaseManager.getInstance().addSchedule(item);
        return item;
    }

    /**
     * Each group is marked active and saved in its own update.
     */
    public void activateAllGroups() {
        List<ScheduleGroup> allGroups = DatabaseManager.getInstance().getAllGroups();
        for (ScheduleGroup group : allGroups) {
            group.setActive(true);
            DatabaseManager.getInstance().updateScheduleGroup(group);
        }
    }

    /**
     * Walks the next pending items in query order and returns the first whose group alerts the
     * user, after loading its full data. An item whose load fails is logged and skipped, and null
     * is returned when none qualifies.
     */
    public ScheduleItem getNextPill() {
        List<ScheduleItem> scheduleItems = findNextPills();
        if (scheduleItems != null && scheduleItems.size() > 0) {
            for (ScheduleItem item : scheduleItems) {
            try {
                item = DatabaseManager.getInstance().getScheduleData(item);
                if (item.getGroup().isAlertUser()) {
                    return item;
                }
            } catch (SQLException ex) {
                Mlog.e("getNextPill", "error getting item data ", ex);
            }
           }
        }
        return null;
    }

    public List<ScheduleItem> findNextPills() {
        ScheduleItem pattern = new ScheduleItem();
        pattern.setStatus("pending");

        Date now = new Date();
        // The list is returned as the query gives it and may be null.
        List<ScheduleItem> scheduleItems = DatabaseManager.getInstance().getNextPills(now) ;
        if (scheduleItems != null) {
            Mlog.d("findNextPills", "found " + scheduleItems.size() +" pills to take");
        }
        return scheduleItems;
    }

    public ScheduleItem getScheduleData(ScheduleItem item) throws SQLException{
        return DatabaseManager.getInstance().getScheduleData(item);
    }

    public ScheduleGroup getGroupData(ScheduleGroup group) throws SQLException {
        return DatabaseManager.getInstance().getGroupData(group);
    }

    /**
     * Deletes the group's items first, found by matching group ids across the full item list, and
     * then the group. A SQLException stops the work partway, leaving some items removed and the
     * group still stored.
     */
    public void deleteScheduleGroup(final ScheduleGroup group, Context context) throws SQLException {
        List<ScheduleItem> allItems = DatabaseManager.getInstance().getAllSchedule();

        for(ScheduleItem item: allItems){

            if (item.getGroup().getId() == group.getId()){
                DatabaseManager.getInstance().deleteScheduleItem(item);
            }
        }

        DatabaseManager.getInstance().deleteScheduleGroup(group);
    }

    /**
     * Errors are logged, not thrown.
     */
    public void deleteScheduleItem(final ScheduleItem item, Context context) {
        try {
            DatabaseManager.getInstance().deleteScheduleItem(item);
        } catch (Exception ex) {
            Mlog.e("deleteScheduleItem", "error deleting item", ex);
        }
    }

    /**
     * The first entry of getNextAlarm is taken, so the query's order decides which item is
     * returned; null when the list is empty.
     */
    public static ScheduleItem getNextScheduleAlarm() {
        ScheduleItem nextAlarmItem = null;
        List<ScheduleItem> scheduleItems = DatabaseManager.getInstance().getNextAlarm();
        if (scheduleItems != null && scheduleItems.size() > 0) {
            Mlog.d("getNextScheduleAlarm", "found scheduled alarm for " + scheduleItems.get(0).getId());
            nextAlarmItem = scheduleItems.get(0);
        } else {
            Mlog.w("getNextScheduleAlarm", "didn't find scheduled alarm");
        }
        return nextAlarmItem;
    }

    /**
     * Works in two passes over unhandled items from date. The first pass picks a target time: the
     * first item's time when alertUser is false, otherwise the first item whose group is not
     * deleted, whose user is active and whose group alerts the user, or the last item's time if
     * none qualifies. The second pass collects the items at exactly that time and stops at the
     * first later one, so it relies on results sorted by actual time. Any exception gives null.
     */
    public static List<ScheduleItem> getNextNotHandledItemsList(Date date, boolean alertUser, Context context) {
        try {
            Date dateToReturn = null;
            List <ScheduleItem> scheduleItems = DatabaseManager.getInstance().getNextNotHandledPills(date);
            if (scheduleItems != null && scheduleItems.size() > 0) {
                Mlog.d("getNextNotHandledItemsList", "found items - calculating the next item. onlyAlarmItems=" + alertUser);
                for (int i = 0; i < scheduleItems.size(); i++) {
                    dateToReturn = scheduleItems.get(i).getActualDateTime();
                    // The group of each visited item is read only after this call.
                    DatabaseManager.getInstance().getScheduleData(scheduleItems.get(i));
                    if (!alertUser) {
                        break;
                    } else if (!scheduleItems.get(i).getGroup().isDeleted() && scheduleItems.get(i).getGroup().getUser().isActive() && scheduleItems.get(i).getGroup().isAlertUser()) {
                        Mlog.d("getNextNotHandledItemsList", "next item is: " + dateToReturn);
                        break;
                    }
                }

                List<ScheduleItem> itemsToReturn = new ArrayList<ScheduleItem>();
                for (ScheduleItem item:scheduleItems) {
                    if (item.getActualDateTime().compareTo(dateToReturn) == 0) {
                        if (!item.getGroup().isDeleted()) {
                            if (alertUser) {
                                if (item.getGroup().isAlertUser()) {
                                    itemsToReturn.add(item);
                                }
                            } else {
                                itemsToReturn.add(item);
                            }
                        }
                     } else if (item.getActualDateTime().compareTo(dateToReturn) == 1) {
                        break;
                    }
                }

                Mlog.d("getNextNotHandledItemsList", "found "+itemsToReturn.size()+" items for scheduled alarm for " + dateToReturn.toString());
                return itemsToReturn;
            }
        } catch (Exception ex) {
            Mlog.e("getNextNotHandledItemsList", "error getting next pill", ex);
        }

        Mlog.w("getNextNotHandledItemsList", "didn't find scheduled alarm");

        return null;
    }

    /**
     * Returns items exactly at date from non-deleted groups, limited to alerting groups when
     * alertUser is set. The scan stops at the first non-deleted item with a different time, so if
     * that item is later than date, the result is an empty list. null only when the query returns
     * nothing. An item whose load fails is logged and passed over.
     */
    public List<ScheduleItem> getNotHandledScheduleByDate(Date date, boolean alertUser, Context context){
        List <ScheduleItem> scheduleItems = DatabaseManager.getInstance().getNextNotHandledPills(date);
        if (scheduleItems != null && scheduleItems.size() > 0) {
            List<ScheduleItem> itemsToReturn = new ArrayList<ScheduleItem>();
            for (ScheduleItem item:scheduleItems) {
                try {
                    item = DatabaseManager.getInstance().getScheduleData(item);
                    if (item.getGroup().isDeleted()){
                        continue;
                    }
                    if (item.getActualDateTime().compareTo(date) == 0) {
                        if (alertUser) {
                            if (item.getGroup().isAlertUser()) {
                                itemsToReturn.add(item);
                            }
                        } else {
                            itemsToReturn.add(item);
                        }
                    } else {
                        break;
                    }
                } catch (SQLException e1) {
                    Mlog.e("getNotHandledScheduleByDate", "error getting item id=" + item.getId() + " data");
                }
            }

            Mlog.d("getNotHandledScheduleByDate", "found " + itemsToReturn.size() + " items for scheduled alarm for " + date.toString());
            return itemsToReturn;
        }

        Mlog.w("getNotHandledScheduleByDate", "didn't find scheduled alarm");

        return null;
    }

    /**
     * Queries unhandled items using the current time and keeps those not after the given now, from
     * non-deleted groups that alert the user. There is no early stop, and the result is always a
     * list, empty when nothing matches.
     */
    public List<ScheduleItem> getItemsForWatchSync(Calendar now){
        List <ScheduleItem> notHandledItems = DatabaseManager.getInstance().getNextNotHandledPills(new Date());
        List<ScheduleItem> itemsToReturn = new ArrayList<ScheduleItem>();
        if (notHandledItems != null && notHandledItems.size() > 0) {
            for (ScheduleItem item:notHandledItems) {
                if(!item.getActualDateTime().after(now.getTime())) {
                    try {
                        item = DatabaseManager.getInstance().getScheduleData(item);
                        if (item.getGroup().isDeleted()){
                            continue;
                        }

                        if (item.getGroup().isAlertUser()) {
                            itemsToReturn.add(item);
                        }
                    } catch (SQLException e1) {
                        Mlog.e("getItemsForWatchSync", "error getting item id=" + item.getId() + " data");
                    }
                }
            }
        }
        Mlog.w("getItemsForWatchSync", "found items for watch sync: "+itemsToReturn.size());

        return itemsToReturn;
    }

    /**
     * Like getNotHandledScheduleByDate but over getEqualPills. Items earlier than date are passed
     * over instead of ending the scan, and only a later item stops it.
     */
    public List<ScheduleItem> getScheduleByDate(Date date, boolean alertUser, Context context){
        List <ScheduleItem> scheduleItems = DatabaseManager.getInstance().getEqualPills(date);
        if (scheduleItems != null && scheduleItems.size() > 0) {
            List<ScheduleItem> itemsToReturn = new ArrayList<ScheduleItem>();
            for (ScheduleItem item:scheduleItems) {
                try {
                    item = DatabaseManager.getInstance().getScheduleData(item);
                    if (item.getGroup().isDeleted()){
                        continue;
                    }
                    if (item.getActualDateTime().compareTo(date) == 0) {
                        Mlog.d("getScheduleByDate", "found alarm, date:" + item.getActualDateTime() + " equal to " + date);
                        if (alertUser) {
                            if (item.getGroup().isAlertUser()) {
                                itemsToReturn.add(item);
                            }
                        } else {
                            itemsToReturn.add(item);
                        }
                    } else if (item.getActualDateTime().compareTo(date) == 1) {
                        break;
                    }
                } catch (SQLException e1) {
                    Mlog.e("getScheduleByDate", "error getting item id=" + item.getId() + " data");
                }

            }

            Mlog.d("getScheduleByDate", "found " + itemsToReturn.size() + " items for scheduled alarm for " + date.toString());
            return itemsToReturn;
        }

        Mlog.w("getScheduleByDate", "didn't find scheduled alarm");

        return null;
    }

    /**
     * Matches on original time over getEqualOriginalPills. It skips items of inactive groups and
     * does not check for deleted groups.
     */
    public List<ScheduleItem> getScheduleByOriginalDate(Date date, boolean alertUser, Context context){
        List <ScheduleItem> scheduleItems = DatabaseManager.getInstance().getEqualOriginalPills(date);
        if (scheduleItems != null && scheduleItems.size() > 0) {
            List<ScheduleItem> itemsToReturn = new ArrayList<ScheduleItem>();
            for (ScheduleItem item:scheduleItems) {
                try {
                    item = DatabaseManager.getInstance().getScheduleData(item);
                    if (!item.getGroup().isActive()){
                        continue;
                    }

                    if (item.getOriginalDateTime().compareTo(date) == 0) {
                        if (alertUser) {
                            if (item.getGroup().isAlertUser()) {
                                itemsToReturn.add(item);
                            }
                        } else {
                            itemsToReturn.add(item);
                        }
                    } else if (item.getOriginalDateTime().compareTo(date) == 1) {
                        break;
                    }
                } catch (SQLException e1) {
                    Mlog.e("getScheduleByOriginalDate", "error getting item id=" + item.getId() + " data");
                }

            }

            Mlog.d("getScheduleByOriginalDate", "found " + itemsToReturn.size() + " items for scheduled alarm for " + date.toString());
            return itemsToReturn;
        }

        Mlog.w("getScheduleByOriginalDate", "didn't find scheduled alarm");
        return null;
    }

    /**
     * Returns null when the lookup throws; the query time is logged in milliseconds.
     */
    public ScheduleItem getScheduleById(int itemId){
        ScheduleItem scheduleItem = null;
        try {
            Date start = new Date();
            scheduleItem = DatabaseManager.getInstance().getScheduleDataById(itemId);
            Date end = new Date();
            Mlog.i("getScheduleById", "getScheduleById query time: " + (end.getTime()-start.getTime()));
        } catch (SQLException ex) {
            Mlog.e("getScheduleById", "didn't succeed getting information for Schedule " + itemId + " ,error " + ex.getMessage());
        }

        return scheduleItem;
    }

    public List<Medicine> getMedicineByNameOrBarcode(Medicine medicine){
        List<Medicine> list = null;
        list = DatabaseManager.getInstance().getMedicineByNameOrBarcode(medicine);

        // An empty result becomes null, so callers only need to test for null.
        if ((list != null) && (list.size() == 0))
            list = null;

        if (list != null){
            Mlog.d("isMedicineExists", "found information for medicine " + medicine.getName() + " ,barcode " + medicine.getBarcode());

        } else {
            Mlog.d("isMedicineExists", "No information for medicine " + medicine.getName() + " ,barcode " + medicine.getBarcode());
        }

        return list;
    }

    /**
     * Returns null when no medicine has that name; the barcode only appears in the log.
     */
    public Medicine getMedicineByName(Medicine medicine){
        Medicine med = null;
        med = DatabaseManager.getInstance().getMedicineByName(medicine.getName());

        if (med == null){
            Mlog.d("isMedicineExists", "No information for medicine " + medicine.getName() + " ,barcode " + medicine.getBarcode());
            med = null;
        } else {
            Mlog.d("isMedicineExists", "found information for medicine " + medicine.getName() + " ,barcode " + medicine.getBarcode());
        }

        return med;
    }
    /**
     * Stock id 0 means unsaved, so it is inserted; any other id is updated. A group without stock
     * is left alone, and failures are logged without being rethrown.
     */
    public static void addOrUpdateStock(ScheduleGroup group) {
        if (group.getStock() == null) {
             // do nothing
        } else if (group.getStock().getId() == 0) {
            try {
                DatabaseManager.getInstance().addStock(group.getStock());
                Mlog.d("addOrUpdateStock", "stock added");
            } catch (Exception ex) {
                Mlog.e("addOrUpdateStock", "error creating stock", ex);
            }
        } else {
            try {
                DatabaseManager.getInstance().updateStock(group.getStock());
                Mlog.d("addOrUpdateStock", "stock updated");
            } catch (Exception ex) {
                Mlog.e("addOrUpdateStock", "error updating stock", ex);
            }
        }
    }

    /**
     * Walks the chain of child groups, regenerates each child group from its parent
     * and stores it.
     *
     * @param group
     */
    public static void updateChildGroups(ScheduleGroup group) {
        // Loops while the current group has a child with a non-zero id. Each step reloads the
        // child by id, loads its data, and rebuilds it from the parent through
        // AlarmService.getChildGroup, using the start date on the parent's current child link. It
        // then saves the result and points the parent at it before moving down.
        ScheduleGroup currGroup = group;
        while (currGroup.getChildGroup() != null && currGroup.getChildGroup().getId() != 0) {
            try {
                ScheduleGroup updatedChildGroup = DatabaseManager.getInstance().getScheduleGroupById(currGroup.getChildGroup().getId());
                DatabaseManager.getInstance().getGroupData(updatedChildGroup); // load the child group's data
                updatedChildGroup = AlarmService.getChildGroup(updatedChildGroup, currGroup, currGroup.getChildGroup().getStartDate());
                DatabaseManager.getInstance().updateScheduleGroup(updatedChildGroup);
                currGroup.setChildGroup(updatedChildGroup);
                currGroup = updatedChildGroup;
            } catch (SQLException ex) {
                Mlog.e("updateChildGroups", "error getting child group date", ex);
                // detach the child group from the parent; the child group itself is not deleted
                currGroup.setChildGroup(null);
            }
        }
    }
}
