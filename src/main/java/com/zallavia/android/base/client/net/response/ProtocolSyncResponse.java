/*
 * Web service response listing the protocols from a sync call.
 */
package com.zallavia.android.base.client.net.response;

import com.google.gson.annotations.SerializedName;
import com.zallavia.android.base.dataobjects.Protocol;

import java.util.List;

public class ProtocolSyncResponse extends Response {

    /**
     * Gson fills this list from the JSON key pending_protocols.
     */
    @SerializedName("pending_protocols")
	public List<Protocol> protocols;
}
