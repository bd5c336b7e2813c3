/*
 * Passes app events to the io.liftoff SDK through one LiftoffTracker instance stored at construction; the
 * LIFTOFF_EVENT constants are the event names meant for recordEvent.
 */
package com.zallavia.android.base.helpers;

import android.content.Context;

import io.liftoff.sdk.LiftoffTracker;

public class LiftOffWrapper {

    public static final String LIFTOFF_EVENT_GUEST = "guest";
    public static final String LIFTOFF_EVENT_REGISTER = "register";
    public static final String LIFTOFF_EVENT_LOGIN = "login";
    public static final String LIFTOFF_EVENT_ADD_MEDFRIEND = "added-medfriend";
    public static final String LIFTOFF_EVENT_ADD_MEDICINE = "added-medicine";
    public static final String LIFTOFF_EVENT_ADD_INTERNAL = "added-internal";
    public static final String LIFTOFF_EVENT_MEDICINE_TAKE = "medaction-take";
    public static final String LIFTOFF_EVENT_MEDICINE_SNOOZE = "medaction-snooze";
    public static final String LIFTOFF_EVENT_MEDICINE_SKIP = "medaction-skip";
    public static final String LIFTOFF_EVENT_MEDICINE_DELETE = "medaction-delete";

    private LiftoffTracker liftoff;

    /**
     * Calls the static LiftoffTracker.getInstance with the context and two strings before fetching the instance with
     * LiftoffTracker.getInstance(); recordEvent and startSession both use that stored instance.
     */
    public LiftOffWrapper (Context context) {
        LiftoffTracker.getInstance(context,
                "LIFTOFF_CREDENTIAL_1_PLACEHOLDER", "LIFTOFF_CREDENTIAL_2_PLACEHOLDER");
        liftoff = LiftoffTracker.getInstance();

    }

    public void recordEvent(String eventName){

        liftoff.trackEvent(eventName);
    }

    public void startSession(){
        liftoff.trackSession();
    }


}
