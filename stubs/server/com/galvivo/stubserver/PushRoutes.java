/*
 * Stand-in for the push servers (PUSH: sender ids and push open confirmation; PUSH_NEW: token
 * registration and the remote push agreement). In-memory: the sender ids of each app, the tokens
 * registered for each player (vid, or the device's did before sign-in), each player's agreement
 * and the confirmed bulk ids. Every answer is computed from the request.
 */
package com.galvivo.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushRoutes {

    private static final Map<GameServer, PushRoutes> BY_SERVER = new WeakHashMap<>();

    /** The state of the routes registered on this server. */
    public static synchronized PushRoutes of(GameServer server) {
        return BY_SERVER.get(server);
    }

    public static synchronized void register(GameServer s) {
        PushRoutes routes = new PushRoutes();
        BY_SERVER.put(s, routes);
        routes.registerOn(s);
    }

    /** appid -> sender ids; an app not listed gets one id made from its appid. */
    public final Map<String, List<String>> senderIds = new ConcurrentHashMap<>();
    /** "vid:<vid>" or "did:<did>" -> (type -> token). */
    public final Map<String, Map<String, String>> tokens = new ConcurrentHashMap<>();
    /** vid -> {notice, night} (1 agreed, 0 not). */
    public final Map<String, int[]> agreements = new ConcurrentHashMap<>();
    /** The bulk ids confirmed as opened, in order. */
    public final List<String> confirmed = new CopyOnWriteArrayList<>();

    private void registerOn(GameServer s) {
        s.on("push", "/sender", this::sender);
        s.on("push", "/confirm", this::confirm);
        s.on("push_new", "/token/reg", this::tokenReg);
        s.on("push_new", "/agree/get", this::agreeGet);
        s.on("push_new", "/agree/set", this::agreeSet);
    }

    /** The sender ids an app gets. */
    public List<String> senderIdsOf(String appId) {
        return senderIds.computeIfAbsent(appId, a -> new CopyOnWriteArrayList<>(List.of(String.valueOf(100000000L + Math.abs((long) a.hashCode()) % 900000000L))));
    }

    private static GameServer.Response error(int status, String reason) throws Exception {
        GameServer.Response r = GameServer.Response.json(new JSONObject().put("reason", reason));
        r.status = status;
        return r;
    }

    private static String text(JSONObject json, String name) {
        return json.isNull(name) ? "" : json.optString(name);
    }

    private GameServer.Response sender(GameServer.Request req) throws Exception {
        String appId = text(req.json(), "appid");
        if (appId.isEmpty()) return error(400, "appid required");
        return GameServer.Response.json(new JSONObject().put("sender_ids", new JSONArray(senderIdsOf(appId))));
    }

    private GameServer.Response tokenReg(GameServer.Request req) throws Exception {
        JSONObject body = req.json();
        String vid = text(body, "vid");
        String did = text(body, "did");
        String token = text(body, "token");
        if (token.isEmpty()) return error(400, "no token");
        if (vid.isEmpty() && did.isEmpty()) return error(400, "vid or did required");
        String owner = vid.isEmpty() ? "did:" + did : "vid:" + vid;
        tokens.computeIfAbsent(owner, o -> new ConcurrentHashMap<>()).put(text(body, "type"), token);
        return GameServer.Response.json(new JSONObject().put("owner", owner));
    }

    private GameServer.Response agreeGet(GameServer.Request req) throws Exception {
        String vid = text(req.json(), "vid");
        if (vid.isEmpty()) return error(400, "vid required");
        // A player who never answered has the notice agreed and the night push not.
        int[] agreement = agreements.getOrDefault(vid, new int[] {1, 0});
        return GameServer.Response.json(new JSONObject().put("agreement_notice", agreement[0]).put("agreement_night", agreement[1]));
    }

    private GameServer.Response agreeSet(GameServer.Request req) throws Exception {
        JSONObject body = req.json();
        String vid = text(body, "vid");
        if (vid.isEmpty()) return error(400, "vid required");
        agreements.put(vid, new int[] {body.optInt("agreement_notice"), body.optInt("agreement_night")});
        return GameServer.Response.json(new JSONObject());
    }

    private GameServer.Response confirm(GameServer.Request req) throws Exception {
        String bulkId = text(req.json(), "bulk_id");
        if (bulkId.isEmpty()) return error(400, "bulk_id required");
        confirmed.add(bulkId);
        return GameServer.Response.json(new JSONObject());
    }
}
