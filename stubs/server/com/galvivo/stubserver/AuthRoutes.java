/*
 * Stand-in for the AuthV4 servers: provision (integration, agreement, addset-info, maintenance),
 * auth (guest, saved-player and IdP sign-in, connect, disconnect, select IdP, IdP list,
 * blacklist, player lookups), the profile API and pages, and the membership login page.
 * In-memory: players with their current token, IdP users each linked to one player, profiles,
 * and the maintenance and blacklist entries a test registers. Every answer is computed from the
 * request.
 */
package com.galvivo.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AuthRoutes {

    private static final Map<GameServer, AuthRoutes> BY_SERVER = new WeakHashMap<>();

    /** The state of the routes registered on this server. */
    public static synchronized AuthRoutes of(GameServer server) {
        return BY_SERVER.get(server);
    }

    public static synchronized void register(GameServer s) {
        AuthRoutes routes = new AuthRoutes();
        BY_SERVER.put(s, routes);
        routes.registerOn(s);
    }

    /** One player: its id and the token of its last sign-in. */
    public static class Player {
        public final long id;
        public String token;
        public String name;
        public String imageUrl;

        Player(long id) {
            this.id = id;
        }
    }

    private final AtomicLong nextPlayerId = new AtomicLong(10001);
    private final AtomicLong nextDid = new AtomicLong(501);
    private final AtomicLong nextToken = new AtomicLong(1);
    public final Map<Long, Player> players = new LinkedHashMap<>();
    /** "IDP:userId" -> player id. */
    public final Map<String, Long> idpLinks = new LinkedHashMap<>();
    /** Maintenance entries get-maintenance answers (JSON objects as AuthV4Network reads them). */
    public final List<JSONObject> maintenance = new ArrayList<>();
    /** Blocked player ids, with the block data /blacklist answers for them. */
    public final Map<Long, JSONObject> blacklist = new LinkedHashMap<>();
    /** The IdPs /idp offers. */
    public final List<String> idps = new ArrayList<>(List.of("GUEST", "HIVE", "FACEBOOK", "GOOGLE", "QQ", "VK", "WECHAT", "APPLE", "SIGNIN_APPLE", "WEIBO"));
    /** When true, get-agreement asks for the terms until a request carries an agreement. */
    public boolean requireAgreement = false;
    /** The age gate the IdP list and sign-in answers carry as policy. */
    public boolean ageGateU13 = false;
    /** Membership accounts: member id -> password. */
    public final Map<String, String> members = new LinkedHashMap<>();
    /** Players whose agreement arrived through addset-info ("0" before sign-in). */
    public final Set<String> agreementsReceived = new HashSet<>();

    private GameServer server;

    private void registerOn(GameServer s) {
        server = s;
        s.on("provision", "/provision/integration", this::integration);
        s.on("provision", "/provision/get-agreement", this::getAgreement);
        s.on("provision", "/provision/addset-info", this::addSetInfo);
        s.on("provision", "/provision/get-maintenance", this::getMaintenance);
        s.on("authv4", "/idp", this::idp);
        s.on("authv4", "/auth/signin", this::signIn);
        s.on("authv4", "/auth/signinplayer", this::signInPlayer);
        s.on("authv4", "/auth/signinidp", this::signInIdp);
        s.on("authv4", "/auth/connect", this::connect);
        s.on("authv4", "/auth/disconnect", this::disconnect);
        s.on("authv4", "/auth/selectidp", this::selectIdp);
        s.on("authv4", "/player/get-idpuid", this::getIdpUid);
        s.on("authv4", "/blacklist", this::blacklist);
        s.on("profile_api", "/profile/get", this::getProfiles);
        s.on("profile_api", "/profile/upload", this::uploadProfile);
        s.on("profile_web", "/profile", r -> GameServer.Response.html(
                "<html><body><h1>Player " + r.json().optLong("target_player_id") + "</h1>"
                        + "<a href=\"interwork://close\">close</a></body></html>"));
        s.on("membership", "/main/login", this::memberLogin);
    }

    // ---- helpers

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("result_code", 0).put("result_msg", "success");
    }

    private static JSONObject fail(int code, String msg) throws Exception {
        return new JSONObject().put("result_code", code).put("result_msg", msg);
    }

    private JSONObject policy() throws Exception {
        return new JSONObject().put("age_gate_u13", ageGateU13);
    }

    /** The player whose token the Authorization header carries, or null. */
    private synchronized Player authorized(GameServer.Request r) {
        List<String> auth = r.headers.get("Authorization");
        long id = r.json().optLong("player_id", -1);
        Player p = players.get(id);
        if (auth == null || auth.isEmpty() || p == null || !auth.get(0).equals(p.token)) return null;
        return p;
    }

    private synchronized GameServer.Response signedIn(Player p, JSONObject data) throws Exception {
        p.token = "token-" + p.id + "-" + nextToken.getAndIncrement();
        data.put("player_id", p.id);
        return GameServer.Response.json(ok().put("data", data).put("policy", policy())).header("Authorization", p.token);
    }

    private synchronized Player newPlayer() {
        Player p = new Player(nextPlayerId.getAndIncrement());
        players.put(p.id, p);
        return p;
    }

    private synchronized JSONArray linksOf(long playerId) throws Exception {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Long> e : idpLinks.entrySet()) {
            if (e.getValue() == playerId) {
                String[] idp = e.getKey().split(":", 2);
                list.put(new JSONObject().put("player_id", playerId).put("idp_id", idp[0]).put("idp_user_id", idp[1]));
            }
        }
        return list;
    }

    private static String link(JSONObject body) {
        return body.optString("idp_id") + ":" + body.optString("idp_user_id");
    }

    // ---- provision

    private GameServer.Response integration(GameServer.Request r) throws Exception {
        JSONObject body = r.json();
        String did = body.optString("did", "");
        if (did.isEmpty() || "null".equals(did)) did = "did-" + nextDid.getAndIncrement();
        int offset = body.optInt("timezone_offset");
        JSONObject timezone = new JSONObject().put("zone_id", "Etc/GMT").put("country_code", "KR")
                .put("country_name", "South Korea").put("zone_name", "GMT").put("abbreviation", "GMT")
                .put("gmt_offset", String.valueOf(offset)).put("dst", "0");
        JSONObject data = new JSONObject().put("did", did).put("hive_country", "KR")
                .put("maintenance", new JSONArray()).put("timezone", timezone)
                .put("mirror", new JSONObject());
        return GameServer.Response.json(ok().put("data", data));
    }

    private GameServer.Response getAgreement(GameServer.Request r) throws Exception {
        JSONObject body = r.json();
        boolean agreed = body.optJSONArray("agreement") != null;
        String base = server.url("terms");
        JSONArray agreements = new JSONArray()
                .put(new JSONObject().put("type", "terms").put("show", requireAgreement && !agreed)
                        .put("view_mode", "option").put("url", base + "/service").put("group_code", "G1")
                        .put("version", 3).put("review_url", base + "/review"))
                .put(new JSONObject().put("type", "privacy").put("show", requireAgreement && !agreed)
                        .put("view_mode", "option").put("url", base + "/privacy").put("group_code", "G1")
                        .put("version", 2));
        JSONObject data = new JSONObject().put("hive_country", "KR").put("company_index", 1)
                .put("company", "galvivo").put("agreement", agreements);
        return GameServer.Response.json(ok().put("data", data));
    }

    private synchronized GameServer.Response addSetInfo(GameServer.Request r) throws Exception {
        JSONObject body = r.json();
        if (body.optJSONArray("agreement") != null) {
            agreementsReceived.add(String.valueOf(body.optLong("player_id", 0)));
        }
        return GameServer.Response.json(ok());
    }

    private synchronized GameServer.Response getMaintenance(GameServer.Request r) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject m : maintenance) list.put(m);
        return GameServer.Response.json(ok().put("data", new JSONObject().put("maintenance", list)));
    }

    // ---- auth

    private GameServer.Response idp(GameServer.Request r) throws Exception {
        JSONArray list = new JSONArray();
        for (String idp : idps) list.put(new JSONObject().put("idp_id", idp));
        return GameServer.Response.json(ok().put("data", list).put("policy", policy()));
    }

    private GameServer.Response signIn(GameServer.Request r) throws Exception {
        return signedIn(newPlayer(), new JSONObject());
    }

    private synchronized GameServer.Response signInPlayer(GameServer.Request r) throws Exception {
        Player p = authorized(r);
        if (p == null) return GameServer.Response.json(fail(7001, "invalid session"));
        // The saved player keeps its token; the answer lists its IdPs.
        return GameServer.Response.json(ok().put("data", linksOf(p.id)).put("policy", policy()));
    }

    private synchronized GameServer.Response signInIdp(GameServer.Request r) throws Exception {
        JSONObject body = r.json();
        if (body.optString("idp_user_id").isEmpty() || body.isNull("idp_token")) {
            return GameServer.Response.json(fail(3001, "invalid idp user"));
        }
        Long owner = idpLinks.get(link(body));
        Player p = owner != null ? players.get(owner) : null;
        if (p == null) {
            p = newPlayer();
            idpLinks.put(link(body), p.id);
        }
        JSONObject data = new JSONObject().put("idp_id", body.optString("idp_id"))
                .put("idp_user_id", body.optString("idp_user_id")).put("list", linksOf(p.id));
        return signedIn(p, data);
    }

    private synchronized GameServer.Response connect(GameServer.Request r) throws Exception {
        Player p = authorized(r);
        if (p == null) return GameServer.Response.json(fail(7002, "invalid session"));
        JSONObject body = r.json();
        Long owner = idpLinks.get(link(body));
        if (owner != null && owner != p.id) {
            JSONObject data = new JSONObject().put("player_id", owner).put("idp_id", body.optString("idp_id"))
                    .put("idp_user_id", body.optString("idp_user_id"));
            return GameServer.Response.json(fail(1002, "conflict player").put("data", data));
        }
        idpLinks.put(link(body), p.id);
        return GameServer.Response.json(ok());
    }

    private synchronized GameServer.Response disconnect(GameServer.Request r) throws Exception {
        Player p = authorized(r);
        if (p == null) return GameServer.Response.json(fail(7003, "invalid session"));
        String key = link(r.json());
        Long owner = idpLinks.get(key);
        if (owner == null || owner != p.id) return GameServer.Response.json(fail(3002, "not connected"));
        idpLinks.remove(key);
        return GameServer.Response.json(ok());
    }

    private synchronized GameServer.Response selectIdp(GameServer.Request r) throws Exception {
        Player p = authorized(r);
        if (p == null) return GameServer.Response.json(fail(7004, "invalid session"));
        JSONObject selected = r.json().optJSONObject("player");
        if (selected == null) return GameServer.Response.json(fail(3003, "no player"));
        String key = link(selected);
        long chosen = selected.optLong("player_id");
        Long owner = idpLinks.get(key);
        if (owner == null || (chosen != p.id && chosen != owner)) {
            return GameServer.Response.json(fail(3004, "not a player of this conflict"));
        }
        // Choosing the signed-in player moves the IdP user to it; choosing its owner keeps it.
        idpLinks.put(key, chosen);
        return GameServer.Response.json(ok());
    }

    private synchronized GameServer.Response getIdpUid(GameServer.Request r) throws Exception {
        if (authorized(r) == null) return GameServer.Response.json(fail(7005, "invalid session"));
        JSONObject body = r.json();
        JSONArray data = new JSONArray();
        for (String uid : body.optString("idp_user_id").split(",")) {
            Long owner = idpLinks.get(body.optString("idp_id") + ":" + uid);
            if (owner != null) data.put(new JSONObject().put("idp_user_id", uid).put("player_id", owner));
        }
        return GameServer.Response.json(ok().put("data", data));
    }

    private synchronized GameServer.Response blacklist(GameServer.Request r) throws Exception {
        JSONObject block = blacklist.get(r.json().optLong("player_id", -1));
        if (block == null) return GameServer.Response.json(ok());
        return GameServer.Response.json(fail(2001, "blocked").put("data", block));
    }

    // ---- profile

    private synchronized GameServer.Response getProfiles(GameServer.Request r) throws Exception {
        if (authorized(r) == null) return GameServer.Response.json(fail(7006, "invalid session"));
        JSONArray ids = r.json().optJSONArray("player_id_list");
        JSONArray data = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            Player p = players.get(ids.optLong(i));
            if (p != null) {
                data.put(new JSONObject().put("player_id", p.id).put("player_name", p.name == null ? "player" + p.id : p.name)
                        .put("player_image_url", p.imageUrl == null ? "" : p.imageUrl));
            }
        }
        return GameServer.Response.json(ok().put("data", data));
    }

    /** The upload of the signed-in player's name and picture (ProfileNetwork). */
    private synchronized GameServer.Response uploadProfile(GameServer.Request r) throws Exception {
        Player p = authorized(r);
        if (p == null) return GameServer.Response.json(fail(7007, "invalid session"));
        JSONObject body = r.json();
        if (!body.isNull("player_name")) p.name = body.optString("player_name");
        if (!body.isNull("player_image_url")) p.imageUrl = body.optString("player_image_url");
        return GameServer.Response.json(ok());
    }

    // ---- membership

    /** The login page ProviderHiveImpl opens; its form goes to AuthPagesRoutes' account check. */
    private GameServer.Response memberLogin(GameServer.Request r) throws Exception {
        return GameServer.Response.html("<html><body><form method=\"post\" action=\"/membership/main/login/account\">"
                + "<input name=\"id\"><input name=\"password\" type=\"password\"><button>Login</button></form></body></html>");
    }
}
