package com.normezo.sdk;

/**
 * An item queued on the EventDispatcher and offered to the rule steps.
 */
interface EventItem<T> {
    byte getEventType();
    long getTimestamp();
}
