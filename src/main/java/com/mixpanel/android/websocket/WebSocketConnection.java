/*
 * Abstracts a connection that reports its remote socket address and accepts frames to send.
 */
package com.mixpanel.android.websocket;

import com.mixpanel.android.websocket.framing.Framedata;

import java.net.InetSocketAddress;

public interface WebSocketConnection {

	public InetSocketAddress getRemoteSocketAddress();

	public void sendFrame(Framedata frame);
	
}
