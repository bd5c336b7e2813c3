/*
 * Holds one shared Volley RequestQueue for the process, created lazily on the first getInstance
 * call from the Application passed then.
 */
package com.zallavia.android.base.client.net;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleySingleton {
    private static VolleySingleton mInstance = null;
    private RequestQueue mRequestQueue;
    private VolleySingleton(Application context){
    	mRequestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static VolleySingleton getInstance(Application context) {
    	if(mInstance == null) {
    		mInstance = new VolleySingleton(context);
    	}
    	return mInstance;
    }

    public RequestQueue getRequestQueue() {
    	return mRequestQueue;
    }
}
