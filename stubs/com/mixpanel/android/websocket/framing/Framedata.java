/*
 * Stand-in for the frame type of the WebSocket client that mixpanel-android bundles (not served
 * under this package): only the type that WebSocketConnection names.
 */
package com.mixpanel.android.websocket.framing;

public interface Framedata {
}
