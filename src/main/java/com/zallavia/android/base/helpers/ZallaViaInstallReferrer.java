/*
 * Handles the install-referrer broadcast: the "referrer" extra is logged, sent to analytics and
 * Crashlytics, then parsed as a URL query. When utm_campaign is mf_code_invite, utm_content is the
 * invite code; the receiver then sets the main-activity start flag and the need to register, and
 * stores the code as pending_invite_code; when a default user exists already it also calls
 * ConnectToUserResponseHandler.addPendingUserRequest.
 */
package com.zallavia.android.base.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zallavia.android.base.client.net.response.handlers.ConnectToUserResponseHandler;
import com.zallavia.android.client.MyApplication;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class ZallaViaInstallReferrer extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            String referrer = intent.getExtras().getString("referrer");
            Mlog.d("install", "Install Referrerreferrer: " + referrer);

            Log.i("install", "Install Referrerreferrer: " + referrer);

            AnalyticsHelper.sendGA("Development", "referrer string", "> " + referrer);

            Crashlytics.setString("install_referrer", referrer);

            if (referrer == null) {
                return;
            }
            Map<String, String> map = splitQuery(referrer);

            String campaign = map.get("utm_campaign");
            String inviteCode = null;
            if ("mf_code_invite".equals(campaign)) {
                inviteCode = map.get("utm_content");
            }

            Mlog.v("install", "referrer code: " + inviteCode + "    " + inviteCode);
            Log.i("install", "referrer code: " + inviteCode);
            Log.i("install", "campaign: " + campaign);

            if (!TextUtils.isEmpty(inviteCode)) {
                Config.saveBooleanPref("start_main_acitivity", true, context);
                AuthHelper.setNeedToRegister(true, context);

                MyApplication ma = (MyApplication) context.getApplicationContext();

                if (ma.getDefaultUser() == null) {
                    Log.i("install", "default user is null");
                    Config.saveStringPref("pending_invite_code", inviteCode, context);
                } else {
                    Config.saveStringPref("pending_invite_code", inviteCode, context);
                    ConnectToUserResponseHandler.addPendingUserRequest(context);
                }


                AnalyticsHelper.sendGA("User",
                        "Enter invite code",
                        "install referrer");
            }
        }
    }

    /**
     * Splits "&"-separated key=value pairs into an insertion-ordered map with URL decoding, e.g.
     * "utm_campaign=mf_code_invite&utm_content=abc" gives those two entries; a repeated key keeps
     * its last value.
     */
    public static Map<String, String> splitQuery(String query) {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            // A pair without "=" gives idx -1, so substring throws; the exception is logged and
            // reported and only that pair is dropped.
            int idx = pair.indexOf("=");
            try {
                query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            } catch (Exception e) {
                Mlog.e("install", "splitQuery()", e);
                Crashlytics.logException(e);
            }
        }
        return query_pairs;
    }

}
