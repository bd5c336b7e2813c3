// Stands in for the app's own backend: the user's doctors and appointments (add, update, delete;
// sent back by full sync).
package com.zallavia.backend;

import org.json.JSONObject;

import java.util.Map;

public class DoctorService extends ServiceHandler {

    public DoctorService(BackendData data) {
        super(data);
    }

    @Override
    protected Object serve(Call call) throws Exception {
        String p = call.path;
        BackendData.UserRec me = requireUser(call);
        boolean doctor = p.startsWith("/services/v2/doctor");
        Map<String, JSONObject> store = BackendData.of(doctor ? data.doctors : data.appointments, me.id);
        JSONObject record = call.jsonBody ? call.jsonObject() : new JSONObject();
        for (Map.Entry<String, String> e : call.params.entrySet()) {
            String k = e.getKey();
            if (!"account".equals(k) && !"passwordMD5".equals(k) && !"authToken".equals(k)) {
                record.put(k, e.getValue());
            }
        }
        String id = record.optString("id", null);
        if (id == null) {
            return error("no id");
        }
        if (p.contains("/add/")) {
            if (store.containsKey(id)) {
                return error((doctor ? "doctor" : "appointment") + " already exists");
            }
            store.put(id, record);
        } else if (p.contains("/update/")) {
            if (!store.containsKey(id)) {
                return error((doctor ? "doctor" : "appointment") + " not exists");
            }
            store.put(id, record);
        } else if (p.contains("/delete/")) {
            if (store.remove(id) == null) {
                return error((doctor ? "doctor" : "appointment") + " not exists");
            }
        } else {
            return error("unknown path " + p);
        }
        return ok();
    }
}
