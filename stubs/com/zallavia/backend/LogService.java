// Stands in for the app's own backend: what the app only reports (dev log, survey, diagnostics
// upload, viral-share promo sign-up); each is kept in memory.
package com.zallavia.backend;

import org.json.JSONObject;

import java.util.Map;

public class LogService extends ServiceHandler {

    public LogService(BackendData data) {
        super(data);
    }

    @Override
    protected Object serve(Call call) throws Exception {
        String p = call.path;
        BackendData.UserRec me = requireUser(call);
        JSONObject record = new JSONObject();
        if (call.jsonBody) {
            record.put("body", call.body.trim().startsWith("{") ? call.jsonObject() : call.body);
        }
        for (Map.Entry<String, String> e : call.params.entrySet()) {
            String k = e.getKey();
            if (!"account".equals(k) && !"passwordMD5".equals(k) && !"authToken".equals(k)) {
                record.put(k, e.getValue());
            }
        }
        record.put("userId", me.id);
        if (p.startsWith("/services/v2/userDevLog")) {
            data.devLogs.add(record);
        } else if (p.startsWith("/services/v2/sendSurvey")) {
            data.surveys.add(record);
        } else if (p.startsWith("/services/v2/GetUserDB")) {
            data.diagnostics.add(record);
        } else if (p.startsWith("/services/joinViralSharePromo")) {
            String email = call.jsonObject().optString("email", "");
            if (email.indexOf('@') < 1) {
                return error("invalid email");
            }
            if (data.promoSignups.contains(email)) {
                return error("already signed up");
            }
            data.promoSignups.add(email);
        } else {
            return error("unknown path " + p);
        }
        return ok();
    }
}
