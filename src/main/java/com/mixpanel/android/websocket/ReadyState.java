/*
 * Enumerates five connection states, from not yet connected through closed.
 */
package com.mixpanel.android.websocket;

public enum ReadyState {
	NOT_YET_CONNECTED , CONNECTING , OPEN , CLOSING , CLOSED ;
}
