package com.zallavia.android.base.client.adapters;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.AdheranceHelper;
import com.zallavia.android.base.helpers.Mlog;

import java.util.Date;
import java.util.List;

/**
 * Loads the schedule items for one user's report on a background thread, optionally narrowed to
 * one medicine and to a number of past days, and keeps the last result so a restart redelivers it
 * without querying again.
 */
public class ReportItemsLoader extends AsyncTaskLoader<List<ScheduleItem>> {

    private final User user;
    private final int daysToPast;
    private final AdheranceHelper adHelper;
    private final Medicine medicine;
    private List<ScheduleItem> itemsList;


    @Override
    public List<ScheduleItem> loadInBackground() {
        Mlog.w("rrr", "loading: " + (user != null ? user.getName() : null) + " med " + medicine + " days " + daysToPast);
        // retrieve the logs
        List<ScheduleItem> itemList = DatabaseManager.getInstance().getScheduleBeforeDate(new Date(), null);
        // An empty medId means no medicine filter; it stays empty when medicine is null or its id
        // is -1.
        String medId = "";
        if (medicine != null && medicine.getId() != -1) { //user selected a medicine to filter by
            // The filter value is the medicine's name, not its id, so two medicines sharing a name
            // are filtered together.
            medId = medicine.getName();
        }

        // The date window and user match are applied here after the database query, which only
        // bounds items to before now.
        return adHelper.getFilteredList(itemList, medId, user, daysToPast);
    }


    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override
    public void deliverResult(List<ScheduleItem> items) {
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (items != null) {
                onReleaseResources(items);
            }
        }
        // The result is cached even after a reset, so a late result still replaces itemsList.
        itemsList = items;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(items);
        }

        // Release the resources associated with the delivered items if needed.
        if (items != null) {
            // This runs on every delivery, including right after handing the list to the client;
            // it is harmless only while onReleaseResources does nothing.
            onReleaseResources(items);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        if (itemsList != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(itemsList);
        }

        // A cached list, even an empty one, suppresses reloading; only a reset or a fresh loader
        // queries again.
        if (itemsList == null) {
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
    public void onCanceled(List<ScheduleItem> items) {
        super.onCanceled(items);

        // At this point we can release the resources associated with
        // 'items' if needed.
        onReleaseResources(items);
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
        // 'itemsList' if needed.
        if (itemsList != null) {
            onReleaseResources(itemsList);
            // Clearing the cache makes the next start call forceLoad.
            itemsList = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(List<ScheduleItem> items) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }

    public ReportItemsLoader(Context context, User user, int daysToPast, Medicine medicine) {
        super(context);
        this.user = user;
        this.daysToPast = daysToPast;
        this.medicine = medicine;
        adHelper = new AdheranceHelper();

    }


}
