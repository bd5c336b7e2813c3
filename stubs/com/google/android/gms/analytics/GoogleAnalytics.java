/*
 * Stand-in for Google Analytics in Play services (com.google.android.gms.analytics.GoogleAnalytics),
 * which needs the Play services app. It makes trackers from the app's tracker XML and keeps which
 * activities are started; hits stay in each Tracker (no network).
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;
    private final List<String> startedActivities = new ArrayList<String>();

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    /** Makes a tracker with the tracking id that the XML resource names as string "ga_trackingId". */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        XmlResourceParser parser = context.getResources().getXml(configResId);
        try {
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText().trim();
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable tracker configuration " + configResId, e);
        } finally {
            parser.close();
        }
        return new Tracker(trackingId);
    }

    public synchronized void reportActivityStart(Activity activity) {
        startedActivities.add(activity.getClass().getName());
    }

    public synchronized void reportActivityStop(Activity activity) {
        startedActivities.remove(activity.getClass().getName());
    }

    public synchronized List<String> getStartedActivities() {
        return new ArrayList<String>(startedActivities);
    }
}
