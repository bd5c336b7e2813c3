/*
 * Replaces one user server ID with another inside the syncAccounts string of stored schedule
 * groups, then saves each changed group and sends it to the server. startService packs the two IDs
 * into an intent. onHandleIntent runs on the IntentService worker thread, rejects IDs that are
 * missing or not positive, and then calls updateGroupSyncedUsers. Only groups whose owner has
 * relation type INTERNAL or is the default user are examined.
 */
package com.zallavia.android.base.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.WebServiceHelper;

import java.sql.SQLException;
import java.util.List;
import java.util.regex.Pattern;

public class UpdateSyncedGroupsService extends IntentService {

    public UpdateSyncedGroupsService() {
        super("UpdateSyncedGroupsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {

            // -1 marks a missing extra, and the positivity check below rejects it.
            int oldUserId = intent.getIntExtra("oldUserServerId", -1);
            int newUserId = intent.getIntExtra("newUserServerId", -1);

            if (oldUserId <= 0 || newUserId <= 0) {
                // Invalid IDs are reported as a logged exception, not thrown, and no group is
                // touched.
                Crashlytics.logException(new Exception("UpdateSyncedGroupsService invalid IDs: oldUserID = " + oldUserId + ", newUserId = " + newUserId));
                return;
            }

            updateGroupSyncedUsers(oldUserId, newUserId);
        } catch (Exception ex) {
            Mlog.e("UpdateSyncedGroupsService", "updateGroupSyncedUsers()", ex);
            Crashlytics.logException(ex);
        }
    }


    private void updateGroupSyncedUsers(int oldUserId, int newUserId) {

        DatabaseManager dbm = DatabaseManager.getInstance();
        List<ScheduleGroup> groups = dbm.getAllGroups();

        for (ScheduleGroup group : groups) {

            try {
                // If loading the group's data throws SQLException, the group object returned by
                // getAllGroups is used as it is.
                group = dbm.getGroupData(group);
            } catch (SQLException ignored) {
            }

            if (group.getUser().getRelationType() == User.RELATION_TYPE.INTERNAL || group.getUser().isDefaultUser()) {

                Mlog.d("updateGroupSyncedUsers", "updating groups");

                // see if this group contains the old user id as one of its syncedAccounts.
                Pattern oldIdPattern = Pattern.compile("(?<!\\d)" + oldUserId + "(?!\\d)");
                // The lookarounds match the ID only as a whole number. With oldUserId 12,
                // "5,12,40" matches but "112" and "120" do not. With newUserId 99, the replacement
                // below turns "5,12,40" into "5,99,40", and every whole occurrence is replaced.
                if (oldIdPattern.matcher(group.getSyncAccounts()).find()) {

                    Mlog.d("updateGroupSyncedUsers", "found group to replace user: " + group.getId());

                    // update the string, replacing the olduserId with the newUserId
                    String newSyncAcc = oldIdPattern.matcher(group.getSyncAccounts()).replaceAll(String.valueOf(newUserId));
                    // The group is changed in memory first. The value returned by
                    // dbm.updateScheduleGroup is then what gets sent to the server.
                    group.setSyncAccounts(newSyncAcc);

                    // go save it and sync to server.
                    WebServiceHelper.createUpdateScheduleGroupRequest(dbm.updateScheduleGroup(group), this).enqueueAndRun(this);
                }
            }

        }
    }

    public static void startService(int oldUserId, int newUserId, Context ctx) {
        Intent intent = new Intent(ctx, UpdateSyncedGroupsService.class);
        intent.putExtra("oldUserServerId", oldUserId);
        intent.putExtra("newUserServerId", newUserId);
        // The service is started through the application context, so any Context can be passed in.
        ctx.getApplicationContext().startService(intent);
    }
}
