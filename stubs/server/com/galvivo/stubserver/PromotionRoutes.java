/*
 * Stand-in for the promotion servers (promotion views and their pages, view info, badges, the
 * offerwall, the app invitation of user acquisition and the engagement coupon). In-memory
 * contents per type and key, each with the time it was posted; answers are computed from the
 * request (player, type, key, times sent, coupon id).
 */
package com.galvivo.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PromotionRoutes {

    /** One piece of contents: its badge target, when it was posted, and whether it is a video. */
    record Contents(String title, String badgeTarget, long posted, boolean video) {
    }

    public static void register(GameServer s) {
        long now = System.currentTimeMillis();
        // type -> key -> contents
        Map<String, Map<String, Contents>> contents = new LinkedHashMap<>();
        contents.put("news", Map.of("", new Contents("Game news", "news", now - 60_000, false)));
        contents.put("notice", Map.of("", new Contents("Notice", "notice", now - 60_000, false)));
        contents.put("banner", Map.of("", new Contents("Banner", null, now - 60_000, false)));
        contents.put("custom_view", Map.of(
                "event", new Contents("Weekend event", "customview", now - 30_000, false),
                "trailer", new Contents("Trailer", "customview", now - 30_000, true)));
        contents.put("custom_board", Map.of("board", new Contents("Guild board", "customboard", now - 30_000, false)));
        contents.put("offerwall", Map.of("", new Contents("Offerwall", null, now, false)));
        contents.put("exit", Map.of("", new Contents("More games", null, now, false)));
        // coupon id -> reward; player ids that used each coupon
        Map<String, String> coupons = Map.of("WELCOME", "gem:100", "SPRING", "gold:500");
        Map<String, Set<Long>> usedCoupons = new ConcurrentHashMap<>();

        String newPromotion = "new_pmtn";

        // What a view shows: the page of its contents (or, for video contents, the video page).
        s.on(newPromotion, "/init", r -> route(r, body -> initAnswer(s, newPromotion, contents, body)));
        s.on("pmtn_wall", "/init", r -> route(r, body -> initAnswer(s, newPromotion, contents, body)));
        s.on("pmtn_wall", "/state", r -> route(r, body -> ok().put("enabled", contents.containsKey("offerwall"))));

        // The pages the web views load.
        s.on(newPromotion, "/view", r -> {
            Contents c = find(contents, r.param("type"), r.param("key"));
            if (c == null) return GameServer.Response.status(404);
            String link = "exit".equals(r.param("type"))
                    ? "<a href=\"interwork://promotion/exit\">Exit the game</a>"
                    : "<a href=\"interwork://promotion/close\">Close</a>";
            return GameServer.Response.html("<html><body><h1>" + c.title() + "</h1>" + link + "</body></html>");
        });
        s.on(newPromotion, "/video", r -> GameServer.Response.html("<html><body><video src=\"" + r.param("key") + ".mp4\" autoplay></video></body></html>"));

        s.on(newPromotion, "/viewinfo", r -> route(r, body -> {
            Contents c = find(contents, body.optString("type"), body.optString("key"));
            if (c == null) return error(4004, "no contents " + body.optString("type") + "/" + body.optString("key"));
            return ok().put("view_info", new JSONArray().put(new JSONObject()
                    .put("url", pageUrl(s, newPromotion, body.optString("type"), body.optString("key")))
                    .put("post_string", "player_id=" + body.optLong("player_id") + "&key=" + body.optString("key"))));
        }));

        // Badges: contents posted after the time the player last requested its target's view.
        s.on("pmtn", "/badge", r -> route(r, body -> {
            JSONObject times = body.optJSONObject("time_requested");
            JSONArray badges = new JSONArray();
            for (Map<String, Contents> byKey : contents.values()) {
                for (Map.Entry<String, Contents> e : byKey.entrySet()) {
                    Contents c = e.getValue();
                    if (c.badgeTarget() != null && times != null && c.posted() > times.optLong(c.badgeTarget(), 0)) {
                        badges.put(new JSONObject().put("target", c.badgeTarget()).put("contents_key", e.getKey()).put("badge_type", "new"));
                    }
                }
            }
            return ok().put("badges", badges);
        }));

        // The invitation of the player: links made from the app and the player, campaigns.
        s.on("pmtn_acquisition", "/invitation", r -> route(r, body -> {
            String link = "https://invite.example/" + body.optString("appid") + "/" + body.optLong("player_id");
            StringBuilder qrcode = new StringBuilder();
            for (byte b : link.getBytes(StandardCharsets.UTF_8)) qrcode.append(String.format("%02x", b));
            JSONObject item = new JSONObject().put("gem", 50);
            return ok()
                    .put("invite_message", "Play " + body.optString("appid") + " with me!")
                    .put("invite_link", new JSONObject().put("common", link).put("hivemsg", link + "?via=hivemsg")
                            .put("facebook", link + "?via=facebook").put("qrcode", qrcode.toString()))
                    .put("campaigns", new JSONObject()
                            .put("each", new JSONArray().put(new JSONObject().put("title", "Invite a friend")
                                    .put("description", "A gift per friend").put("img", "https://invite.example/each.png")
                                    .put("item", item).put("count", 0).put("limit", 10)))
                            .put("stage", new JSONArray().put(new JSONObject().put("title", "Invite 5 friends")
                                    .put("description", "A big gift").put("img", "https://invite.example/stage.png")
                                    .put("item", item).put("count", 0).put("limit", 1)
                                    .put("goal", new JSONObject().put("count", 0).put("total", 5)))));
        }));

        // The coupon of an engagement URI: each coupon once per player.
        s.on("ue_coupon", "", r -> route(r, body -> {
            String couponId = body.optJSONObject("params") == null ? "" : body.getJSONObject("params").optString("couponid");
            String reward = coupons.get(couponId);
            if (reward == null) return error(3001, "unknown coupon " + couponId);
            if (!usedCoupons.computeIfAbsent(couponId, k -> ConcurrentHashMap.newKeySet()).add(body.optLong("player_id"))) {
                return error(3002, "coupon " + couponId + " already used");
            }
            return ok().put("coupon", new JSONObject().put("couponid", couponId).put("reward", reward));
        }));
    }

    interface Answer {
        JSONObject answer(JSONObject body) throws Exception;
    }

    /** Every request needs a signed-in player: its token in Authorization and its id in the body. */
    private static GameServer.Response route(GameServer.Request r, Answer answer) throws Exception {
        JSONObject body = r.json();
        if (r.headers.get("Authorization") == null || body.optLong("player_id") == 0) {
            return GameServer.Response.json(error(7000, "sign in first"));
        }
        return GameServer.Response.json(answer.answer(body));
    }

    private static JSONObject initAnswer(GameServer s, String pageKey, Map<String, Map<String, Contents>> contents, JSONObject body) throws Exception {
        String type = body.optString("type");
        String key = body.optString("key");
        Contents c = find(contents, type, key);
        if (c == null) return error(4004, "no contents " + type + "/" + key);
        JSONObject answer = ok().put("type", type).put("key", key).put("url", pageUrl(s, pageKey, type, key))
                .put("server_time", System.currentTimeMillis());
        if (c.video()) answer.put("video_url", s.url(pageKey) + "/video?key=" + key);
        return answer;
    }

    private static Contents find(Map<String, Map<String, Contents>> contents, String type, String key) {
        Map<String, Contents> byKey = contents.get(type);
        return byKey == null || key == null ? null : byKey.get(key);
    }

    private static String pageUrl(GameServer s, String pageKey, String type, String key) {
        return s.url(pageKey) + "/view?type=" + type + "&key=" + key;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("result_code", 0);
    }

    private static JSONObject error(int code, String message) throws Exception {
        return new JSONObject().put("result_code", code).put("result_msg", message);
    }
}
