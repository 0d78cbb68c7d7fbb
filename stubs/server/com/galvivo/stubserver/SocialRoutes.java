/*
 * Stand-in for the Hive social servers: the API (key "sc_api_cn": /user/me, /user/modify_info,
 * /users), the friend and message API (key "sc_fri_api_cn": friends, invitations, message write,
 * unread count) as HiveGraph builds them, and the social web pages (key "sc_web": the Hive login
 * and logout pages SocialDialog ends through hivesocial://..., and the Hive dialog, cafe and
 * inquiry pages; key "customer_center": the inquiry page). The users are the Auth v1 accounts
 * (AuthV1Routes); in-memory per vid: messages received, friends, invitations sent.
 */
package com.galvivo.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SocialRoutes {

    /** One message as the receiver keeps it. */
    public static class Message {
        public final String fromVid;
        public final String text;
        public final boolean invite;
        public boolean read;

        Message(String fromVid, String text, boolean invite) {
            this.fromVid = fromVid;
            this.text = text;
            this.invite = invite;
        }
    }

    private final AuthV1Routes users;
    /** vid -> messages received. */
    public final Map<String, List<Message>> inbox = new LinkedHashMap<>();
    /** vid -> friends' vids (made by a message either way). */
    public final Map<String, Set<String>> friends = new LinkedHashMap<>();
    /** vid -> vids it invited. */
    public final Map<String, Set<String>> invited = new LinkedHashMap<>();

    private SocialRoutes(AuthV1Routes users) {
        this.users = users;
    }

    public static void register(GameServer s) {
        SocialRoutes routes = new SocialRoutes(AuthV1Routes.of(s));
        s.on("sc_api_cn", "/user/me", routes::userMe);
        s.on("sc_api_cn", "/user/modify_info", routes::userModify);
        s.on("sc_api_cn", "/users", routes::users);
        s.on("sc_fri_api_cn", "/friends", r -> routes.friends(r, null));
        s.on("sc_fri_api_cn", "/friends/game", r -> routes.friends(r, true));
        s.on("sc_fri_api_cn", "/friends/other", r -> routes.friends(r, false));
        s.on("sc_fri_api_cn", "/message/get_invitations", routes::invitations);
        s.on("sc_fri_api_cn", "/message/write", routes::messageWrite);
        s.on("sc_fri_api_cn", "/message/noticount", routes::notiCount);
        s.on("sc_web", "/login", routes::loginPage);
        s.on("sc_web", "/logout", r -> redirect("hivesocial://logout"));
        s.on("sc_web", "/message", routes::messagePage);
        for (String page : new String[] {"/home", "/game", "/user", "/cafe", "/inquiry"}) {
            s.on("sc_web", page, r -> page(r.path.substring(1), r.param("vid")));
        }
        s.on("customer_center", "", r -> page("inquiry", r.param("vid")));
    }

    // ---- helpers

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("error_code", 0).put("error_msg", "");
    }

    private static GameServer.Response fail(int code, String msg) throws Exception {
        return GameServer.Response.json(new JSONObject().put("error_code", code).put("error_msg", msg));
    }

    private static GameServer.Response redirect(String location) {
        return GameServer.Response.status(302).header("Location", location);
    }

    private static GameServer.Response page(String name, String vid) {
        return GameServer.Response.html("<html><body><h1>Hive " + name + (vid != null ? " of " + vid : "")
                + "</h1><a href=\"hivesocial://close\">close</a></body></html>");
    }

    /** The account whose vid the request carries, or null. */
    private AuthV1Routes.Account requester(GameServer.Request r) {
        synchronized (users) {
            return users.accounts.get(r.json().optString("vid"));
        }
    }

    private AuthV1Routes.Account byVidOrUid(String id) {
        synchronized (users) {
            for (AuthV1Routes.Account a : users.accounts.values()) {
                if (a.vid.equals(id) || a.uid.equals(id)) return a;
            }
            return null;
        }
    }

    private static JSONObject profile(AuthV1Routes.Account a) throws Exception {
        return new JSONObject().put("uid", a.uid).put("id", a.vid).put("name", a.name)
                .put("picture", "http://127.0.0.1/picture/" + a.vid).put("country", "KR")
                .put("comment", a.comment == null ? JSONObject.NULL : a.comment).put("is_test_account", 0);
    }

    private JSONArray profiles(Set<String> vids, Boolean sameApp, String appid) throws Exception {
        JSONArray list = new JSONArray();
        for (String vid : vids) {
            AuthV1Routes.Account a = byVidOrUid(vid);
            if (a == null) continue;
            if (sameApp != null && sameApp != String.valueOf(appid).equals(a.appid)) continue;
            list.put(profile(a));
        }
        return list;
    }

    // ---- API

    private GameServer.Response userMe(GameServer.Request r) throws Exception {
        AuthV1Routes.Account me = requester(r);
        if (me == null) return fail(1300, "not signed in");
        return GameServer.Response.json(profile(me).put("error_code", 0).put("error_msg", ""));
    }

    private GameServer.Response userModify(GameServer.Request r) throws Exception {
        AuthV1Routes.Account me = requester(r);
        if (me == null) return fail(1300, "not signed in");
        JSONObject body = r.json();
        synchronized (users) {
            if (body.has("comment")) me.comment = body.optString("comment");
            if (body.has("name")) me.name = body.optString("name");
        }
        return GameServer.Response.json(profile(me).put("error_code", 0).put("error_msg", ""));
    }

    private GameServer.Response users(GameServer.Request r) throws Exception {
        JSONArray ids = r.json().optJSONArray("uid_list");
        JSONArray list = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            AuthV1Routes.Account a = byVidOrUid(ids.optString(i));
            if (a == null) return fail(1201, "unknown user " + ids.optString(i));
            list.put(profile(a));
        }
        return GameServer.Response.json(ok().put("user_list", list));
    }

    private synchronized GameServer.Response friends(GameServer.Request r, Boolean inGame) throws Exception {
        AuthV1Routes.Account me = requester(r);
        if (me == null) return fail(1300, "not signed in");
        Set<String> mine = friends.getOrDefault(me.vid, new LinkedHashSet<>());
        return GameServer.Response.json(ok().put("user_list", profiles(mine, inGame, me.appid)));
    }

    private synchronized GameServer.Response invitations(GameServer.Request r) throws Exception {
        AuthV1Routes.Account me = requester(r);
        if (me == null) return fail(1300, "not signed in");
        return GameServer.Response.json(ok().put("user_list", profiles(invited.getOrDefault(me.vid, new LinkedHashSet<>()), null, null)));
    }

    private synchronized GameServer.Response messageWrite(GameServer.Request r) throws Exception {
        AuthV1Routes.Account me = requester(r);
        if (me == null) return fail(1300, "not signed in");
        JSONObject body = r.json();
        AuthV1Routes.Account to = byVidOrUid(body.optString("uid"));
        if (to == null) return fail(1201, "unknown uid " + body.optString("uid"));
        boolean invite = body.optBoolean("invite");
        inbox.computeIfAbsent(to.vid, k -> new ArrayList<>()).add(new Message(me.vid, body.optString("text"), invite));
        friends.computeIfAbsent(me.vid, k -> new LinkedHashSet<>()).add(to.vid);
        friends.computeIfAbsent(to.vid, k -> new LinkedHashSet<>()).add(me.vid);
        if (invite) invited.computeIfAbsent(me.vid, k -> new LinkedHashSet<>()).add(to.vid);
        return GameServer.Response.json(ok());
    }

    private synchronized GameServer.Response notiCount(GameServer.Request r) throws Exception {
        AuthV1Routes.Account me = requester(r);
        if (me == null) return fail(1300, "not signed in");
        int unread = 0;
        for (Message m : inbox.getOrDefault(me.vid, new ArrayList<>())) {
            if (!m.read) unread++;
        }
        return GameServer.Response.json(ok().put("data", new JSONObject().put("messages_count", unread)));
    }

    // ---- pages

    /**
     * GET: the login form. POST (id, optional did): the member's account logs in and the page
     * goes to hivesocial://login with it.
     */
    private GameServer.Response loginPage(GameServer.Request r) throws Exception {
        String id = r.param("id");
        if (!"POST".equals(r.method) || id == null || id.isEmpty()) {
            return GameServer.Response.html("<html><body><form method=\"post\" action=\"login\">"
                    + "<input name=\"id\"><input name=\"password\" type=\"password\"><button>Login</button>"
                    + "</form><a href=\"hivesocial://close\">close</a></body></html>");
        }
        AuthV1Routes.Account a = users.member(id, r.param("did"), r.param("appid"));
        return redirect("hivesocial://login?vid=" + enc(a.vid) + "&uid=" + enc(a.uid) + "&did=" + enc(a.did)
                + "&access_token=" + enc(a.token));
    }

    /** The messages of ?vid=, which reading marks read. */
    private synchronized GameServer.Response messagePage(GameServer.Request r) {
        StringBuilder html = new StringBuilder("<html><body><h1>Messages</h1><ul>");
        for (Message m : inbox.getOrDefault(String.valueOf(r.param("vid")), new ArrayList<>())) {
            html.append("<li>").append(m.fromVid).append(": ").append(m.text).append("</li>");
            m.read = true;
        }
        return GameServer.Response.html(html.append("</ul><a href=\"hivesocial://close\">close</a></body></html>").toString());
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
