/*
 * Web service response that carries an invite code along with the inherited result fields.
 */
package com.zallavia.android.base.client.net.response;

public class AddMedfriendResponse extends Response {

    public String inviteCode;

}
