/*
 * Handles the server reply to an item update and raises both the connection and read timeouts to
 * 60000 through the getter overrides. An "item doesnt exist" failure, compared ignoring case, is
 * rewritten as ok, so it yields SUCCESS. The result then passes through
 * returnResultCheckAuthError.
 */
package com.zallavia.android.base.client.net.response.handlers;

import android.content.Context;

import com.zallavia.android.base.client.net.response.Response;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;

public class SendUpdateItem extends DefaultResponseHandler {
	public static final String tag = "queueService.SendUpdateItem";
	/**
	 * Both values are returned by the timeout overrides below, replacing the handler defaults.
	 */
	public static final int CONNECTION_TO = 60000;
	public static final int READ_TO = 60000;

	@Override
	public REQUEST_RESULT handleResponse(WebServiceQueueItem queueItem, String responseText, Context context) {
		Mlog.v(tag, this.getClass().getSimpleName() + ".handleResponse()");
		
		REQUEST_RESULT result = REQUEST_RESULT.FAILED_INCREMENT_COUNTER;
		Response response = null;
		
		try {
			Mlog.v("queueService", queueItem.getRequestType() + " response: " + responseText);
			response = Response.fromJson(responseText);
			// The message must match exactly apart from case. Any other wording of the error
			// leaves result at FAILED_INCREMENT_COUNTER.
			if (!response.isOk() && "item doesnt exist".equalsIgnoreCase(response.getResultMessage())) {
				response.setResultCode(Response.RESULTCODE_OK);
			}

            result = (response.isOk() ? REQUEST_RESULT.SUCCESS : result);
		}
		catch(Exception e) {
			Mlog.e(tag, queueItem.getRequestType() + " handleResponse error", e);
			// parsing may have failed before a response was created
			if (response == null) {
				response = getDefaultResponse();
			}
			response.setResultCode(Response.RESULTCODE_ERROR);
		}
		
		result.setResponseDetails(response);

		Mlog.v(tag, this.getClass().getSimpleName() + ".handleResponse() done: " + result);
		return returnResultCheckAuthError(responseText, result);
	}

	@Override
	public long getConnectionTimeout() {
		return CONNECTION_TO;
	}
	
	@Override
	public long getSoReadTimeout() {
		return READ_TO;
	}
}
