/*
 * Builds and saves a medication schedule from a HumiraData object: a list of chosen dose days plus
 * an optional repeating treatment. Saving a new group stores the medicine, stock and group, then
 * one pending ScheduleItem per dose, and sends the group and items as JSON through a queued web
 * request. setDataToGroup and populateFromJsonString carry the data to and from the group's stored
 * JSON. setGroupDefaults prepares a fresh group with default data. Both save methods turn any
 * exception into a logged false result.
 */
package com.zallavia.android.base.helpers.schedule;

import android.content.Context;

import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.HumiraData;
import com.zallavia.android.base.helpers.HumiraData.ContinueTreatInfo;
import com.zallavia.android.base.helpers.HumiraData.DayInfo;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.ScheduleHelper;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.client.MyApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HumiraSchedule implements CustomSchedule {

    /**
     * This is null after the no-argument constructor until populateFromJsonString fills it.
     */
    private HumiraData humiraData;

    public HumiraSchedule(){}

    public HumiraSchedule(HumiraData humiraData){
        this.humiraData = humiraData;
    }

    @Override
    public boolean saveEditedGroup(ScheduleGroup scheduleGroup, Context context) {
        boolean result;

        try {


            // Local rows are updated before the network request is queued. A failure at any step
            // skips the remaining steps and returns false.
            DatabaseManager.getInstance().updateMedicine(scheduleGroup.getMedicine());
            ScheduleHelper.addOrUpdateStock(scheduleGroup);

            DatabaseManager.getInstance().updateScheduleGroup(scheduleGroup);

            WebServiceHelper.createUpdateScheduleGroupRequest(scheduleGroup, context).enqueueAndRun(context);

            result = true;

        } catch (Exception e){
            Mlog.e(CustomSchedule.TYPE_HUMIRA, "error in saveEditedGroup() for HumiraSchedule",e);
            result = false;
        }
        return result;
    }

    @Override
    public boolean saveNewGroup(ScheduleGroup scheduleGroup, Context context) {

        boolean result;

        try{
            // Doses come from the schedule attached to the group, not from this instance. If the
            // group carries another schedule kind, the cast fails and the method returns false.
            HumiraData humiraData = ((HumiraSchedule)scheduleGroup.getCustomSchedule()).getData();

            scheduleGroup.setScheduled(true);
            scheduleGroup.setContinues(false);
            scheduleGroup.setStatus(ScheduleGroup.GroupStatus.ACTIVE);

            // Medicine, stock and group are stored before the items, because each item points at
            // the group.
            DatabaseManager.getInstance().addMedicine(scheduleGroup.getMedicine());
            ScheduleHelper.addOrUpdateStock(scheduleGroup);
            DatabaseManager.getInstance().addScheduleGroup(scheduleGroup);

            ScheduleItem item;
            List<ScheduleItem> itemsList = new ArrayList<>();

            // Each selected day yields one pending item, and its original and actual times both
            // take the day's time.
            for (DayInfo day : humiraData.selectedDays){

                item = new ScheduleItem();

                item.setGroup(scheduleGroup);
                item.setNextAlarm(false);
                item.setHandled(false);
                item.setQuantity(day.quantity);
                item.setOriginalDateTime(day.dateTime.getTime());
                item.setActualDateTime(day.dateTime.getTime());
                item.setStatus("pending");
                item.setItemType(ScheduleItem.TYPE_NORMAL);
                item.setSnoozeCounter(0);
                item.setNotes(day.instructions);

                DatabaseManager.getInstance().addSchedule(item);
                itemsList.add(item);

            }


            if (humiraData.continueTreatInfo != null){
                ContinueTreatInfo continuing = humiraData.continueTreatInfo;

                // The repeating run starts on the start date but at the reminder's hour and
                // minute; seconds and milliseconds stay as in the start date.
                Calendar nextDate = Calendar.getInstance();
                nextDate.setTime(continuing.startDate.getTime());
                // set hour according to reminder time
                int hour = humiraData.reminderTime.get(Calendar.HOUR_OF_DAY);
                int minute = humiraData.reminderTime.get(Calendar.MINUTE);
                nextDate.set(Calendar.HOUR_OF_DAY, hour);
                nextDate.set(Calendar.MINUTE, minute);

                //a year, or up to 15 shots, whichever is less
                int maxAdd = (365 / continuing.everyXdays);
                // Example: every 14 days gives 365/14 = 26, which is capped to 15 items, and every
                // 30 days gives 12. An interval of zero makes the division throw, which ends in a
                // false result.
                int amountToAdd = Math.min(maxAdd, 15);
                for (int i = 0; i < amountToAdd; ++i){

                    item = new ScheduleItem();

                    item.setGroup(scheduleGroup);
                    item.setNextAlarm(false);
                    item.setHandled(false);
                    item.setQuantity(continuing.quantity);
                    // getTime returns a new Date on each call, so the later add does not move
                    // dates already set on earlier items.
                    item.setOriginalDateTime(nextDate.getTime());
                    item.setActualDateTime(nextDate.getTime());
                    item.setStatus("pending");
                    item.setItemType(ScheduleItem.TYPE_NORMAL);
                    item.setSnoozeCounter(0);
                    item.setNotes(continuing.instructions);

                    DatabaseManager.getInstance().addSchedule(item);
                    itemsList.add(item);


                    // The date advances only after the item is stored, so the first repeated dose
                    // falls on the start date itself.
                    nextDate.add(Calendar.DAY_OF_MONTH, continuing.everyXdays);
                }
            }

            // now to the web service part
            MyApplication implContext = (MyApplication) context.getApplicationContext();
            ScheduleHelper scheduleHelper = new ScheduleHelper(implContext);

            // The JSON covers the selected-day items followed by the repeated ones, in creation
            // order.
            String scheduleJson = scheduleHelper.createJsonFromItemsList(itemsList);


            // create a request with type 0 and send it
            WebServiceHelper.createScheduleGroupAndMedicineJsonRequest(scheduleGroup, scheduleJson, 0, context).enqueueAndRun(context);

            result = true;

        } catch (Exception e){

            Mlog.e(CustomSchedule.TYPE_HUMIRA, "error in saveNewGroup() for HumiraSchedule",e);
            result = false;

        }

        return result;
    }


    @Override
    public void setDataToGroup(ScheduleGroup scheduleGroup) {

        // The type name and the JSON let the group rebuild this schedule later through
        // populateFromJsonString.
        scheduleGroup.setCustomScheduleType(this.getTypeName());
        scheduleGroup.setCustomScheduleJson(toJsonString());
    }

    @Override
    public void populateFromJsonString(String jsonStr) {
        humiraData = HumiraData.HumiraDataJson.fromJson(jsonStr);
    }

    @Override
    public String toJsonString() {
        return HumiraData.HumiraDataJson.toJson(humiraData);
    }

    @Override
    public String getTypeName() {
        return CustomSchedule.TYPE_HUMIRA;
    }

    public HumiraData getData(){
        return humiraData;
    }

    /**
     * The new group gets a schedule with default data and the given user. It is active and
     * scheduled but not continuing, and its hours and free instructions are empty strings. The
     * day, type and dose numbers are stored as written.
     */
    public static void setGroupDefaults(ScheduleGroup group, User user, Context context){

        HumiraData data = new HumiraData();
        data.setDefaults();

        group.setCustomSchedule(new HumiraSchedule(data));
        group.setStatus(ScheduleGroup.GroupStatus.ACTIVE);

        Calendar cal = Calendar.getInstance();
        // The start date is the current time, with its hours then adjusted by GeneralHelper.
        GeneralHelper.setStartDateHours(cal, context);

        group.setStartDate(cal.getTime());

        group.setDays(127);
        group.setScheduled(true);
        group.setConsumptionHoursString("");
        group.setContinues(false);
        group.setType(4);

        group.setDose(-1f);
        group.setFoodInstructions(Medicine.NM_FOOD);
        group.setFreeInstructions("");
        group.setUser(user);

    }
}
