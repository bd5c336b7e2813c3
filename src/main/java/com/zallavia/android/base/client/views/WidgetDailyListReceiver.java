/*
 * Home-screen widget provider that builds one RemoteViews per placed widget and pushes it through
 * AppWidgetManager. From Honeycomb on, the list is filled by a remote adapter served by
 * WidgetDailyListViewsService, with an empty view and a click template that open MainActivity.
 * Older platforms get a static layout whose root and empty view open MainActivity. Other code
 * calls requestWidgetUpdate to make the list reload its data without rebuilding the views, and
 * adding or removing the widget sends an analytics event.
 */
package com.zallavia.android.base.client.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.zallavia.android.base.activities.MainActivity;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.service.WidgetDailyListViewsService;
import com.zallavia.android.pain.R;

public class WidgetDailyListReceiver extends AppWidgetProvider {

	private static final String ACTION_CLICK = "ACTION_CLICK";
	public static final String tag = "widget";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
        Mlog.i(tag, "onUpdate");
        ComponentName thisWidget = new ComponentName(context, WidgetDailyListReceiver.class);

        // Ids come from the manager for this provider instead of the appWidgetIds argument, so
        // every placed instance is rebuilt on each update, not only the ones named in the
        // broadcast.
        int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int widgetId : widgetIds) {
            Mlog.d(tag, "onUpdate widget id: " + widgetId);
            RemoteViews remoteViews;
            // RemoteViews collection adapters need Honeycomb (API 11), so older platforms fall
            // back to a layout without a list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                remoteViews = createRemoteViews(context, widgetId);
            } else {
                remoteViews = createRemoteViewsOldSdk(context, widgetId);
            }

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

    private RemoteViews createRemoteViewsOldSdk(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),  R.layout.widget_daily_old_sdk);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 2 and a MainActivity intent are also used in createRemoteViews; intents
        // that differ only in flags or extras match one PendingIntent, and FLAG_UPDATE_CURRENT
        // replaces its extras with this intent's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setOnClickPendingIntent(R.id.widget_daily_old_sdk_root, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.widget_pill_list_empty, pendingIntent);
        return remoteViews;
    }

    @SuppressLint("NewApi")
    private RemoteViews createRemoteViews(Context context, int appWidgetId) {
        Intent intent = new Intent(context, WidgetDailyListViewsService.class);
        // The widget id extra tells the adapter service which widget instance it is filling.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),  R.layout.widget_daily_list);
        remoteViews.setRemoteAdapter(appWidgetId, R.id.widget_pill_list, intent);

        // The empty view is shown in place of the list whenever the adapter reports zero items.
        remoteViews.setEmptyView(R.id.widget_pill_list, R.id.widget_pill_list_empty);

        Intent intentBroadCast = new Intent(context, MainActivity.class);
        intentBroadCast.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, intentBroadCast, PendingIntent.FLAG_UPDATE_CURRENT);
        // A list item cannot carry its own PendingIntent; items can instead merge fill-in intents
        // into this template.
        remoteViews.setPendingIntentTemplate(R.id.widget_pill_list, pendingIntent);

        remoteViews.setOnClickPendingIntent(R.id.widget_pill_list_header, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.widget_pill_list_empty, pendingIntent);
        return remoteViews;
    }

    @Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

    @SuppressLint("NewApi")
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Any exception from the superclass is printed and swallowed, so it does not escape the
        // broadcast callback.
        try {
            super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
        AnalyticsHelper.sendGA("App usage", "Widget", "widget add");
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
        AnalyticsHelper.sendGA("App usage", "Widget", "widget remove");
	}
	
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void requestWidgetUpdate(Context context) {
    	
    	Context ctx = context.getApplicationContext();
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(ctx);
        ComponentName thisWidget = new ComponentName(context, WidgetDailyListReceiver.class);

        // An empty or null id array means no widget is placed, so nothing is notified.
        int[] appWidgetIds = widgetManager.getAppWidgetIds(thisWidget);
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            Mlog.i(tag, "requestWidgetUpdate(): update " + appWidgetIds.length );
            // Asks each widget's remote adapter to reload its items, reaching the factory's
            // onDataSetChanged, while the RemoteViews built in onUpdate stay as they are.
            widgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_pill_list);
        } else {
            Mlog.i(tag, "requestWidgetUpdate(): no widgets");
        }
    }
}
