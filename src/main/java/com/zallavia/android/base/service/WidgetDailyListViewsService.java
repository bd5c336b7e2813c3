/*
 * Supplies the rows of a collection widget listing today's pills that still need action. The
 * service hands out a new PillListRemoteViewsFactory for each request. The host calls
 * onDataSetChanged, which reloads mWidgetItems from the database, then getCount and getViewAt to
 * build one row per entry. Rows are limited to items with status pending, snooze or missed, in a
 * non-deleted group owned by the default user, scheduled between the morning start hour and the
 * end of the current day. Each row carries a fill-in intent with the item and group IDs for the
 * collection's click template.
 */
package com.zallavia.android.base.service;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.crashlytics.android.Crashlytics;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@SuppressLint("NewApi")
public class WidgetDailyListViewsService extends RemoteViewsService{

    public static final String tag = "widget.listviewservice";


    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each factory gets both this service, used for the Application and its context, and the
        // application context, used for resources.
        return (new PillListRemoteViewsFactory(this, getApplicationContext(), intent));
    }

    static class PillListRemoteViewsFactory implements RemoteViewsFactory {

        /**
         * Filled only by loadTodaysPills and read by getCount and getViewAt. A row's position
         * indexes this list directly.
         */
        private List<PillWidgetData> mWidgetItems;
        private Context mContext;
        private int mAppWidgetId;
        final WidgetDailyListViewsService widgetService;


        public PillListRemoteViewsFactory(WidgetDailyListViewsService widgetViewService, Context context, Intent intent) {
            widgetService = widgetViewService;
            mWidgetItems = new ArrayList<PillWidgetData>();
            mContext = context;
            // Falls back to INVALID_APPWIDGET_ID when the extra is missing.
            mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

        }

        /**
         * Blocks the calling thread for 3000 ms. An interrupt ends the wait early and is only
         * printed.
         */
        public void onCreate() {
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }



        private void loadTodaysPills() {

            // Window start is today at the morning start hour preference, with minutes and seconds
            // set to zero. Milliseconds are not reset: with a preference of 6 at 14:25:10.345, the
            // start is 06:00:00.345.
            Date after = new Date();
            after.setHours(Config.loadMorningStartHourPref(widgetService.getApplication()));
            after.setMinutes(0);
            after.setSeconds(0);

            // The window end is the same calendar day as the start, at 23:59:59.999.
            Calendar tmpEnd = Calendar.getInstance(Locale.UK);
            tmpEnd.setTime(after);
            tmpEnd.set(Calendar.HOUR_OF_DAY, 23);
            tmpEnd.set(Calendar.MINUTE, 59);
            tmpEnd.set(Calendar.SECOND, 59);
            tmpEnd.set(Calendar.MILLISECOND, 999);


            // don't show taken items!
            final Set<String> allowed_status_set = new HashSet<String>();
            // Statuses are matched exactly and case-sensitively here, while getViewAt compares
            // them ignoring case.
            allowed_status_set.add("pending");
            allowed_status_set.add("snooze");
            allowed_status_set.add("missed");



            try {

                // The list is cleared before querying, so a failed query or a null result leaves
                // the widget empty rather than showing old rows.
                mWidgetItems.clear();
                // Ownership is decided by comparing email strings. A null email on the default
                // user throws on every item, so each one is logged and skipped.
                final User user = ((MyApplication) widgetService.getApplication()).getDefaultUser();

                final List<ScheduleItem> todaysItems = DatabaseManager.getInstance().getDailyListWidgetItems(after, tmpEnd.getTime());
                if (todaysItems == null)
                    return;

                    for (ScheduleItem item : todaysItems) {
                        try {

                            // pending / snooze / missed
                            if (allowed_status_set.contains(item.getStatus())) {
                                // Full schedule data, including the group, is loaded only for
                                // items whose status passed the filter.
                                item = DatabaseManager.getInstance().getScheduleData(item);
                                ScheduleGroup scheduleGroup = item.getGroup();

                                // only groups of the default user



                                if (user.getEmail().equals(scheduleGroup.getUser().getEmail())) {
                                    if (!scheduleGroup.isDeleted()) {
                                        PillWidgetData data = new PillWidgetData();
                                        data.group = scheduleGroup;
                                        data.medicine = scheduleGroup.getMedicine();
                                        data.item = item;
                                        mWidgetItems.add(data);
                                    }
                                }

                            }

                        } catch (Exception ex) {
                            // A failing item is logged and skipped, and the remaining items still
                            // load.
                            Mlog.e(tag, "error loading widget item: " + item.getId(), ex);
                            Crashlytics.logException(ex);
                        }
                }


            } catch (Exception ex) {
                Mlog.e(tag, "loadTodaysPills()", ex);
                Crashlytics.logException(ex);
            }
        }


        public void onDestroy() {
            mWidgetItems.clear();
        }

        public int getCount() {
            return mWidgetItems.size();
        }

        /**
         * position indexes mWidgetItems. If building the views throws, the error is logged and
         * null is returned.
         */
        public RemoteViews getViewAt(int position) {

            // position will always range from 0 to getCount() - 1.
            PillWidgetData data = mWidgetItems.get(position);

            Mlog.v(tag,  "create view, total count: " + getCount());
            Mlog.v(tag, "create view for: " + data.medicine.getName() + ", item_id= " + data.item.getId() + ", " + data.item.getStatus());

            RemoteViews rv = null;

            try {
                // We construct a remote views item based on our widget item xml file, and set the
                // text based on the position.
                rv = new RemoteViews(mContext.getPackageName(),                                               R.layout.widget_pill_line);

                rv.setTextViewText(R.id.widget_pill_line_pillname, StringHelper.getPillNameWithDosage(data.medicine,  data.group, mContext));
                rv.setImageViewBitmap(R.id.widget_pill_line_image,
                        UIHelper.createPillBitmap(data.medicine.getShape(), data.medicine.getColor(), mContext));


                // handle status
                if ("missed".equalsIgnoreCase(data.item.getStatus())) {
                    // A pending item sets no status image, so the layout's default is shown.
                    rv.setImageViewResource(R.id.widget_pill_line_statusimage, R.drawable.ic_badge_missed);
                } else if ("snooze".equalsIgnoreCase(data.item.getStatus())) {
                    rv.setImageViewResource(R.id.widget_pill_line_statusimage, R.drawable.ic_badge_snooze);
                }

                // The time text comes from getOriginalDateTime, formatted with the pattern from
                // UIHelper.createTimeFormat.
                rv.setTextViewText(R.id.widget_pill_line_time, UIHelper.createTimeFormat(mContext, "").format(data.item.getOriginalDateTime()));

                rv.setTextViewText(R.id.widget_pill_line_details, StringHelper.getPillBasicDetails(data.item, data.group, widgetService.getApplicationContext()));

                // Next, we set a fill-intent which will be used to fill-in the pending intent template
                // which is set on the collection view.
                Bundle extras = new Bundle();
                // These extras fill in the collection's pending-intent template. wakeUpFromWidget
                // is always true for rows built here.
                extras.putInt("itemId", data.item.getId());
                extras.putInt("groupId", data.group.getId());
                extras.putBoolean("wakeUpFromWidget", true);
                Intent fillInIntent = new Intent();
                // The same fill-in intent is attached to the row root, so a tap anywhere on the
                // row sends these extras.
                fillInIntent.putExtras(extras);
                // Make it possible to distinguish the individual on-click
                // action of a given item
                rv.setOnClickFillInIntent(R.id.widget_pill_line_root, fillInIntent);

            } catch (Exception ex) {
                Mlog.e(tag, "getViewAt(): " + data.medicine.getName() + ", item_id= " + data.item.getId() + ", " + data.item.getStatus(), ex);
                Crashlytics.logException(ex);
            }

            // Return the RemoteViews object.
            return rv;
        }

        public RemoteViews getLoadingView() {
            // You can create a custom loading view (for instance when getViewAt() is slow.) If you
            // return null here, you will get the default loading view.
            return null;
        }

        public int getViewTypeCount() {

            // Every row uses the single widget_pill_line layout.
            return 1;
        }

        public long getItemId(int position) {

            // The ID is just the row position. Since hasStableIds returns false, rows are not
            // matched by ID across reloads.
            return position;
        }

        public boolean hasStableIds() {

            return false;
        }

        /**
         * This is the only place rows are loaded, so getCount returns 0 until the host first calls
         * it.
         */
        public void onDataSetChanged() {

            // Called when the widget's collection data changed; runs synchronously,
            // the widget keeps its current state while the pills are reloaded.
            loadTodaysPills();
        }

    }

    /**
     * Holds one row's medicine, item and group. All three are set together in loadTodaysPills and
     * read in getViewAt.
     */
    public static class PillWidgetData {
        public Medicine medicine;
        public ScheduleItem item;
        public ScheduleGroup group;
    }
}
