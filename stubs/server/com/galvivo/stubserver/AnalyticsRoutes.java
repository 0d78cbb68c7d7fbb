/*
 * Stand-in for the analytics log server (key "analytics": batches of logs posted as
 * {"logs":[...]} to /log) and the provision server's install-referrer endpoint (key "provision",
 * /provision/referrer). It keeps, per server, every log and every referrer it received.
 */
package com.galvivo.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnalyticsRoutes {

    private static final Map<GameServer, List<JSONObject>> LOGS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<GameServer, Map<String, String>> REFERRERS = Collections.synchronizedMap(new WeakHashMap<>());

    /** Every log the server received, in order of arrival. */
    public static List<JSONObject> logs(GameServer s) {
        return LOGS.computeIfAbsent(s, k -> new CopyOnWriteArrayList<>());
    }

    /** The referrer stored per "appid/did". */
    public static Map<String, String> referrers(GameServer s) {
        return REFERRERS.computeIfAbsent(s, k -> new ConcurrentHashMap<>());
    }

    public static void register(GameServer s) {
        List<JSONObject> logs = logs(s);
        Map<String, String> referrers = referrers(s);

        // A batch without a "logs" array is refused; otherwise every log is kept.
        s.on("analytics", "/log", req -> {
            JSONArray batch = req.json().optJSONArray("logs");
            if (batch == null) {
                GameServer.Response r = GameServer.Response.status(400);
                r.body = new JSONObject().put("result", -1).put("message", "logs missing").toString();
                return r;
            }
            for (int i = 0; i < batch.length(); i++) {
                logs.add(batch.getJSONObject(i));
            }
            return GameServer.Response.json(new JSONObject().put("result", 0)
                    .put("received", batch.length()).put("total", logs.size()));
        });

        // errno 0 when the app id and the referrer are given, else errno 1 with the reason.
        s.on("provision", "/provision/referrer", req -> {
            JSONObject body = req.json();
            String appId = body.optString("appid");
            String referrer = body.optString("referrer");
            if (appId.isEmpty() || referrer.isEmpty()) {
                return GameServer.Response.json(new JSONObject().put("errno", 1)
                        .put("error", appId.isEmpty() ? "appid missing" : "referrer missing"));
            }
            referrers.put(appId + "/" + body.optString("did"), referrer);
            return GameServer.Response.json(new JSONObject().put("errno", 0).put("error", ""));
        });
    }
}
