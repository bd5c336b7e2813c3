/*
 * Checks that FacebookWrapper.logEvent hands the event to AppEventsLogger, in one Robolectric test
 * on the application context.
 */
package com.zallavia.android.base.helpers;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.facebook.appevents.AppEventsLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FacebookWrapperTest {

    @Test
    public void loggedEventReachesAppEventsLogger() {
        Context context = RuntimeEnvironment.getApplication();
        new FacebookWrapper(context).logEvent("medaction-take");
        // The logger keeps each event as the package name, a colon and the event name.
        assertTrue(AppEventsLogger.getLoggedEvents().contains(context.getPackageName() + ":medaction-take"));
    }
}
