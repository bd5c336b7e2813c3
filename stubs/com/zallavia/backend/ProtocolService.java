// Stands in for the app's own backend: the clinical protocol platform (sync, join, actions).
package com.zallavia.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProtocolService extends ServiceHandler {

    public ProtocolService(BackendData data) {
        super(data);
    }

    @Override
    protected Object serve(Call call) throws Exception {
        String p = call.path;
        BackendData.UserRec me = requireUser(call);
        if (p.startsWith("/services/v2/protocol/sync")) {
            // protocols come from doctors on the platform (BackendData.pendingProtocols)
            List<JSONObject> mine = me.joinedPlatform ? data.pendingProtocols.get(me.id) : null;
            JSONArray pending = new JSONArray(mine == null ? new ArrayList<JSONObject>() : mine);
            return ok().put("pending_protocols", pending);
        } else if (p.startsWith("/services/v2/protocol/joinPlatform")) {
            me.joinedPlatform = Boolean.parseBoolean(call.param("accepted", "false"));
            return ok();
        } else if (p.startsWith("/services/v2/protocol/action")) {
            if (!me.joinedPlatform) {
                return error("user not on platform");
            }
            List<JSONObject> actions = data.protocolActions.get(me.id);
            if (actions == null) {
                actions = new ArrayList<JSONObject>();
                data.protocolActions.put(me.id, actions);
            }
            JSONObject action = call.jsonBody ? call.jsonObject() : new JSONObject();
            for (Map.Entry<String, String> e : call.params.entrySet()) {
                if (!"account".equals(e.getKey()) && !"passwordMD5".equals(e.getKey()) && !"authToken".equals(e.getKey())) {
                    action.put(e.getKey(), e.getValue());
                }
            }
            action.put("action", p.endsWith("starttreatment") ? "starttreatment" : action.optString("action", ""));
            actions.add(action);
            // the user answered: the protocol is no longer pending
            List<JSONObject> pending = data.pendingProtocols.get(me.id);
            for (int i = 0; pending != null && i < pending.size(); i++) {
                if (String.valueOf(pending.get(i).optInt("code")).equals(action.optString("protocolId"))) {
                    pending.remove(i);
                    break;
                }
            }
            return ok();
        }
        return error("unknown path " + p);
    }
}
