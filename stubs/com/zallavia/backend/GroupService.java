// Stands in for the app's own backend: schedule groups and their items (new, update, bulk and
// JSON uploads, missing items), and the full syncs (self, not-self, missing-items check,
// external groups).
package com.zallavia.backend;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class GroupService extends ServiceHandler {

    public static final String[] PATHS = {
            "/services/v2/NewScheduleGroupAndMed", "/services/v2/NewScheduleGroupJson",
            "/services/v2/UpdateScheduleGroup", "/services/v2/UpdateScheduleItem",
            "/services/v2/NewGroupItem", "/services/v2/BulkUpdateItemsNew", "/services/v2/AddGroupItems",
            "/services/v2/AddMissingGroupItems", "/services/v2/fullsync", "/services/v2/fullsyncNS",
            "/services/v2/UserFullSyncSelf", "/services/v2/UserGroupSync"};

    /** Group fields kept as the app sends them and sent back in a full sync. */
    public static final String[] GROUP_FIELDS = {"consumptionHoursString", "reminderType", "reminderNumber",
            "daysToTake", "dayConsumption", "foodInstructions", "freeInstructions", "dose", "status", "startDate",
            "type", "continues", "days", "everyXDays", "quantityString", "scheduled", "rxRefill", "rxRefillEvery",
            "rxRefillPillsCurrent", "rxRefillPillsEvery", "protocolId", "doctorId", "customScheduleType",
            "customSchedule", "condition_id", "cycleDaysToTake", "cycleDaysToStop", "cycleShowPlacebo"};

    /** One item as ScheduleHelper.createJsonFromItemsList writes it (JsonScheduleItem, Gson). */
    static class ItemIn {
        int id;
        int serverId;
        Date date;
        Date originalDate;
        float quantity;
        String status;
        int snoozeCounter;
        float doseValue;
        int doseType;
        int groupClientId;
        int groupServerId;
        int type;
        String notes;
    }

    public GroupService(BackendData data) {
        super(data);
    }

    @Override
    protected Object serve(Call call) throws Exception {
        String p = call.path;
        BackendData.UserRec me = requireUser(call);
        if (p.startsWith("/services/v2/NewScheduleGroupAndMedJson") || p.startsWith("/services/v2/NewScheduleGroupJson")
                || p.equals("/services/v2/NewScheduleGroupAndMed")) {
            return newGroup(me, call);
        } else if (p.startsWith("/services/v2/UpdateScheduleGroup")) {
            BackendData.GroupRec g = data.findGroup(me.id, call.intParam("groupClientId", -1));
            if (g == null) {
                return error("group not exists");
            }
            saveGroupFields(g, call);
            addItems(g, me, call, false);
            return ok().put("id", String.valueOf(g.serverId));
        } else if (p.startsWith("/services/v2/UpdateScheduleItem")) {
            for (ItemIn in : readItems(call)) {
                BackendData.GroupRec g = groupOfItem(me, in);
                if (g == null || !g.items.containsKey(in.id)) {
                    return error("item doesnt exist");
                }
                g.items.put(in.id, itemJson(in, g.items.get(in.id).getInt("id")));
            }
            return ok();
        } else if (p.startsWith("/services/v2/NewGroupItem") || p.startsWith("/services/v2/BulkUpdateItemsNew")
                || p.startsWith("/services/v2/AddGroupItems") || p.startsWith("/services/v2/AddMissingGroupItems")) {
            for (ItemIn in : readItems(call)) {
                BackendData.GroupRec g = groupOfItem(me, in);
                if (g == null) {
                    return error("group not exists");
                }
                putItem(g, in);
            }
            return ok();
        } else if (p.startsWith("/services/v2/fullsyncNS")) {
            return fullSyncNotSelf(me);
        } else if (p.startsWith("/services/v2/fullsync")) {
            return fullSyncSelf(me);
        } else if (p.startsWith("/services/v2/UserFullSyncSelf")) {
            JSONArray groups = new JSONArray();
            for (BackendData.GroupRec g : data.groupsOf(me.id)) {
                JSONArray items = new JSONArray();
                for (Integer clientId : g.items.keySet()) {
                    items.put(new JSONObject().put("clientId", clientId));
                }
                groups.put(new JSONObject().put("groupClientId", g.clientId).put("id", g.serverId).put("items", items));
            }
            return ok().put("groupItems", groups);
        } else if (p.startsWith("/services/v2/UserGroupSync")) {
            JSONArray groups = new JSONArray();
            for (BackendData.GroupRec g : data.groups.values()) {
                if (g.syncedUsers.contains(me.id)) {
                    groups.put(groupJson(g));
                }
            }
            return ok().put("groupItems", groups);
        }
        return error("unknown path " + p);
    }

    private JSONObject newGroup(BackendData.UserRec me, Call call) throws Exception {
        int clientId = call.intParam("groupClientId", -1);
        if (clientId <= 0) {
            return error("cant create medicine");
        }
        BackendData.UserRec owner = me;
        int ownerServerId = call.intParam("userId", 0);
        if (ownerServerId > 0 && data.users.get(ownerServerId) != null && data.users.get(ownerServerId).ownerId == me.id) {
            owner = data.users.get(ownerServerId);
        }
        if (data.findGroup(owner.id, clientId) != null) {
            return error("group already exists");
        }
        if (call.param("commercialName") == null) {
            return error("cant create medicine");
        }
        BackendData.GroupRec g = data.addGroup(owner.id, clientId);
        saveGroupFields(g, call);
        addItems(g, me, call, true);
        // the device that sent the group learns its server id (GcmIntentService, state SERVER)
        Map<String, String> message = new HashMap<String, String>();
        message.put("type", "groupServerCreated");
        message.put("groupClientId", String.valueOf(clientId));
        message.put("groupServerId", String.valueOf(g.serverId));
        data.sendPush(me, message);
        return ok().put("id", String.valueOf(g.serverId));
    }

    private void addItems(BackendData.GroupRec g, BackendData.UserRec me, Call call, boolean all) throws Exception {
        for (ItemIn in : readItems(call)) {
            if (all || in.groupClientId == g.clientId) {
                putItem(g, in);
            }
        }
    }

    private void putItem(BackendData.GroupRec g, ItemIn in) throws Exception {
        JSONObject old = g.items.get(in.id);
        int serverId = old != null ? old.getInt("id") : data.newItemId();
        g.items.put(in.id, itemJson(in, serverId));
    }

    private BackendData.GroupRec groupOfItem(BackendData.UserRec me, ItemIn in) {
        BackendData.GroupRec g = in.groupServerId > 0 ? data.groups.get(in.groupServerId) : null;
        if (g == null) {
            g = data.findGroup(me.id, in.groupClientId);
        }
        if (g != null && g.ownerId != me.id && data.users.get(g.ownerId).ownerId != me.id) {
            return null;
        }
        return g;
    }

    private void saveGroupFields(BackendData.GroupRec g, Call call) throws Exception {
        for (String f : GROUP_FIELDS) {
            String v = call.param(f);
            if (v == null) {
                continue;
            }
            if ("consumptionHoursString".equals(f)) {
                v = clientHoursToServer(v);
            }
            g.fields.put(f, v);
        }
        String[][] medicine = {{"commercialName", "commercialName"}, {"barcode", "barcode"}, {"shape", "shape"},
                {"color", "color"}, {"medicineType", "type"}, {"medicineDose", "dose"}};
        for (String[] m : medicine) {
            if (call.param(m[0]) != null) {
                g.medicine.put(m[1], call.param(m[0]));
            }
        }
        String sync = call.param("syncAccounts");
        if (sync != null) {
            g.syncedUsers.clear();
            for (String id : sync.split(",")) {
                try {
                    int friend = Integer.parseInt(id.trim());
                    if (data.users.get(g.ownerId).medFriends.contains(friend)) {
                        g.syncedUsers.add(friend);
                    }
                } catch (NumberFormatException e) {
                    // not a user id
                }
            }
        }
    }

    /** "8:00, 20:30" as the app keeps it becomes "8.0,20.5" as the server keeps it. */
    static String clientHoursToServer(String hours) {
        StringBuilder sb = new StringBuilder();
        for (String h : hours.split(",")) {
            h = h.trim();
            if (h.length() == 0) {
                continue;
            }
            float value;
            int colon = h.indexOf(':');
            if (colon >= 0) {
                value = Integer.parseInt(h.substring(0, colon).trim()) + Integer.parseInt(h.substring(colon + 1).trim()) / 60f;
            } else {
                value = Float.parseFloat(h);
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(value);
        }
        return sb.toString();
    }

    List<ItemIn> readItems(Call call) throws Exception {
        String json = call.param("items");
        if (json == null && call.jsonBody) {
            json = call.body;
        }
        if (json == null || json.trim().length() == 0) {
            return new ArrayList<ItemIn>();
        }
        if (json.trim().startsWith("{")) {
            json = "[" + json + "]";
        }
        List<ItemIn> items = new Gson().fromJson(json, new TypeToken<List<ItemIn>>() {}.getType());
        return items == null ? new ArrayList<ItemIn>() : items;
    }

    static String serverDate(Date date) {
        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        d.setTimeZone(TimeZone.getTimeZone("UTC"));
        return d.format(date == null ? new Date() : date);
    }

    /** An item as JsonHelper.jsonToItem reads it. */
    static JSONObject itemJson(ItemIn in, int serverId) throws Exception {
        JSONObject item = new JSONObject();
        item.put("clientId", String.valueOf(in.id));
        item.put("id", serverId);
        item.put("actualDateTime", serverDate(in.date));
        item.put("originalDateTime", serverDate(in.originalDate != null ? in.originalDate : in.date));
        item.put("quantity", String.valueOf(in.quantity));
        item.put("status", in.status == null ? "" : in.status);
        item.put("snoozeCounter", String.valueOf(in.snoozeCounter));
        item.put("doseValue", String.valueOf(in.doseValue));
        item.put("doseType", String.valueOf(in.doseType));
        item.put("type", in.type);
        if (in.notes != null) {
            item.put("notes", in.notes);
        }
        return item;
    }

    /** A group as JsonHelper.jsonToGroup reads it, with its owner, medicine and items. */
    JSONObject groupJson(BackendData.GroupRec g) throws Exception {
        JSONObject json = new JSONObject(g.fields.toString());
        json.put("id", String.valueOf(g.serverId));
        json.put("groupClientId", String.valueOf(g.clientId));
        json.put("user", userJson(data.users.get(g.ownerId), false));
        json.put("medicine", g.medicine);
        JSONArray items = new JSONArray();
        for (JSONObject item : g.items.values()) {
            items.put(item);
        }
        json.put("items", items);
        JSONArray syncUsers = new JSONArray();
        for (Integer id : g.syncedUsers) {
            syncUsers.put(userJson(data.users.get(id), false));
        }
        json.put("syncUsers", syncUsers);
        return json;
    }

    private JSONObject usersPart(BackendData.UserRec me, JSONObject reply) throws Exception {
        JSONArray internal = new JSONArray();
        for (BackendData.UserRec u : data.users.values()) {
            if (!u.deleted && u.ownerId == me.id) {
                internal.put(userJson(u, true));
            }
        }
        JSONArray friends = new JSONArray();
        JSONArray notMine = new JSONArray();
        for (Integer id : me.medFriends) {
            BackendData.UserRec f = data.users.get(id);
            if (f == null || f.deleted) {
                continue;
            }
            JSONObject fj = userJson(f, false);
            for (BackendData.Invite invite : data.invites.values()) {
                if (invite.inviterId == me.id && invite.acceptedBy == f.id) {
                    fj.put("inviteCode", invite.code);
                }
            }
            friends.put(fj);
            for (BackendData.UserRec u : data.users.values()) {
                if (!u.deleted && u.ownerId == f.id) {
                    notMine.put(userJson(u, false));
                }
            }
        }
        JSONArray pending = new JSONArray();
        for (BackendData.Invite invite : data.invites.values()) {
            if (invite.inviterId == me.id && invite.acceptedBy == 0) {
                pending.put(new JSONObject(invite.pending.toString()));
            }
        }
        reply.put("internalUsersList", internal);
        reply.put("internalNotmineUsersList", notMine);
        reply.put("medFriendsList", friends);
        reply.put("pendingInvitesList", pending);
        reply.put("isFeedUser", data.feedRequests.contains(me.id));
        reply.put("tags", me.tags);
        reply.put("weldeNorDataStatus", 0);
        return reply;
    }

    private JSONObject fullSyncSelf(BackendData.UserRec me) throws Exception {
        JSONObject reply = usersPart(me, ok());
        JSONArray groups = new JSONArray();
        for (BackendData.GroupRec g : data.groups.values()) {
            BackendData.UserRec owner = data.users.get(g.ownerId);
            if (g.ownerId == me.id || owner.ownerId == me.id) {
                groups.put(groupJson(g));
            }
        }
        reply.put("allGroupsList", groups);
        reply.put("zallaviaDoctors", values(BackendData.of(data.doctors, me.id)));
        JSONArray appointments = new JSONArray();
        for (JSONObject a : BackendData.of(data.appointments, me.id).values()) {
            appointments.put(new JSONObject(a.toString()).put("userId", me.id));
        }
        reply.put("zallaviaAppointments", appointments);
        reply.put("doctors", new JSONArray());
        reply.put("protocols", new JSONArray());
        reply.put("vitals", values(BackendData.of(data.vitals, me.id)));
        return reply;
    }

    private JSONObject fullSyncNotSelf(BackendData.UserRec me) throws Exception {
        JSONObject reply = usersPart(me, ok());
        JSONArray synced = new JSONArray();
        JSONArray myStatus = new JSONArray();
        for (BackendData.GroupRec g : data.groups.values()) {
            if (g.syncedUsers.contains(me.id)) {
                synced.put(groupJson(g));
            }
            if (g.ownerId == me.id && !g.syncedUsers.isEmpty()) {
                myStatus.put(new JSONObject().put("groupClientId", g.clientId).put("syncedUsers", new JSONArray(g.syncedUsers)));
            }
        }
        if (synced.length() > 0) {
            reply.put("syncedGroupsList", synced);
        }
        reply.put("myGroupsSyncStatusList", myStatus);
        return reply;
    }

    static JSONArray values(Map<String, JSONObject> map) {
        JSONArray array = new JSONArray();
        for (JSONObject o : map.values()) {
            array.put(o);
        }
        return array;
    }
}
