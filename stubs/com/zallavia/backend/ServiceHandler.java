// Stands in for the app's own backend: the common part of each service handler (reading the
// query, form or JSON body, checking the account and auth token, writing the JSON reply).
package com.zallavia.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ServiceHandler implements HttpHandler {

    public static final String NOT_AUTHORIZED = "user not authorize";

    protected final BackendData data;

    protected ServiceHandler(BackendData data) {
        this.data = data;
    }

    /** One request: its path, its query and form parameters (first value wins), its raw body. */
    public static class Call {
        public String path;
        public String method;
        public final Map<String, String> params = new LinkedHashMap<String, String>();
        public String body = "";
        public boolean jsonBody;
        public BackendData.UserRec user;

        public String param(String name) {
            return params.get(name);
        }

        public String param(String name, String def) {
            String v = params.get(name);
            return v == null ? def : v;
        }

        public int intParam(String name, int def) {
            try {
                return (int) Float.parseFloat(params.get(name));
            } catch (Exception e) {
                return def;
            }
        }

        public JSONObject jsonObject() throws Exception {
            return new JSONObject(body);
        }
    }

    /** Thrown when the account or token does not match; answered with "user not authorize". */
    public static class NotAuthorized extends Exception {
    }

    /** A reply that is not JSON (the PDF report). */
    public static class Raw {
        public final String contentType;
        public final byte[] bytes;

        public Raw(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    protected abstract Object serve(Call call) throws Exception;

    @Override
    public void handle(HttpExchange ex) {
        Object reply;
        try {
            Call call = new Call();
            call.path = ex.getRequestURI().getPath();
            call.method = ex.getRequestMethod();
            parseForm(ex.getRequestURI().getRawQuery(), call.params);
            call.body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            call.jsonBody = type != null && type.startsWith("application/json");
            if (!call.jsonBody && call.body.length() > 0) {
                parseForm(call.body, call.params);
            }
            synchronized (data) {
                reply = serve(call);
            }
        } catch (NotAuthorized e) {
            reply = error(NOT_AUTHORIZED);
        } catch (Exception e) {
            e.printStackTrace();
            reply = error("server error: " + e);
        }
        try {
            byte[] bytes;
            String contentType;
            if (reply instanceof Raw) {
                bytes = ((Raw) reply).bytes;
                contentType = ((Raw) reply).contentType;
            } else {
                bytes = reply.toString().getBytes("utf-8");
                contentType = "application/json; charset=utf-8";
            }
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(200, bytes.length);
            OutputStream os = ex.getResponseBody();
            os.write(bytes);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /** The caller's account, checked by its auth token (and the token's age). */
    protected BackendData.UserRec requireUser(Call call) throws NotAuthorized {
        BackendData.UserRec u = data.findByAccount(call.param("account"));
        if (u == null || !data.tokenValid(u, call.param("authToken", call.param("authtoken")))) {
            throw new NotAuthorized();
        }
        call.user = u;
        return u;
    }

    protected static JSONObject ok() throws Exception {
        return new JSONObject().put("resultCode", "1").put("resultMessage", "");
    }

    protected static JSONObject error(String message) {
        try {
            return new JSONObject().put("resultCode", "0").put("resultMessage", message);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The user as the app reads it (JsonHelper.jsonToUser); the token only for its own owner. */
    protected static JSONObject userJson(BackendData.UserRec u, boolean withToken) throws Exception {
        JSONObject json = new JSONObject();
        JSONArray names = u.profile.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            String name = names.getString(i);
            json.put(name, u.profile.get(name));
        }
        json.put("id", String.valueOf(u.id));
        if (u.account != null) {
            json.put("account", u.account);
        }
        json.put("inviteCode", u.inviteCode);
        if (withToken) {
            json.put("authToken", u.authToken);
            json.put("tags", u.tags);
        }
        return json;
    }

    public static final String[] PROFILE_FIELDS = {"fname", "lname", "avatar", "birthYear", "gender",
            "weight", "weightType", "zipCode", "country", "phone", "watch", "platformId", "facebookid"};

    protected static void saveProfile(BackendData.UserRec u, Call call) throws Exception {
        for (String f : PROFILE_FIELDS) {
            String v = call.param(f);
            if (v != null && !"null".equals(v)) {
                if ("watch".equals(f)) {
                    u.profile.put(f, Boolean.parseBoolean(v));
                } else {
                    u.profile.put(f, v);
                }
            }
        }
    }

    static void parseForm(String text, Map<String, String> into) throws Exception {
        if (text == null || text.length() == 0) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "utf-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "utf-8");
            if (!into.containsKey(name)) {
                into.put(name, value);
            }
        }
    }

    static String readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toString("utf-8");
    }
}
