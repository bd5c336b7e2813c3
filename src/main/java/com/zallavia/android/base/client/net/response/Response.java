/*
 * Base type for web service results: a numeric result code, a message, and the known server
 * message strings. fromJson reads only resultCode and resultMessage from a JSON reply, and isOk
 * compares the code with RESULTCODE_OK. Subclasses add payload fields and can copy the base fields
 * from a parsed Response with setDefaults.
 */
package com.zallavia.android.base.client.net.response;

import com.zallavia.android.base.helpers.Mlog;

import org.json.JSONObject;

public class Response {

    public static final String MESSAGE_CANT_CREATE_MEDICINE = "cant create medicine";
    public static final String MESSAGE_GROUP_NOT_EXISTS = "group not exists";
    public static final String MESSAGE_ITEM_NOT_EXISTS = "item doesnt exist";
    public static final String MESSAGE_FULLSYNC_NO_ITEMS = "no items for user";
    public static final String MESSAGE_USER_NOT_EXIST = "user not exists";
    public static final String MESSAGE_USER_EXIST = "user already exists";
    public static final String MESSAGE_RESETPASS_DATELIMIT = "reset date limit";
    public static final String MESSAGE_USER_NOT_AUTH = "user not authorize";
    public static final String MESSAGE_GROUP_ALREADY_EXISTS = "group already exists";

    public static int RESULTCODE_OK = 1;
    public static int RESULTCODE_ERROR = 0;
    
    private int resultCode;
    /**
     * Defaults to an empty string, so the getter is non-null unless a caller sets null.
     */
    private String resultMessage = "";

    public Response() {}

    public Response(int resultCode) {
        this.resultCode = resultCode;
    }
    
    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public boolean isOk() {
        return resultCode == RESULTCODE_OK;
    }

    /**
     * Only a resultCode of "1" sets OK; optString also turns a number 1 into "1". A missing code,
     * "0" or any other value keeps the default 0, which equals RESULTCODE_ERROR. Malformed JSON
     * returns an error response whose message stays empty.
     */
    public static Response fromJson(String json) {
        //parsing response:
        Response r = new Response();
        try {
            JSONObject jsonResponse = new JSONObject(json);
            r.setResultMessage(jsonResponse.optString("resultMessage", ""));
            String resultCodeStr = jsonResponse.optString("resultCode");
            if ("1".equals(resultCodeStr)) {
                r.setResultCode(RESULTCODE_OK);
            }

        } catch (Exception e) {
            Mlog.e("Response.fromJson", "Response.fromJson() parsing error", e);
            r.setResultCode(RESULTCODE_ERROR);
        }

        return r;

    }


    /**
     * Copies the code and message from r, typically a Response parsed with fromJson, into this
     * subclass instance.
     */
    public void setDefaults(Response r) {
        setResultCode(r.getResultCode());
        setResultMessage(r.getResultMessage());
    }
}
