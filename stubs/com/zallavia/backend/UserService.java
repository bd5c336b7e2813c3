// Stands in for the app's own backend: accounts (new user and guest, login, profile update, auth
// token, GCM token, password reset).
package com.zallavia.backend;

import org.json.JSONObject;

public class UserService extends ServiceHandler {

    /** A second reset request within this time is refused with "reset date limit". */
    public static final long RESET_LIMIT_MILLIS = 60 * 1000;

    public UserService(BackendData data) {
        super(data);
    }

    @Override
    protected Object serve(Call call) throws Exception {
        String p = call.path;
        if (p.startsWith("/services/v2/NewUser")) {
            return newUser(call);
        } else if (p.startsWith("/services/v2/login")) {
            return login(call);
        } else if (p.startsWith("/services/v2/updateUser")) {
            return updateUser(call);
        } else if (p.startsWith("/services/v2/generateToken")) {
            return generateToken(call);
        } else if (p.startsWith("/services/v2/ResetPasswordId")) {
            return resetPasswordRequest(call);
        } else if (p.startsWith("/services/v2/ResetPassword")) {
            return resetPassword(call);
        } else if (p.startsWith("/services/v2/UserToken")) {
            data.setPushToken(requireUser(call), call.param("token"));
            return ok();
        }
        return error("unknown path " + p);
    }

    private JSONObject newUser(Call call) throws Exception {
        String account = call.param("account");
        if (account == null || account.length() == 0) {
            return error("no account");
        }
        if (data.findByAccount(account) != null) {
            return error("user already exists");
        }
        BackendData.UserRec u = data.addUser(account, call.param("passwordMD5", ""), 0);
        saveProfile(u, call);
        data.issueToken(u);
        return ok().put("user", userJson(u, true));
    }

    /**
     * By account and password, or by account and Google+ id ("facebookid", kept with the profile;
     * an account made by email takes the id at its first Google+ login). A wrong password is
     * refused as not authorized; an unknown account is "user not exists" for a Google+ login
     * (the app then registers it) and not authorized for a password login.
     */
    private JSONObject login(Call call) throws Exception {
        BackendData.UserRec u = data.findByAccount(call.param("account"));
        String socialId = call.param("facebookid");
        if (u == null) {
            if (socialId != null) {
                return error("user not exists");
            }
            throw new NotAuthorized();
        }
        if (socialId != null) {
            String known = u.profile.optString("facebookid", null);
            if (known != null && !known.equals(socialId)) {
                throw new NotAuthorized();
            }
            u.profile.put("facebookid", socialId);
        } else if (!u.passwordMD5.equals(call.param("passwordMD5"))) {
            throw new NotAuthorized();
        }
        data.issueToken(u);
        return ok().put("user", userJson(u, true));
    }

    private JSONObject updateUser(Call call) throws Exception {
        BackendData.UserRec u;
        if (call.param("account") == null && call.param("authtoken") != null) {
            // an internal user, known by its own token only
            u = null;
            for (BackendData.UserRec r : data.users.values()) {
                if (!r.deleted && data.tokenValid(r, call.param("authtoken"))) {
                    u = r;
                }
            }
            if (u == null) {
                throw new NotAuthorized();
            }
        } else {
            u = requireUser(call);
        }
        String newAccount = call.param("newAccount");
        if (newAccount != null && !newAccount.equalsIgnoreCase(u.account)) {
            if (data.findByAccount(newAccount) != null) {
                return error("user already exists");
            }
            u.account = newAccount;
        }
        String newPassword = call.param("newPassword");
        if (newPassword != null) {
            u.passwordMD5 = UserService.md5(newPassword);
        }
        if (call.param("tags") != null && call.param("tags").length() > 0) {
            u.tags = call.param("tags");
        }
        saveProfile(u, call);
        return ok().put("user", userJson(u, true));
    }

    private JSONObject generateToken(Call call) throws Exception {
        BackendData.UserRec u = data.findByAccount(call.param("account"));
        if (u == null || !u.passwordMD5.equals(call.param("passwordMD5"))) {
            throw new NotAuthorized();
        }
        return ok().put("authToken", data.issueToken(u));
    }

    private JSONObject resetPasswordRequest(Call call) throws Exception {
        BackendData.UserRec u = data.findByAccount(call.param("account", call.param("email")));
        if (u == null) {
            return error("user not exists");
        }
        long now = System.currentTimeMillis();
        if (u.resetCode != null && now - u.resetRequested < RESET_LIMIT_MILLIS) {
            return error("reset date limit");
        }
        u.resetCode = data.newCode(8);
        u.resetRequested = now;
        return ok();
    }

    private JSONObject resetPassword(Call call) throws Exception {
        BackendData.UserRec u = data.findByAccount(call.param("account", call.param("email")));
        String code = call.param("resetId", call.param("code"));
        if (u == null) {
            return error("user not exists");
        }
        if (u.resetCode == null || !u.resetCode.equals(code)) {
            return error("wrong reset code");
        }
        String newPassword = call.param("newPassword");
        u.passwordMD5 = newPassword != null ? md5(newPassword) : call.param("passwordMD5", u.passwordMD5);
        u.resetCode = null;
        data.issueToken(u);
        return ok();
    }

    static String md5(String text) throws Exception {
        byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
