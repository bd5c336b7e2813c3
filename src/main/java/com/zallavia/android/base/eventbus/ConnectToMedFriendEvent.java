/*
 * Carries no data; posting an instance is the whole signal.
 */
package com.zallavia.android.base.eventbus;

public class ConnectToMedFriendEvent {
}
