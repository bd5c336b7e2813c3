/*
 * Stores one queued web-service request as an ORMLite row in the web_service_queue table and sends
 * it over HttpURLConnection. The constructor sets the request type, params and local user id;
 * enqueue and enqueueAndRun pass the item to QueueService, and runBlocking makes the call on the
 * calling thread. runBlocking builds the address with generateUrl, writes any POST body through
 * handlePostConnectionSetup, then lets the request type's handler read the stream and pick the
 * REQUEST_RESULT. Auth parameters come from the user found by userLocalId; unless
 * skipAddingAuthParams is set, they go into the query string for GET and JSON POST requests, or
 * into the form body for other POSTs.
 */
package com.zallavia.android.base.dataobjects;

import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zallavia.android.base.client.enums.WebRequestType;
import com.zallavia.android.base.client.net.response.Response;
import com.zallavia.android.base.client.net.response.WebServiceRequestHandler;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;
import com.zallavia.android.base.service.QueueService;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.utils.URLEncodedUtils;

import static com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT.FAILED_INCREMENT_COUNTER;
import static com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT.FAILED_KEEP_COUNTER;

/**
 * this class holds all the data needed for a web service request to be sent. 
 */
@DatabaseTable (tableName = "web_service_queue")
public class WebServiceQueueItem implements Serializable {
	// Public so that queries can filter rows by request type using the same column name the field
	// is mapped to.
	public static final String REQUEST_TYPE_COL = "request_type";
	private static final String webReqtag = "webrequest";

	/**
	 * HTTP method used to send the request
	 */
	public enum HTTP_METHOD {
		GET, POST
	}

	/**
	 *  set to true will prevent this request from being removed on failure
	 */
	@DatabaseField (columnName = "never_remove_on_fail")
	boolean isNeverRemoveOnFail = false;
	
	/**
	 * holds the URL for web request
	 */
	@DatabaseField (columnName = "url")
	String url;
	// Defaults to GET, so an item built by either constructor is sent as GET unless setHttpMethod
	// is called.
	@DatabaseField (columnName = "http_method")
	private HTTP_METHOD httpMethod = HTTP_METHOD.GET;
	// Once true, generateUrl and getParamsAppendUserAuth both leave out the user's auth
	// parameters.
	@DatabaseField (columnName = "skip_adding_auth_params")
	private boolean skipAddingAuthParams = false;

	// ORMLite needs a no-argument constructor to build items when reading rows back; fields are
	// then filled from the columns.
	public WebServiceQueueItem() {
		super();
	}
	

	// A new item starts active with a call count of zero; url is left unset, so the address comes
	// from the request type's host and path.
	public WebServiceQueueItem(WebRequestType requestType, String params, int userLocalId) {
		super();
		this.requestType = requestType;
		this.active = true;
		this.callCount = 0;
		this.params = params;
		this.userLocalId = userLocalId;
	}

	@DatabaseField (columnName = "params")
	String params;
	
	public String getParams() {
		return params;
	}
	
	// Returns the stored params with the user's URL-encoded auth pairs appended, joined by '&'
	// only when params is non-empty: "a=1" becomes "a=1&" plus the auth pairs, and "" becomes just
	// the auth pairs. It is used only to build POST bodies.
	public String getParamsAppendUserAuth() {
		StringBuilder params = new StringBuilder();
		params.append(getParams());		
		// JSON POST bodies get no auth pairs here because generateUrl puts them in the query
		// string instead.
		if (!skipAddingAuthParams && !getRequestType().isJsonPostRequest()) {
			User user = DatabaseManager.getInstance().getUserById(userLocalId);
			LinkedList<NameValuePair> qparams = new LinkedList<NameValuePair>();
			WebServiceHelper.appendAuthParams(user, qparams);
			String loginFormat = URLEncodedUtils.format(qparams, "utf-8");
			if (params.length() > 0) {
				params.append('&');
			}
			params.append(loginFormat);
		}
		
		return params.toString();
	}
	
	public void setParams(String params) {
		this.params = params;
	}
	
	/**
	 * holds the number of times this item was called. 
	 */
	@DatabaseField (columnName = "call_count")
	int callCount;
	
	public int getCallCount() {
		return callCount;
	}

	public void setCallCount(int callCount) {
		this.callCount = callCount;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}
	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	@DatabaseField (columnName = REQUEST_TYPE_COL)
	WebRequestType requestType;
	public WebRequestType getRequestType() {
		return requestType;
	}
	public void setRequestType(WebRequestType requestType) {
		this.requestType = requestType;
	}

	// Set to the construction time; a row loaded from the database gets its stored value instead.
	@DatabaseField (columnName = "createdDate")
	Date createdDate = new Date();
	public Date getCreatedDate() {
		return createdDate;
	}
	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	// Assigned by the database on insert, so it stays 0 on an item that has not been saved.
	@DatabaseField (generatedId = true)
	int id;
	public int getId() {
		return id;
	}
	@DatabaseField (columnName = "isActive")
	boolean active;
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isNeverRemoveOnFail() {
		return isNeverRemoveOnFail;
	}
	public void setNeverRemoveOnFail(boolean isNeverRemoveOnFail) {
		this.isNeverRemoveOnFail = isNeverRemoveOnFail;
	}
	public HTTP_METHOD getHttpMethod() {
		return httpMethod;
	}
	public void setHttpMethod(HTTP_METHOD httpMethod) {
		this.httpMethod = httpMethod;
	}
	// Local database id of the User whose credentials are added as auth parameters.
	@DatabaseField (columnName = "user_local_id")
	int userLocalId;
	
	public int getUserId() {
		return userLocalId;
	}
	public void setUserId(int userId) {
		this.userLocalId = userId;
	}

	// With no request type and a non-empty url, the stored url is used as is, without params or
	// auth. Otherwise the request type's host and path are used, falling back to the stored url
	// when those are empty.
	public String generateUrl() {
		StringBuilder url = new StringBuilder();
		if ((requestType == null) && !TextUtils.isEmpty(getUrl())) {
			url.append(getUrl());
		} else {
			String hostAndPath = requestType.getHostAndPath();
			hostAndPath = TextUtils.isEmpty(hostAndPath) ? getUrl() : hostAndPath;
			url.append(hostAndPath);
			
			// GET params are appended raw, so they must already carry their own '?', as in "?a=1".
			if (HTTP_METHOD.GET.equals(httpMethod)) {
				// for GET requests params should be already in place
				if (!TextUtils.isEmpty(getParams())) {
					url.append(getParams());
				}
				if (!skipAddingAuthParams) {
					appendAuthParamsToUrl(url);
				}
			}
			else if (HTTP_METHOD.POST.equals(httpMethod) && getRequestType().isJsonPostRequest() && !skipAddingAuthParams) {
				// we do add auth parameters for JSON POST requests
				appendAuthParamsToUrl(url);
			}
		}
		
		return url.toString();
	}


	private void appendAuthParamsToUrl(StringBuilder url) {
		// The user is looked up again on every call, so a token refreshed in the database is
		// picked up by the next request. For example "h/p" becomes "h/p?" plus the auth pairs, and
		// "h/p?a=1" becomes "h/p?a=1&" plus the auth pairs.
		User user = DatabaseManager.getInstance().getUserById(userLocalId);
		LinkedList<NameValuePair> qparams = new LinkedList<NameValuePair>();
		WebServiceHelper.appendAuthParams(user, qparams); 
		String loginFormat = URLEncodedUtils.format(qparams, "utf-8");

		
		// '?' starts the query when the url has none, and '&' is added only after an existing query
		// that does not already end with '?'.
		if (url.indexOf("?") < 0) {
			url.append('?').append(loginFormat);
		} else if (url.charAt(url.length() - 1) == '?') {
			url.append(loginFormat);
		} else {
			url.append('&').append(loginFormat);
		}
	}

	// Hands the item to QueueService and asks it to start processing; enqueue below only adds it.
	public void enqueueAndRun(Context context) {
		QueueService.enqueueItemAndRun(this, context);
	}
	
	public void enqueue(Context context) {
		QueueService.enqueueItem(this, context);
	}
	

    /**
     * does the actual web request, blocking the current Thread
     * @param context used for the network check and the request handler
     * @return the result of the request
     */
    public REQUEST_RESULT runBlocking(final Context context) {
        // Stays FAILED_INCREMENT_COUNTER for IO errors, auth exceptions, other exceptions and
        // malformed URLs, since those catches do not reassign it.
        REQUEST_RESULT resultStatus = FAILED_INCREMENT_COUNTER;
		WebRequestType requestType = getRequestType();
		
        final URL url;
        HttpURLConnection urlConnection = null;
        
        try {
        	WebServiceRequestHandler requestHandler = requestType.getRequestHandler();
        	Response response;
        	
        	// With no network the item fails without counting the attempt and returns the
        	// handler's default response; the finally block still runs but has no connection to
        	// close.
        	if (!WebServiceHelper.isOnline(context)) {
        		Mlog.d(webReqtag, "no network");
        		resultStatus = FAILED_KEEP_COUNTER;

        		response = requestHandler.getDefaultResponse();
        		resultStatus.setResponseDetails(response);
        		return resultStatus;
        	}
        	else {
        	
	        	// Runs before the URL is built, so any change the handler makes to this item is
	        	// seen by generateUrl.
	        	requestHandler.prepareBeforeCall(this, context);
	        	
	        	url = new URL(generateUrl());
	        	Mlog.i(webReqtag, "WS request: " + requestType);
	        	// the query may hold auth params, so it is left out of the log
	        	Mlog.d(webReqtag, "WS URL: " + url.getProtocol() + "://" + url.getHost() + url.getPath());
	        	
	            urlConnection = (HttpURLConnection) url.openConnection();
	            urlConnection.setConnectTimeout((int) requestHandler.getConnectionTimeout());
	            urlConnection.setReadTimeout((int) requestHandler.getSoReadTimeout());
	            
	            // The POST body has to be written before getInputStream, because reading the
	            // response completes the request.
	            handlePostConnectionSetup(this, urlConnection);
	            
	            Mlog.v(webReqtag, "got response");
	            // HttpURLConnection throws an IOException here for error status codes; a 404 shows
	            // up as FileNotFoundException, caught below.
	            InputStream responseStream = urlConnection.getInputStream();
	            requestHandler.consumeResponseStream(responseStream, context);        			            
	            // The handler, not the HTTP status, decides the result once it has consumed the
	            // stream.
	            resultStatus = requestHandler.handleResponse(this, context);
	        }
	        
        } catch (SocketTimeoutException e) {
        	Mlog.e(webReqtag, "runBlocking: socket timeout", e);
        	// Timeouts keep the counter, so a slow server does not use up the item's attempts.
        	resultStatus = FAILED_KEEP_COUNTER;
        } catch (MalformedURLException e) {
            Mlog.e(webReqtag, "runBlocking: bad url", e);
            Response response = new Response(Response.RESULTCODE_ERROR);
            // The error response is attached to the default FAILED_INCREMENT_COUNTER result.
            resultStatus.setResponseDetails(response);
        } catch (FileNotFoundException e) {
        	Mlog.e(webReqtag, "runBlocking: url unreachable", e);
        	// This catch must come before IOException because FileNotFoundException is a subclass
        	// and would otherwise never be reached.
        	resultStatus = FAILED_KEEP_COUNTER;
        } catch (IOException e) {
        	Mlog.e(webReqtag, "runBlocking: IO error", e);
		} catch (AuthenticationException authException) {
			Mlog.e(webReqtag, "runBlocking: " + getRequestType() + " AUTH error = " + authException.getMessage());
            // Reports to Crashlytics only when Fabric has been set up; otherwise the error is only
            // logged.
            if (Fabric.isInitialized()) {
				Crashlytics.logException(new AuthenticationException("QueueService AUTH error for request: " + getRequestType(), authException));
            }
		} catch (Exception e) {
			Mlog.e(webReqtag, "processQueueItem: OTHER error: " + e.getClass().getSimpleName(), e);
  		} finally {
            if (urlConnection != null) {
            	// Runs on every path, including the early offline return, so each opened
            	// connection is released.
            	urlConnection.disconnect();
            }
        }
        
        // request new token?
        if (REQUEST_RESULT.FAILED_AUTH_ERROR.equals(resultStatus) && !WebRequestType.GENERATE_TOKEN.equals(requestType)) {
			// Only an auth failure returned by the handler reaches here. Token requests are
			// excluded so that a failing token request does not queue another one. With no
			// matching user, nothing is queued and only an error is logged.
			User user = DatabaseManager.getInstance().getUserById(getUserId());
			if (user != null) {
				Mlog.i(webReqtag, "Request new token for userId = " + user.getId());
				WebServiceHelper.createGenerateTokenRequest(user, context).enqueueAndRun(context);
			} else {
				Mlog.e(webReqtag, "Failed to request new token ( user = " + user + " ) ");
			}
        }
        
        // Successes are logged at info level and every other result at error level.
        if (REQUEST_RESULT.SUCCESS.equals(resultStatus)) {
        	Mlog.i(webReqtag, "done with " + requestType + " = " + resultStatus );
        } else {
        	Mlog.e(webReqtag, "done with " + requestType + " = " + resultStatus);
        }
	    
	    return resultStatus;
    }


	// Does nothing for GET. For POST, a JSON request body is the raw params, with auth already in
	// the URL; a form request body is the params plus the user's auth pairs from
	// getParamsAppendUserAuth.
	private void handlePostConnectionSetup(WebServiceQueueItem queueItem, HttpURLConnection urlConnection) throws IOException {
		if (HTTP_METHOD.POST.equals(queueItem.getHttpMethod())) {
			String paramsStr = queueItem.getParamsAppendUserAuth();

            Mlog.v(webReqtag, "adding POST parameters");
            urlConnection.setDoOutput(true);
            // Zero selects the default chunk length, so the body is streamed without first knowing
            // its total size.
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setUseCaches(false);
            if (queueItem.getRequestType().isJsonPostRequest()) {
	            Mlog.v(webReqtag, "POSTing application/json request");
	            urlConnection.setRequestProperty("Content-Type", "application/json");
	            urlConnection.setRequestProperty("charset", "utf-8");

	            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "utf-8"));
	            writer.write(paramsStr);
	            writer.flush();
	            writer.close();
            } else {
		        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		        urlConnection.setRequestProperty("Content-Language", "en-US");
		
		        // handle writing out various post parameters
		        BufferedOutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
		        StringHelper.writeStream(paramsStr, out);
            }
        }
	}
	
	/**
	 * Stops the auth params from being added to the URL or the POST body
	 */
	public void setSkipAddingAuthParams() {
		// There is no setter to clear this flag; once set it stays on for the item and is saved
		// with the row.
		this.skipAddingAuthParams = true;
		
	}

}
