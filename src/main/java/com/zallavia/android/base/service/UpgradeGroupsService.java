/*
 * Walks every stored user and each of that user's schedule groups. Any group that is active and
 * scheduled but has no item dated after a cutoff seven days back is marked DELETED, saved and sent
 * to the server. The pass reports success, with the count of processed groups, or failure to
 * analytics. It then asks AlarmService to set the next alarm, posts a RefreshPillboxEvent,
 * requests a widget update and starts a watch sync, in that order, whether or not any group
 * failed.
 */
package com.zallavia.android.base.service;

import android.app.IntentService;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.views.WidgetDailyListReceiver;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.RefreshPillboxEvent;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.WebServiceHelper;

import java.util.Calendar;
import java.util.List;

public class UpgradeGroupsService extends IntentService {

    public static final String tag = "upgrade.groups.service";

    public UpgradeGroupsService() {
        super("UpgradeGroupsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Mlog.w(tag, "Starting UpgradeGroupsService");

        // failed is set only by an exception in the loop. processSingleGroup catches its own
        // errors, so a group that fails inside it is still counted in processed and leaves failed
        // false.
        boolean failed = false;
        int processed = 0;

        Calendar todayTime = Calendar.getInstance();
        // Cutoff example: a run on the 10th at 09:00 gives the 3rd at 09:00. A last item dated
        // after that counts as recent, and its group is left alone.
        todayTime.add(Calendar.DATE, -7); // go back a week before today

        List<User> families = DatabaseManager.getInstance().getAllUsers();

        if (families != null && !families.isEmpty()) {
            for (User user : families) {
                Mlog.i(tag, "upgrading groups for user " + user.getServerId());
                List<ScheduleGroup> groups = DatabaseManager.getInstance().getAllUserGroups(user);
                if (groups != null) {
                    for(ScheduleGroup g : groups) {
                        try {
                           // The return value is not kept; the lines below read g directly.
                           DatabaseManager.getInstance().getGroupData(g);
                            ScheduleItem lastItem = DatabaseManager.getInstance().getLastGroupItem(g);
                            Mlog.d(tag, "..group " + g.getId() + " " + g.getMedicine().getName() + " lastitem " + lastItem);

                           // A group with no items at all has lastItem null, counts as having no
                           // recent alarms, and is processed if it is active and scheduled.
                           boolean hasRecentAlarms = lastItem != null && lastItem.getActualDateTime().after(todayTime.getTime());
                           if (g.isActive() && g.isScheduled() && !hasRecentAlarms) {
                               processSingleGroup(g);
                               processed++;
                           }

                        } catch (Exception ex) {
                            // A failure on one group is logged and flagged, and the loop continues
                            // with the next group.
                            Mlog.e(tag, "upgrade group failed " + g.getId(), ex);
                            Crashlytics.logException(new Exception("error upgrading group", ex));
                            failed = true;
                        }
                    }
                }
            }


        }

        if (!failed) {
            // processed is passed as the event's value, so a run that changed nothing reports
            // success with 0.
            AnalyticsHelper.sendGA("Development", "Groups upgrade", "success", processed);
        } else {
            AnalyticsHelper.sendGA("Development", "Groups upgrade", "fail");
        }


        // Now re-map alarms and refresh the views
            Intent nextIntent = new Intent(this, AlarmService.class);
            // "set_next_alarm" is the action string AlarmService receives.
            nextIntent.setAction("set_next_alarm");
            this.startService(nextIntent);

            // The service stays registered on the bus only for the single post.
            BusProvider.getInstance().register(this);
            BusProvider.getInstance().post(new RefreshPillboxEvent());
            BusProvider.getInstance().unregister(this);

            // now refresh the widget list
            WidgetDailyListReceiver.requestWidgetUpdate(this);

            // update watch
            DalyWatchSyncService.startSync(this);


        Mlog.w(tag, "UpgradeGroupsService done");
    }


    /**
     * Saves the DELETED status locally before queuing the server update. Errors are logged and
     * reported here and never reach the caller.
     */
    private void processSingleGroup(ScheduleGroup group) {
        try {
            Mlog.i(tag, "..upgrading group " + group.getId() + " " + group.getMedicine().getName());

            // delete the group, re-send.
            group.setStatus(ScheduleGroup.GroupStatus.DELETED);
            DatabaseManager.getInstance().updateScheduleGroup(group);
            // Sends the in-memory group object, not a value returned by updateScheduleGroup.
            WebServiceHelper.createUpdateScheduleGroupRequest(group, this).enqueueAndRun(this);


        } catch (Exception ex) {
            Mlog.e(tag, "error upgrading group", ex);
            Crashlytics.logException(new Exception("error upgrading group", ex));
        }

    }

}
