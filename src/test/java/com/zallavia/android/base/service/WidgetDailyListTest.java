/*
 * Robolectric test of the daily-list widget's rows. It creates a default user and an internal
 * child user and adds four doses for today with different statuses. It then creates a widget and
 * asks WidgetDailyListViewsService for its row factory. After a data refresh the factory holds two
 * rows, the default user's pending and missed doses, and the second row shows the missed dose's
 * name.
 */
package com.zallavia.android.base.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.zallavia.android.base.client.net.response.handlers.RegisterGuest;
import com.zallavia.android.base.client.views.WidgetDailyListReceiver;
import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.client.MyApplication;
import com.zallavia.android.pain.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** The home-screen widget lists today's pending, snoozed and missed doses of the default user. */
@RunWith(RobolectricTestRunner.class)
public class WidgetDailyListTest {

    /**
     * Adds one medicine in its own group for the user, plus one dose today at the given hour and
     * minute zero, with planned and actual times equal. Seconds and milliseconds keep the current
     * clock's values.
     */
    private void addDose(User user, String name, int hour, String status) throws Exception {
        Medicine medicine = new Medicine();
        medicine.setName(name);
        DatabaseManager.getInstance().addMedicine(medicine);
        ScheduleGroup group = new ScheduleGroup();
        group.setUser(user);
        group.setMedicine(medicine);
        DatabaseManager.getInstance().addScheduleGroup(group);
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 0);
        ScheduleItem item = new ScheduleItem();
        item.setGroup(group);
        item.setStatus(status);
        item.setOriginalDateTime(time.getTime());
        item.setActualDateTime(time.getTime());
        DatabaseManager.getInstance().addSchedule(item);
    }

    @Test
    public void widgetListsTodaysOpenDosesOfTheDefaultUser() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        RegisterGuest.createDefaulUser(app);
        User me = DatabaseManager.getInstance().getDefaultUser();
        User child = new User();
        child.setFirstName("Kid");
        // An internal relation makes the child a second user. Its pending dose must not appear in
        // the list.
        child.setRelationType(User.RELATION_TYPE.INTERNAL);
        DatabaseManager.getInstance().addUserOrUpdateById(child);
        addDose(me, "Aspirin", 12, "pending");
        addDose(me, "Baclofen", 13, "missed");
        // A taken dose is left out of the list.
        addDose(me, "Codeine", 14, "taken");
        addDose(child, "Dapsone", 15, "pending");

        // The id of a widget created with the app's receiver and layout is passed to the service
        // under the standard widget-id extra.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetDailyListReceiver.class, R.layout.widget_daily_list);
        Intent adapterIntent = new Intent(app, WidgetDailyListViewsService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WidgetDailyListViewsService.class, adapterIntent)
                .create().get().onGetViewFactory(adapterIntent);
        // The rows are loaded on this call, before they are counted.
        rows.onDataSetChanged();

        // Of the four doses, only Aspirin (pending, 12:00) and Baclofen (missed, 13:00) belong to
        // the default user and are still open.
        assertEquals(2, rows.getCount());
        TextView name = (TextView) rows.getViewAt(1).apply(app, new FrameLayout(app)).findViewById(R.id.widget_pill_line_pillname);
        // The row text begins with the name. Index 1 is Baclofen, so the 13:00 dose comes after
        // the 12:00 one.
        assertEquals("Baclofen", name.getText().toString().split(" ")[0]);
    }
}
