/*
 * IntentService that, for each intent, prepares the developer log with DevLogHelper and enqueues a
 * web request to send it. Any exception is logged and reported to Crashlytics rather than escaping
 * the worker thread.
 */
package com.zallavia.android.base.service;

import android.app.IntentService;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.zallavia.android.base.helpers.DevLogHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.WebServiceHelper;

public class DevLogService extends IntentService {

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            WebServiceHelper.createSendDevLogRequest(DevLogHelper.prepare(this), this).enqueueAndRun(this);
        } catch (Exception e) {
            Mlog.e("DevLogService", "DevLogService", e);
            Crashlytics.logException(e);
        }

    }

    public DevLogService() {
        super("Logging Service");
    }


}
