// Stands in for the app's own backend: vitals measurements (add, delete; sent back by full sync).
package com.zallavia.backend;

import org.json.JSONObject;

import java.util.Map;

public class VitalsService extends ServiceHandler {

    public VitalsService(BackendData data) {
        super(data);
    }

    @Override
    protected Object serve(Call call) throws Exception {
        BackendData.UserRec me = requireUser(call);
        Map<String, JSONObject> vitals = BackendData.of(data.vitals, me.id);
        String id = call.param("id");
        if (id == null) {
            return error("no id");
        }
        if (call.path.startsWith("/services/v2/addVital")) {
            // the fields VitalsItem has, as full sync sends them back (Gson)
            JSONObject v = new JSONObject();
            v.put("id", id);
            v.put("type", call.param("type"));
            v.put("value", Float.parseFloat(call.param("value", "0")));
            v.put("timeStamp", Long.parseLong(call.param("timestamp", "0")));
            v.put("reportingPlatform", call.param("reportingPlatform", "ZallaVia"));
            if (call.param("reportingApp") != null) {
                v.put("reportingApp", call.param("reportingApp"));
            }
            if (call.param("notes") != null) {
                v.put("notes", call.param("notes"));
            }
            vitals.put(id, v);
            return ok();
        } else if (call.path.startsWith("/services/v2/deleteVital")) {
            return vitals.remove(id) != null ? ok() : error("vital not exists");
        }
        return error("unknown path " + call.path);
    }
}
