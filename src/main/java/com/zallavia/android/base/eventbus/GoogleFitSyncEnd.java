package com.zallavia.android.base.eventbus;

/**
 * Posted on the bus with no data; subscribers refresh what it names.
 */
public class GoogleFitSyncEnd {
}
