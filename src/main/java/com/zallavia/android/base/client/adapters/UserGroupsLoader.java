package com.zallavia.android.base.client.adapters;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.Mlog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Loads the schedule groups of one user, skipping deleted groups, sorted by medicine name, and
 * caches the result across restarts.
 */
public class UserGroupsLoader extends AsyncTaskLoader<List<ScheduleGroup>> {
	public static final String tag = "UserGroupsLoader";

    List<ScheduleGroup> mGroups;

    private int userId;

    /**
     * Constructor for this loader
     * @param context
     * @param userId the user whose groups are loaded
     */
    public UserGroupsLoader(Context context, int userId) {
        super(context);
        this.userId = userId;
    }

    @Override
    public List<ScheduleGroup> loadInBackground() {
        // Any failure still returns a list, possibly empty, so clients never receive null from a
        // load.
        List<ScheduleGroup> data = new ArrayList<ScheduleGroup>();

        try {
            // A User with only the id set is enough for the group query.
            User user = new User();
            user.setId(userId);
            // startDay is set to local midnight but is not used by the load.
            Date startDay = new Date();
            startDay.setHours(0);
            startDay.setMinutes(0);
            startDay.setSeconds(0);

            List<ScheduleGroup> groups = DatabaseManager.getInstance().getAllUserGroups(user);
            if (groups != null) {
                for (ScheduleGroup group : groups) {
                    try {
                        // Group details are filled in before the status check, so a failure here
                        // drops just this group and the rest still load.
                        DatabaseManager.getInstance().getGroupData(group);
                        if( group.getStatus() != ScheduleGroup.GroupStatus.DELETED){
                            data.add(group);
                        }
                    } catch (Exception e) {
                        Mlog.e(UserGroupsLoader.tag, "load group failed " + group.getId(), e);
                    }

                }
            }
            // Sorting happens inside the outer try; if it throws, the groups collected so far are
            // returned unsorted.
            Collections.sort(data, new AlphabeticalGroupComparator());
        } catch (Exception e) {
            Mlog.e(UserGroupsLoader.tag, "error loading groups for user " + userId, e);
        }

        return data;
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override
    public void deliverResult(List<ScheduleGroup> data) {
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (data != null) {
                onReleaseResources(data);
            }
        }
        // The result is cached even after a reset, so a late result still replaces mGroups.
        mGroups = data;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(data);
        }

        // Release the resources associated with the delivered data if needed.
        if (data != null) {
            // This runs on every delivery; it is harmless only while onReleaseResources does
            // nothing.
            onReleaseResources(data);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        if (mGroups != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mGroups);
        }

        // A cached list, even an empty one, suppresses reloading until the loader is reset.
        if (mGroups == null) {
            // If the current data is null... then we should make it
            // non-null! :)
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(List<ScheduleGroup> data) {
        super.onCanceled(data);

        // At this point we can release the resources associated with
        // 'data' if needed.
        onReleaseResources(data);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with
        // 'mGroups' if needed.
        if (mGroups != null) {
            onReleaseResources(mGroups);
            // Clearing the cache makes the next start call forceLoad.
            mGroups = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(List<ScheduleGroup> apps) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }


    /**
     * Orders groups by trimmed medicine name, ignoring case; a null name sorts as "" and so comes
     * first. Each group needs a non-null medicine.
     */
    public static class AlphabeticalGroupComparator implements Comparator<ScheduleGroup> {

        @Override
        public int compare(ScheduleGroup lhs, ScheduleGroup rhs) {
            //Null checks
            String lhsMedicineName = lhs.getMedicine().getName() == null ? "" : lhs.getMedicine().getName().trim();
            String rhsMedicineName = rhs.getMedicine().getName() == null ? "" : rhs.getMedicine().getName().trim();

            return lhsMedicineName.compareToIgnoreCase(rhsMedicineName);
        }
    }

    /**
     * Puts unscheduled groups before scheduled ones, since false sorts before true, then orders by
     * trimmed medicine name, ignoring case.
     */
    public static class AsNeededGroupComparator implements Comparator<ScheduleGroup> {

        @Override
        public int compare(ScheduleGroup lhs, ScheduleGroup rhs) {
            int res = 0;

            res = Boolean.valueOf(lhs.isScheduled()).compareTo(rhs.isScheduled());

            if (res == 0) {
                //Null checks
                String lhsMedicineName = lhs.getMedicine().getName() == null ? "" : lhs.getMedicine().getName().trim();
                String rhsMedicineName = rhs.getMedicine().getName() == null ? "" : rhs.getMedicine().getName().trim();

                res = lhsMedicineName.compareToIgnoreCase(rhsMedicineName);
            }

            return res;
        }
    }
}
