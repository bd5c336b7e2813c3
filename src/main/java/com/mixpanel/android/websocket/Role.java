/*
 * Marks whether an endpoint acts as the client or the server.
 */
package com.mixpanel.android.websocket;

public enum Role {

	CLIENT , SERVER ;

}
