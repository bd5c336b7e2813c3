// Stands in for the app's own backend: the Human API link (a connect session gives the user a public
// token) and the medications read from the user's linked sources.
package com.zallavia.backend;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class WeldeNorService extends ServiceHandler {

    public WeldeNorService(BackendData data) {
        super(data);
    }

    @Override
    protected Object serve(Call call) throws Exception {
        String p = call.path;
        if (p.startsWith("/services/v2/weldenor/sessionTokenJson")) {
            // the connect screen knows the user by the auth token it was given as client_user_id
            BackendData.UserRec me = data.findByToken(call.param("client_user_id"));
            if (me == null || call.param("sessionToken", "").isEmpty()) {
                return error(NOT_AUTHORIZED);
            }
            if (me.weldeNorPublicToken == null) {
                me.weldeNorPublicToken = data.newCode(24);
            }
            return ok().put("public_token", me.weldeNorPublicToken);
        } else if (p.startsWith("/services/v2/weldenor/medical/medications")) {
            BackendData.UserRec me = requireUser(call);
            if (me.weldeNorPublicToken == null) {
                return error("user not connected");
            }
            List<org.json.JSONObject> meds = data.weldeNorMedications.get(me.id);
            return ok().put("medications", new JSONArray(meds == null ? new ArrayList<org.json.JSONObject>() : meds).toString());
        }
        return error("unknown path " + p);
    }
}
