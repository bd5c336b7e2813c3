/*
 * Robolectric test of LiftOffWrapper against a LiftoffServer that is started before each test and
 * stopped after it. An install-referrer broadcast is delivered first, then a guest event is
 * recorded. The test polls the server until two requests have arrived. It expects the
 * first-session call carrying the referrer, then the guest event carrying the advertising id and
 * the user id that was saved to a file.
 */
package com.zallavia.android.base.helpers;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ObjectInputStream;
import java.util.List;

import io.liftoff.sdk.ReferrerReceiver;
import servers.liftoff.LiftoffHandler;
import servers.liftoff.LiftoffServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiftOffWrapperTest {

    private LiftoffServer server;

    @Before
    public void startServer() throws Exception {
        server = new LiftoffServer(0);
        // The test expects the tracking requests to reach this server through this property, which
        // is set before the wrapper is built.
        System.setProperty("liftoff.analytics.url", server.getUrl());
    }

    @After
    public void stopServer() {
        // JUnit runs this even when an assertion fails, so the server is always stopped.
        server.stop();
    }

    @Test
    public void guestEventReachesTrackingServerWithAdvertisingAndUserIds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LiftOffWrapper liftOff = new LiftOffWrapper(context);
        new ReferrerReceiver().onReceive(context,
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"));
        liftOff.recordEvent(LiftOffWrapper.LIFTOFF_EVENT_GUEST);

        List<LiftoffHandler.Received> received = server.getHandler().getReceived();
        // The requests arrive later than the call that sends them, so this waits up to 300 × 100
        // ms = 30 s for both. If they never come, the get calls below fail with an index error.
        for (int i = 0; i < 300 && received.size() < 2; i++) {
            Thread.sleep(100);
            received = server.getHandler().getReceived();
        }
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        assertEquals("first_session", received.get(0).path);
        assertEquals("utm_source=test", received.get(0).params.get("referrer"));
        LiftoffHandler.Received guest = received.get(1);
        assertEquals("events", guest.path);
        assertEquals("guest", guest.params.get("event_name"));
        assertEquals(adId, guest.params.get("google_aid"));
        // The user id that was sent must equal the object stored in the app-private file
        // liftoff_id, and it must be 36 characters long.
        ObjectInputStream keptId = new ObjectInputStream(context.openFileInput("liftoff_id"));
        assertEquals(keptId.readObject(), guest.params.get("liftoff_user_id"));
        assertEquals(36, guest.params.get("liftoff_user_id").length());
    }
}
