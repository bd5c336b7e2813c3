/*
 * Web service response wrapping a GoodRxJsonObject, which starts as a new empty instance so the
 * getter is non-null until it is replaced.
 */
package com.zallavia.android.base.client.net.response;

import com.zallavia.android.base.helpers.GoodRxTask.GoodRxJsonObject;

public class GoodRxResponse extends Response {

    public GoodRxJsonObject goodRxJsonObject = new GoodRxJsonObject();

	public GoodRxResponse() {}

    public void setGoodRxJsonObject(GoodRxJsonObject goodRxJsonObject) {
        this.goodRxJsonObject = goodRxJsonObject;
    }

    public GoodRxJsonObject getGoodRxJsonObject() {
        return goodRxJsonObject;
    }
}
