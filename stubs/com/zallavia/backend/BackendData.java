// Stands in for the app's own backend: the data it keeps (in memory) for BackendServer's handlers.
package com.zallavia.backend;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BackendData {

    /** How long an auth token stays valid; an older one is answered with "user not authorize". */
    public long tokenLifetimeMillis = 30L * 24 * 60 * 60 * 1000;

    private int nextUserId = 1000;
    private int nextGroupId = 5000;
    private int nextItemId = 100000;
    private final SecureRandom random = new SecureRandom();

    public static class UserRec {
        public int id;
        public String account;
        public String passwordMD5;
        public String authToken;
        public long tokenIssued;
        public String gcmToken;
        public String inviteCode;
        public String resetCode;
        public long resetRequested;
        /** the account owner of an internal user (0 for accounts of their own) */
        public int ownerId;
        public boolean deleted;
        public boolean joinedPlatform;
        /** given by the Human API connect session; null until the user links their sources */
        public String weldeNorPublicToken;
        public String tags = "";
        /** profile fields as the app sends them: fname, lname, avatar, birthYear, gender, ... */
        public final JSONObject profile = new JSONObject();
        public final Set<Integer> medFriends = new LinkedHashSet<Integer>();
    }

    public static class Invite {
        public String code;
        public int inviterId;
        public final JSONObject pending = new JSONObject();
        public int acceptedBy;
        /** "syncAllMeds" of the invite: the inviter's groups are synced to whoever accepts it */
        public boolean syncAllMeds;
    }

    public static class GroupRec {
        public int serverId;
        public int ownerId;
        public int clientId;
        public JSONObject fields = new JSONObject();
        public JSONObject medicine = new JSONObject();
        /** items by the app's local id */
        public final Map<Integer, JSONObject> items = new LinkedHashMap<Integer, JSONObject>();
        /** server ids of the med friends the group is synced to */
        public final Set<Integer> syncedUsers = new LinkedHashSet<Integer>();
    }

    public final Map<Integer, UserRec> users = new LinkedHashMap<Integer, UserRec>();
    public final Map<String, Invite> invites = new LinkedHashMap<String, Invite>();
    public final Map<Integer, GroupRec> groups = new LinkedHashMap<Integer, GroupRec>();
    public final Map<Integer, Map<String, JSONObject>> vitals = new HashMap<Integer, Map<String, JSONObject>>();
    public final Map<Integer, Map<String, JSONObject>> doctors = new HashMap<Integer, Map<String, JSONObject>>();
    public final Map<Integer, Map<String, JSONObject>> appointments = new HashMap<Integer, Map<String, JSONObject>>();
    public final Map<Integer, List<JSONObject>> protocolActions = new HashMap<Integer, List<JSONObject>>();
    /**
     * Protocols a doctor assigned, by user id, in the form the app reads (ProtocolSyncResponse):
     * "code", "status" (PENDING_USER_APPROVAL_ADD/_UPDATE, ACTIVE_MARKED_FOR_DELETION), "doctor",
     * "groups_internal", "appointments". The sync lists them until the user acts on one.
     */
    public final Map<Integer, List<JSONObject>> pendingProtocols = new HashMap<Integer, List<JSONObject>>();
    /** Medications in the user's linked Human API sources (HAjsonObject JSON), by user id. */
    public final Map<Integer, List<JSONObject>> weldeNorMedications = new HashMap<Integer, List<JSONObject>>();
    public final List<JSONObject> devLogs = new ArrayList<JSONObject>();
    public final List<JSONObject> surveys = new ArrayList<JSONObject>();
    public final List<JSONObject> diagnostics = new ArrayList<JSONObject>();
    public final List<String> promoSignups = new ArrayList<String>();
    public final List<JSONObject> feedEvents = new ArrayList<JSONObject>();
    public final Set<Integer> feedRequests = new LinkedHashSet<Integer>();
    /** feed cards (RemoteFeedCard JSON) shown to users who joined the feed */
    public final List<JSONObject> feedCards = new ArrayList<JSONObject>();
    /** Sends pushes to users' devices; set by a host that runs the backend in the app's process (null: none sent). */
    public PushSender push;
    /** Pushes to users whose device has no push token yet, by user id: sent once it registers one. */
    private final Map<Integer, List<Map<String, String>>> heldPushes = new HashMap<Integer, List<Map<String, String>>>();

    /** Sends a push to the user's device, or holds it until the device registers its token. */
    public void sendPush(UserRec to, Map<String, String> message) {
        if (push == null) {
            return;
        }
        synchronized (this) {
            if (to.gcmToken == null || to.gcmToken.isEmpty()) {
                List<Map<String, String>> held = heldPushes.get(to.id);
                if (held == null) {
                    held = new ArrayList<Map<String, String>>();
                    heldPushes.put(to.id, held);
                }
                held.add(message);
                return;
            }
        }
        push.send(to, message);
    }

    /** The user's device registered its push token (UserToken): the pushes held for it are sent. */
    public void setPushToken(UserRec u, String token) {
        List<Map<String, String>> held;
        synchronized (this) {
            u.gcmToken = token;
            held = heldPushes.remove(u.id);
        }
        if (held != null) {
            for (Map<String, String> message : held) {
                sendPush(u, message);
            }
        }
    }

    public synchronized UserRec addUser(String account, String passwordMD5, int ownerId) {
        UserRec u = new UserRec();
        u.id = nextUserId++;
        u.account = account;
        u.passwordMD5 = passwordMD5;
        u.ownerId = ownerId;
        u.inviteCode = newCode(6);
        users.put(u.id, u);
        return u;
    }

    public synchronized UserRec findByAccount(String account) {
        if (account == null) {
            return null;
        }
        for (UserRec u : users.values()) {
            if (!u.deleted && account.equalsIgnoreCase(u.account)) {
                return u;
            }
        }
        return null;
    }

    public synchronized UserRec findByInviteCode(String code) {
        for (UserRec u : users.values()) {
            if (!u.deleted && code != null && code.equals(u.inviteCode)) {
                return u;
            }
        }
        return null;
    }

    /**
     * A doctor on a platform assigns the user a protocol: the user is then on that platform (the
     * app asks them to accept its terms) and the protocol waits for their answer.
     */
    public synchronized void assignProtocol(UserRec u, int platformId, JSONObject protocol) {
        try {
            u.profile.put("platformId", String.valueOf(platformId));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        List<JSONObject> pending = pendingProtocols.get(u.id);
        if (pending == null) {
            pending = new ArrayList<JSONObject>();
            pendingProtocols.put(u.id, pending);
        }
        pending.add(protocol);
    }

    public synchronized UserRec findByToken(String token) {
        for (UserRec u : users.values()) {
            if (!u.deleted && tokenValid(u, token)) {
                return u;
            }
        }
        return null;
    }

    public synchronized String issueToken(UserRec u) {
        u.authToken = newCode(32);
        u.tokenIssued = System.currentTimeMillis();
        return u.authToken;
    }

    public synchronized boolean tokenValid(UserRec u, String token) {
        return u.authToken != null && u.authToken.equals(token)
                && System.currentTimeMillis() - u.tokenIssued < tokenLifetimeMillis;
    }

    public synchronized GroupRec addGroup(int ownerId, int clientId) {
        GroupRec g = new GroupRec();
        g.serverId = nextGroupId++;
        g.ownerId = ownerId;
        g.clientId = clientId;
        groups.put(g.serverId, g);
        return g;
    }

    public synchronized GroupRec findGroup(int ownerId, int clientId) {
        for (GroupRec g : groups.values()) {
            if (g.ownerId == ownerId && g.clientId == clientId) {
                return g;
            }
        }
        return null;
    }

    public synchronized List<GroupRec> groupsOf(int ownerId) {
        List<GroupRec> result = new ArrayList<GroupRec>();
        for (GroupRec g : groups.values()) {
            if (g.ownerId == ownerId) {
                result.add(g);
            }
        }
        return result;
    }

    public synchronized int newItemId() {
        return nextItemId++;
    }

    public synchronized String newCode(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public static <K, V> Map<K, V> of(Map<Integer, Map<K, V>> map, int userId) {
        Map<K, V> m = map.get(userId);
        if (m == null) {
            m = new LinkedHashMap<K, V>();
            map.put(userId, m);
        }
        return m;
    }
}
