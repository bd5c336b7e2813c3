// Stands in for the app's own backend: med friends and family (invites, internal users,
// connecting by invite code, deleting, syncing groups to a med friend).
package com.zallavia.backend;

import org.json.JSONObject;

public class MedFriendService extends ServiceHandler {

    public MedFriendService(BackendData data) {
        super(data);
    }

    @Override
    protected Object serve(Call call) throws Exception {
        String p = call.path;
        BackendData.UserRec me = requireUser(call);
        if (p.startsWith("/services/v2/inviteUser/v2")) {
            BackendData.Invite invite = new BackendData.Invite();
            invite.code = data.newCode(6);
            invite.inviterId = me.id;
            for (String f : PROFILE_FIELDS) {
                if (call.param(f) != null) {
                    invite.pending.put(f, call.param(f));
                }
            }
            invite.pending.put("inviteCode", invite.code);
            invite.syncAllMeds = Boolean.parseBoolean(call.param("syncAllMeds", "false"));
            data.invites.put(invite.code, invite);
            return ok().put("inviteCode", invite.code);
        } else if (p.startsWith("/services/v2/inviteUser")) {
            BackendData.UserRec internal = data.addUser(null, "", me.id);
            saveProfile(internal, call);
            data.issueToken(internal);
            return ok().put("user", userJson(internal, true));
        } else if (p.startsWith("/services/v2/connectToUser")) {
            return connect(me, call.param("inviteCode"));
        } else if (p.startsWith("/services/v2/deleteUser")) {
            BackendData.UserRec u = data.users.get(call.intParam(idName(call), 0));
            if (u == null || u.ownerId != me.id) {
                return error("user not exists");
            }
            u.deleted = true;
            return ok();
        } else if (p.startsWith("/services/v2/deleteMedFriend")) {
            BackendData.UserRec u = data.users.get(call.intParam(idName(call), 0));
            if (u == null || !me.medFriends.remove(u.id)) {
                return error("user not exists");
            }
            u.medFriends.remove(me.id);
            for (BackendData.GroupRec g : data.groups.values()) {
                if (g.ownerId == me.id) {
                    g.syncedUsers.remove(u.id);
                } else if (g.ownerId == u.id) {
                    g.syncedUsers.remove(me.id);
                }
            }
            return ok();
        } else if (p.startsWith("/services/v2/deletePendingMedFriend")) {
            BackendData.Invite invite = data.invites.get(call.param("inviteCode"));
            if (invite == null || invite.inviterId != me.id) {
                return error("code not found");
            }
            data.invites.remove(invite.code);
            return ok();
        } else if (p.startsWith("/services/v2/SyncMultipleGroupsUser") || p.startsWith("/services/v2/UnsyncMultipleGroupsUser")) {
            boolean sync = p.startsWith("/services/v2/SyncMultipleGroupsUser");
            int friendId = call.intParam(idName(call), 0);
            if (!me.medFriends.contains(friendId)) {
                return error("user not exists");
            }
            String groups = call.param("groups", "all");
            for (BackendData.GroupRec g : data.groupsOf(me.id)) {
                if ("all".equals(groups) || ("," + groups + ",").contains("," + g.clientId + ",")) {
                    if (sync) {
                        g.syncedUsers.add(friendId);
                    } else {
                        g.syncedUsers.remove(friendId);
                    }
                }
            }
            return ok();
        } else if (p.startsWith("/services/GroupSyncApproval")) {
            BackendData.GroupRec g = data.groups.get(call.intParam("groupId", 0));
            if (g == null || !g.syncedUsers.contains(me.id)) {
                return error("group not exists");
            }
            if (!Boolean.parseBoolean(call.param("approve", "true"))) {
                g.syncedUsers.remove(me.id);
            }
            return ok();
        }
        return error("unknown path " + p);
    }

    private static String idName(Call call) {
        for (String n : new String[]{"medFriendId", "userId", "id"}) {
            if (call.param(n) != null) {
                return n;
            }
        }
        return "id";
    }

    private JSONObject connect(BackendData.UserRec me, String code) throws Exception {
        BackendData.Invite invite = code == null ? null : data.invites.get(code);
        BackendData.UserRec inviter;
        if (invite != null) {
            if (invite.acceptedBy != 0) {
                return error("code already used");
            }
            inviter = data.users.get(invite.inviterId);
        } else {
            inviter = data.findByInviteCode(code);
        }
        if (inviter == null) {
            return error("code not found");
        }
        if (inviter.id == me.id) {
            return error("you're trying to connect to yourself");
        }
        if (invite != null) {
            invite.acceptedBy = me.id;
        }
        me.medFriends.add(inviter.id);
        inviter.medFriends.add(me.id);
        if (invite != null && invite.syncAllMeds) {
            // the inviter chose to share all medications with the friend
            for (BackendData.GroupRec g : data.groupsOf(inviter.id)) {
                g.syncedUsers.add(me.id);
            }
        }
        return ok().put("user_type", "medfriend").put("user", userJson(inviter, false));
    }
}
