/*
 * Stand-in for the IAP servers: the IAP v4 server's market and product id lists of an app, the
 * IAP v1 server's shops and receipt verification, and the Hive LeBi billing server (balance and
 * charge page). State is in memory per GameServer; a test or the example registers the catalog
 * (addMarketProduct, addShopItem) and credits LeBi (creditLebi). Balances are 0 until credited.
 */
package com.galvivo.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class IapRoutes {

    /** Google Play, the IAPV4Type value of the market the stand-in sells on. */
    public static final int GOOGLE_PLAYSTORE = 2;

    private static class App {
        final List<String> pids = new ArrayList<>();
        final List<String> subscriptionPids = new ArrayList<>();
        /** location code -> shop items (product JSON: pid, market_pid, currency, price, display_price) */
        final Map<String, List<JSONObject>> shops = new LinkedHashMap<>();
    }

    private static class State {
        final Map<String, App> apps = new ConcurrentHashMap<>();
        final Map<String, Integer> lebi = new ConcurrentHashMap<>();
        /** purchase token -> transaction id, so the same purchase verifies to the same id */
        final Map<String, String> transactions = new ConcurrentHashMap<>();
    }

    private static final Map<GameServer, State> states = new WeakHashMap<>();

    private static synchronized State state(GameServer s) {
        return states.computeIfAbsent(s, k -> new State());
    }

    private static App app(GameServer s, String appId) {
        return state(s).apps.computeIfAbsent(appId, k -> new App());
    }

    /** Registers a market product id of the app, one-time or subscription. */
    public static synchronized void addMarketProduct(GameServer s, String appId, String marketPid, boolean subscription) {
        (subscription ? app(s, appId).subscriptionPids : app(s, appId).pids).add(marketPid);
    }

    /** Adds an item to the app's shop at locationCode. */
    public static synchronized void addShopItem(GameServer s, String appId, String locationCode, String gamePid, String marketPid,
                                                String currency, double price, String displayPrice) throws Exception {
        app(s, appId).shops.computeIfAbsent(locationCode, k -> new ArrayList<>()).add(new JSONObject()
                .put("pid", gamePid).put("market_pid", marketPid).put("currency", currency)
                .put("price", price).put("display_price", displayPrice));
    }

    /** Adds amount to the player's LeBi balance. */
    public static void creditLebi(GameServer s, String vid, int amount) {
        state(s).lebi.merge(vid, amount, Integer::sum);
    }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("code", -1).put("message", message);
    }

    public static void register(GameServer s) {
        s.on("iapv4", "/market/pid", r -> {
            JSONObject body = r.json();
            App app = state(s).apps.get(body.optString("appid"));
            if (app == null) return GameServer.Response.json(error("unknown appid: " + body.optString("appid")));
            synchronized (IapRoutes.class) {
                return GameServer.Response.json(new JSONObject().put("code", 0).put("market_id", GOOGLE_PLAYSTORE)
                        .put("market_pid_list", new JSONArray(app.pids))
                        .put("market_subscription_pid_list", new JSONArray(app.subscriptionPids)));
            }
        });

        s.on("iap", "/shop/info", r -> {
            JSONObject body = r.json();
            App app = state(s).apps.get(body.optString("appid"));
            String location = body.optString("location_code");
            List<JSONObject> items = app == null ? null : app.shops.get(location);
            if (items == null) return GameServer.Response.json(error("unknown location code: " + location));
            int index = new ArrayList<>(app.shops.keySet()).indexOf(location);
            JSONObject shop = new JSONObject().put("location_code", location).put("shop_id", index + 1)
                    .put("type", "normal").put("badge", items.size()).put("badge_img_url", "")
                    .put("product_list", new JSONArray(items));
            return GameServer.Response.json(new JSONObject().put("code", 0).put("shop", shop)
                    .put("balance", state(s).lebi.getOrDefault(body.optString("vid"), 0)));
        });

        // The receipt must be a purchase of the market pid whose payload names the same player.
        s.on("iap", "/receipt/verify", r -> {
            JSONObject body = r.json();
            JSONObject receipt = new JSONObject(body.optString("hiveiap_receipt", "{}"));
            JSONObject purchase = new JSONObject(receipt.optString("purchase_data", "{}"));
            JSONObject payload = new JSONObject(purchase.optString("developerPayload", "{}"));
            if (!purchase.optString("productId").equals(body.optString("market_pid"))) {
                return GameServer.Response.json(error("receipt is not for " + body.optString("market_pid")));
            }
            if (!payload.optString("vid").equals(body.optString("vid"))) {
                return GameServer.Response.json(error("receipt belongs to another player"));
            }
            String token = purchase.optString("purchaseToken");
            String id = state(s).transactions.computeIfAbsent(token, k -> "TX-" + (state(s).transactions.size() + 1) + "-" + purchase.optString("orderId"));
            return GameServer.Response.json(new JSONObject().put("code", 0).put("iap_transaction_id", id));
        });

        s.on("iap_lebi", "/balance", r -> {
            String vid = r.json().optString("vid");
            return GameServer.Response.json(new JSONObject().put("code", 0).put("balance", state(s).lebi.getOrDefault(vid, 0)));
        });

        // The charge page: the player's balance and a charge form (nothing is charged here).
        s.on("iap_lebi_charge", "*", r -> {
            String vid = r.param("vid");
            return GameServer.Response.html("<html><body><h1>LeBi</h1><p>vid " + vid + ": "
                    + state(s).lebi.getOrDefault(vid, 0) + "</p><form method=\"post\"><input name=\"amount\"/>"
                    + "<button>Charge</button></form></body></html>");
        });
    }
}
