/*
 * Stand-in for the Auth v1 servers: the active-user server (key "au": guest, auto and bind
 * login) and the login-center page (key "lc": the accounts to choose from, each a link to
 * hivelogincenter://select?vid=...). In-memory: accounts by vid (uid, did, token, member id,
 * the social profile fields SocialRoutes answers), and the accounts each device has used.
 * Every answer is computed from the request.
 */
package com.galvivo.stubserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AuthV1Routes {

    private static final Map<GameServer, AuthV1Routes> BY_SERVER = new WeakHashMap<>();

    /** The state of the routes registered on this server (SocialRoutes shares it). */
    public static synchronized AuthV1Routes of(GameServer server) {
        return BY_SERVER.computeIfAbsent(server, k -> new AuthV1Routes());
    }

    public static void register(GameServer s) {
        AuthV1Routes routes = of(s);
        s.on("au", "/login/guest", routes::guest);
        s.on("au", "/login/auto", routes::auto);
        s.on("au", "/login/bind", routes::bind);
        s.on("lc", "/select", routes::loginCenter);
    }

    /** One account: its ids, token and social profile. */
    public static class Account {
        public final String vid;
        public final String uid;
        public String did;
        public String token;
        public String appid;
        public String memberId;
        public String name;
        public String comment;

        Account(String vid, String uid) {
            this.vid = vid;
            this.uid = uid;
        }

        JSONObject login() throws Exception {
            return new JSONObject().put("errno", 0).put("error", "").put("vid", vid).put("uid", uid)
                    .put("did", did).put("access_token", token);
        }
    }

    private final AtomicLong next = new AtomicLong(1);
    private final AtomicLong nextToken = new AtomicLong(1);
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** did -> the vids that logged in on it, in order. */
    public final Map<String, Set<String>> recent = new LinkedHashMap<>();

    private static JSONObject fail(int errno, String error) throws Exception {
        return new JSONObject().put("errno", errno).put("error", error);
    }

    /** A new account (a guest when memberId is null) logged in on the request's device. */
    synchronized Account newAccount(String memberId, String did, String appid) {
        long n = next.getAndIncrement();
        Account a = new Account(String.valueOf(1000 + n), "u" + (5000 + n));
        a.memberId = memberId;
        a.name = memberId != null ? memberId : "Guest " + n;
        a.appid = appid;
        accounts.put(a.vid, a);
        return loggedIn(a, did);
    }

    /** The member's account (made on its first login). */
    synchronized Account member(String memberId, String did, String appid) {
        for (Account a : accounts.values()) {
            if (memberId.equals(a.memberId)) return loggedIn(a, did);
        }
        return newAccount(memberId, did, appid);
    }

    /** The account gets a new token and the device (its last one, else a new did, when none is given). */
    private synchronized Account loggedIn(Account a, String did) {
        if (did != null && !did.isEmpty()) a.did = did;
        else if (a.did == null) a.did = "did-" + next.getAndIncrement();
        a.token = "v1token-" + a.vid + "-" + nextToken.getAndIncrement();
        recent.computeIfAbsent(a.did, k -> new LinkedHashSet<>()).add(a.vid);
        return a;
    }

    private GameServer.Response guest(GameServer.Request r) throws Exception {
        JSONObject body = r.json();
        return GameServer.Response.json(newAccount(null, body.optString("did"), body.optString("appid")).login());
    }

    private synchronized GameServer.Response auto(GameServer.Request r) throws Exception {
        JSONObject body = r.json();
        Account a = accounts.get(body.optString("vid"));
        if (a == null || !body.optString("access_token").equals(a.token)) {
            return GameServer.Response.json(fail(1300, "invalid session"));
        }
        // The stored account keeps its token.
        return GameServer.Response.json(a.login());
    }

    private synchronized GameServer.Response bind(GameServer.Request r) throws Exception {
        JSONObject body = r.json();
        Account a = accounts.get(body.optString("vid"));
        if (a == null) return GameServer.Response.json(fail(1201, "unknown vid " + body.optString("vid")));
        return GameServer.Response.json(loggedIn(a, body.optString("did")).login());
    }

    /**
     * The accounts to choose from: the two the game sent (current_data, select_data), else the
     * ones the device used.
     */
    private synchronized GameServer.Response loginCenter(GameServer.Request r) throws Exception {
        List<String> vids = new ArrayList<>();
        for (String field : new String[] {"current_data", "select_data"}) {
            String data = r.param(field);
            if (data != null && !data.isEmpty()) vids.add(new JSONObject(data).optString("vid"));
        }
        if (vids.isEmpty() && r.param("did") != null && recent.containsKey(r.param("did"))) {
            vids.addAll(recent.get(r.param("did")));
        }
        StringBuilder html = new StringBuilder("<html><body><h1>Choose an account</h1><ul>");
        for (String vid : vids) {
            Account a = accounts.get(vid);
            html.append("<li><a href=\"hivelogincenter://select?vid=").append(vid).append("\">")
                    .append(a != null ? a.name : "unknown").append(" (").append(vid).append(")</a></li>");
        }
        html.append("</ul><a href=\"hivelogincenter://close\">close</a></body></html>");
        return GameServer.Response.html(html.toString());
    }
}
