/*
 * Drives the IAPV4 plugin against StubPlayStore and the GameServer's IAP routes by sending JSON
 * plugin requests through Host and checking the JSON replies. setUp clears the market singletons
 * by reflection, builds a new Host, registers the catalog with both the store and the IAP server,
 * then signs in as a guest; tearDown stops that Host's server. Most tests go through
 * connectAndList first, because product queries and purchases are checked after a successful
 * marketConnect. The reflective get and set reach private fields of PlayStoreGPBL, IAPV4Impl and
 * IAPImpl, either to reset them or to inspect the live market connection.
 */
package com.galvivo;

import static com.galvivo.example.Host.code;
import static com.galvivo.example.Host.codeName;
import static org.junit.Assert.*;

import com.android.billingclient.api.BillingClientImpl_DeveloperPayload;
import com.android.billingclient.api.StubPlayStore;
import com.galvivo.example.Host;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPImpl;
import com.galvivo.impl.IAPV4Impl;
import com.galvivo.impl.iapv4.google.PlayStoreGPBL;
import com.galvivo.stubserver.GameServer;
import com.galvivo.stubserver.IapRoutes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** IAPV4 on the Play Store stand-in (through plugin.IAPV4): two products and one subscription. */
@RunWith(RobolectricTestRunner.class)
public class IAPV4Test {

    /**
     * Replaced in setUp and, in some tests, again partway through, so the static helpers take the
     * Host to use as an argument instead of reading this field.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        // The market singletons outlive a test in this JVM: start each test with none connected.
        resetMarkets();
        host = new Host();
        // The catalog is registered before any request, because marketConnect asks the IAP
        // server's /market/pid route for the app's products.
        catalog(host);
        // Signing in comes after the catalog and before marketConnect, whose request to the IAP
        // server carries the account's vid.
        signIn(host);
    }

    @After
    public void tearDown() {
        // Only the current Host's server is stopped; tests that replace host stop the old server
        // themselves before building a new one.
        host.server.stop();
    }

    /**
     * mPlayStore is static, so its target is null; marketAPI and isInitialized live on the
     * singletons returned by getInstance. A renamed field makes getDeclaredField throw
     * NoSuchFieldException, and only fields declared directly on the given class are found.
     */
    static void resetMarkets() throws Exception {
        StubPlayStore.reset();
        set(PlayStoreGPBL.class, null, "mPlayStore", null);
        set(IAPV4Impl.class, IAPV4Impl.getInstance(), "marketAPI", null);
        set(IAPImpl.class, IAPImpl.getInstance(), "isInitialized", false);
    }

    /**
     * setAccessible lets private fields be read; pass a null target for a static field.
     */
    static Object get(Class<?> cls, Object target, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Field.set unboxes a Boolean value for a primitive boolean field, which is how resetMarkets
     * writes false into isInitialized.
     */
    static void set(Class<?> cls, Object target, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** gold_100 and gold_500 (one-time), vip_month (subscription) at the store and the IAP server. */
    static void catalog(Host host) throws Exception {
        // The app id under which the IAP server routes list the products.
        String app = ConfigurationImpl.getInstance().getAppId();
        // Each row is pid, store type, price in micros and display price; for example 4990000
        // micros is read back as the price 4.99 that
        // productInfoListsOneTimeAndSubscriptionProducts expects for gold_500.
        for (String[] p : new String[][] {{"gold_100", "inapp", "990000", "$0.99"}, {"gold_500", "inapp", "4990000", "$4.99"},
                {"vip_month", "subs", "2990000", "$2.99"}, {"vip_year", "subs", "19990000", "$19.99"}}) {
            StubPlayStore.addProduct(new JSONObject().put("productId", p[0]).put("type", p[1]).put("price", p[3])
                    .put("price_amount_micros", Long.parseLong(p[2])).put("price_currency_code", "USD")
                    .put("title", p[0]).put("description", "about " + p[0]).toString());
            // vip_year goes to the store only, so by default the listings hold two one-time
            // products and one subscription; tests that need vip_year register it at the server
            // themselves.
            if (!p[0].equals("vip_year")) IapRoutes.addMarketProduct(host.server, app, p[0], p[1].equals("subs"));
        }
    }

    static void signIn(Host host) throws Exception {
        // The AuthV4 singleton survives between tests, so it is reset before setup and signIn.
        AuthV4Impl.getInstance().reset();
        call(host, "AuthV4", "setup", "");
        // Extra parameters start with a comma because call splices them directly after the
        // targetObject field.
        JSONObject signIn = call(host, "AuthV4", "signIn", ",\"providerType\":\"GUEST\"");
        assertEquals(signIn.toString(), 0, code(signIn));
        assertNotNull(AuthV4Impl.getAccountV4().vid);
    }

    /** A plugin request and its asynchronous reply. */
    static JSONObject call(Host host, String cls, String method, String params) throws Exception {
        // The request is built by string concatenation, so params must be empty or start with a
        // comma, and values are not escaped.
        JSONObject reply = host.replyTo("{\"class\":\"" + cls + "\",\"method\":\"" + method + "\",\"targetObject\":\"Game\"" + params + "}");
        assertNotNull(method + " answered", reply);
        return reply;
    }

    private JSONObject call(String method, String params) throws Exception {
        return call(host, "IAPV4", method, params);
    }


    private JSONObject connectAndList() throws Exception {
        // connectAndList fails the test at once if the connect does not report code 0, then
        // returns the getProductInfo reply.
        assertEquals(0, code(call("marketConnect", "")));
        return call("getProductInfo", "");
    }

    private JSONObject purchase(String pid, String info) throws Exception {
        // pid and info go into the JSON unescaped, so they must not contain quotes.
        return call("purchase", ",\"marketPid\":\"" + pid + "\",\"additionalInfo\":\"" + info + "\"");
    }

    @Test
    public void marketConnectAsksTheIapServerThenConnectsGooglePlay() throws Exception {
        JSONObject reply = call("marketConnect", "");
        assertEquals(0, code(reply));
        assertEquals("[\"GOOGLE_PLAYSTORE\"]", reply.getJSONArray("iapV4TypeList").toString());
        // The first request the server received on the iapv4 /market/pid route is the one checked.
        GameServer.Request asked = host.server.received("iapv4", "/market/pid").get(0);
        assertEquals(ConfigurationImpl.getInstance().getAppId(), asked.json().getString("appid"));
        assertEquals(AuthV4Impl.getAccountV4().vid, asked.json().getString("vid"));
    }

    @Test
    public void marketConnectFailsForAnAppWithoutCatalog() throws Exception {
        // Restart without the catalog: stop the current server, clear the market singletons, and
        // sign in on a new Host, so the IAP server lists no products for the app.
        host.server.stop();
        resetMarkets();
        host = new Host();
        signIn(host);
        JSONObject reply = call("marketConnect", "");
        assertEquals("IAPV4FailMarketConnect", codeName(reply));
    }

    @Test
    public void productInfoListsOneTimeAndSubscriptionProducts() throws Exception {
        JSONArray products = connectAndList().getJSONArray("iapV4ProductList");
        // Two entries: gold_100 and gold_500; vip_month is a subscription, and vip_year is not
        // known to the server.
        assertEquals(2, products.length());
        assertEquals("gold_100", products.getJSONObject(0).getString("marketPid"));
        assertEquals(4.99, products.getJSONObject(1).getDouble("price"), 0.001);
        assertEquals("$4.99", products.getJSONObject(1).getString("displayPrice"));
        assertEquals("USD", products.getJSONObject(1).getString("currency"));

        JSONArray subscriptions = call("getSubscriptionProductInfo", "").getJSONArray("iapV4ProductList");
        assertEquals(1, subscriptions.length());
        assertEquals("vip_month", subscriptions.getJSONObject(0).getString("marketPid"));
    }

    @Test
    public void purchaseIsCancelledUnlessArmedAndAnArmedOneGivesTheReceipt() throws Exception {
        connectAndList();
        // Without armPurchase the store does not complete the flow, so the reply is
        // IAPV4CancelPayment and carries no receipt.
        JSONObject cancelled = purchase("gold_100", "order-1");
        assertEquals("IAPV4CancelPayment", codeName(cancelled));
        assertFalse(cancelled.has("iapV4Receipt"));

        StubPlayStore.armPurchase("gold_100");
        JSONObject bought = purchase("gold_100", "order-2");
        assertEquals(0, code(bought));
        JSONObject receipt = bought.getJSONObject("iapV4Receipt");
        assertEquals("GOOGLE_PLAYSTORE", receipt.getString("type"));
        assertEquals("gold_100", receipt.getString("sku"));
        assertEquals("order-2", receipt.getString("additionalInfo"));
        assertEquals(AuthV4Impl.getAccountV4().vid, receipt.getString("vid"));
        assertEquals("USD", receipt.getString("gameCurrency"));
        assertEquals(ConfigurationImpl.getInstance().getServerId(), receipt.getString("serverId"));
        assertEquals(0.99, receipt.getDouble("gamePrice"), 0.001);
        // hiveiapReceipt is itself a JSON string whose purchase_data field holds the same text as
        // purchaseData.
        assertEquals(receipt.getString("purchaseData"), new JSONObject(receipt.getString("hiveiapReceipt")).getString("purchase_data"));

        // An unconsumed one-time product cannot be bought again.
        StubPlayStore.armPurchase("gold_100");
        assertEquals("IAPV4NeedRestore", codeName(purchase("gold_100", "order-3")));
    }

    @Test
    public void subscriptionUpdateReplacesTheOwnedSubscription() throws Exception {
        // Only this test lists vip_year at the server, so it can be the target of the update.
        IapRoutes.addMarketProduct(host.server, ConfigurationImpl.getInstance().getAppId(), "vip_year", true);
        connectAndList();
        // Subscription products are listed before any subscription purchase, as in every test here
        // that buys one.
        call("getSubscriptionProductInfo", "");
        StubPlayStore.armPurchase("vip_month");
        assertEquals(0, code(purchase("vip_month", "")));

        // With no old pid given, the owned auto-renewing subscription is the one replaced.
        StubPlayStore.armPurchase("vip_year");
        JSONObject updated = call("purchaseSubscriptionUpdate", ",\"marketPid\":\"vip_year\",\"additionalInfo\":\"up\"");
        assertEquals(0, code(updated));
        assertEquals("vip_year", updated.getJSONObject("iapV4Receipt").getString("sku"));
        assertEquals("subs", updated.getJSONObject("iapV4Receipt").getString("itemType"));
        // A fresh billing client sees a single subscription purchase: vip_year took the place of
        // vip_month instead of being added alongside it.
        assertEquals(1, new BillingClientImpl_DeveloperPayload(host.game.get(), 0, 0, null).queryPurchases("subs").getPurchasesList().size());
    }

    @Test
    public void restoreFinishAndMultiFinish() throws Exception {
        connectAndList();
        call("getSubscriptionProductInfo", "");
        // Before any purchase both restore calls report nothing to restore.
        assertEquals("IAPV4NothingToRestore", codeName(call("restore", "")));
        assertEquals("IAPV4NothingToRestore", codeName(call("restoreSubscription", "")));

        for (String pid : new String[] {"gold_100", "gold_500", "vip_month"}) {
            StubPlayStore.armPurchase(pid);
            assertEquals(0, code(purchase(pid, "")));
        }
        JSONObject restored = call("restore", "");
        assertEquals(0, code(restored));
        // Three receipts: gold_100, gold_500 and the vip_month subscription.
        assertEquals(3, restored.getJSONArray("iapv4ReceiptList").length());

        JSONObject finished = call("transactionFinish", ",\"marketPid\":\"gold_100\"");
        assertEquals(0, code(finished));
        assertEquals("gold_100", finished.getString("marketPid"));

        // gold_100 was already finished just above, so the batch mixes finishable and
        // already-finished pids.
        JSONObject multi = call("transactionMultiFinish", ",\"marketPidList\":[\"gold_500\",\"gold_100\",\"vip_month\"]");
        JSONArray results = multi.getJSONArray("resultList");
        // The pid list is echoed in request order, and resultList follows that same order index by
        // index.
        assertEquals("[\"gold_500\",\"gold_100\",\"vip_month\"]", multi.getJSONArray("marketPidList").toString());
        assertEquals("Success", results.getJSONObject(0).getString("code"));
        // The second entry, gold_100, fails because it was consumed by the earlier
        // transactionFinish.
        assertEquals("IAPV4PlayStoreFinishFail", results.getJSONObject(1).getString("code"));
        assertEquals("Success", results.getJSONObject(2).getString("code"));

        // Consumed products are gone from the store; the subscription is not consumed.
        assertEquals("IAPV4NothingToRestore", codeName(call("restore", "")));
        assertEquals(1, call("restoreSubscription", "").getJSONArray("iapv4ReceiptList").length());
    }

    @Test
    public void oneMarketWithoutBalanceChargeOrPromotedPurchase() throws Exception {
        // With a single market the selection answers success and names only Google Play.
        JSONObject selection = call("showMarketSelection", "");
        assertEquals(0, code(selection));
        assertEquals("[\"GOOGLE_PLAYSTORE\"]", selection.getJSONArray("iapV4TypeList").toString());
        for (String method : new String[] {"getBalanceInfo", "showCharge", "checkPromotePurchase"}) {
            JSONObject reply = call(method, "");
            // The method name is the assertion message, so a failure shows which of the three
            // calls did not answer -2.
            assertEquals(method, -2, code(reply));
        }
        // Even with code -2, the getBalanceInfo reply carries a balance field of 0.
        assertEquals(0, call("getBalanceInfo", "").getInt("balance"));
    }

    @Test
    public void lifecycleReachesTheMarketAndDestroyEndsTheConnection() throws Exception {
        connectAndList();
        // mPlayStore is static, hence the null target; billingClient is then read from that
        // instance.
        PlayStoreGPBL market = (PlayStoreGPBL) get(PlayStoreGPBL.class, null, "mPlayStore");
        BillingClientImpl_DeveloperPayload client = (BillingClientImpl_DeveloperPayload) get(PlayStoreGPBL.class, market, "billingClient");
        assertTrue(client.isReady());

        host.game.pause();
        // Pause and resume of the game activity reach the market and toggle its isPause flag.
        assertEquals(true, get(PlayStoreGPBL.class, market, "isPause"));
        host.game.resume();
        assertEquals(false, get(PlayStoreGPBL.class, market, "isPause"));

        // settle lets the work posted by pause, stop and destroy run before the client's state is
        // checked.
        host.game.pause().stop().destroy();
        host.settle();
        assertFalse(client.isReady());
        // The products must be queried again by a new connect.
        assertEquals("IAPV4FailMarketConnect", codeName(call("getProductInfo", "")));

        // A subscription update asked of the ended connection is answered, not thrown.
        ResultAPI[] answer = new ResultAPI[1];
        // The Java API is called directly, not through a plugin request, and the result arrives
        // through the callback.
        IAPV4.purchaseSubscriptionUpdate("vip_month", "", "", (result, receipt) -> answer[0] = result);
        // settle runs the posted callback so answer[0] is filled in before it is checked.
        host.settle();
        assertNotNull(answer[0]);
        assertFalse(answer[0].isSuccess());
    }

    @Test
    public void aPurchaseUpdateOutsideAPurchaseBecomesTheIapUpdatedEngagement() throws Exception {
        connectAndList();
        // The engagement handler is set and marked ready first, so the purchase update can be
        // delivered as an engagement.
        host.call("{\"class\":\"Promotion\",\"method\":\"setEngagementHandler\",\"targetObject\":\"Game\"}");
        host.call("{\"class\":\"Promotion\",\"method\":\"setEngagementReady\",\"targetObject\":\"Game\",\"isReady\":true}");
        // The billing library announces a purchase made in the store app.
        PlayStoreGPBL market = (PlayStoreGPBL) get(PlayStoreGPBL.class, null, "mPlayStore");
        // Response code 0 with one purchase, sent while no purchase flow is running.
        market.onPurchasesUpdated(0, java.util.Collections.singletonList(new com.android.billingclient.api.Purchase(
                "{\"productId\":\"gold_100\",\"purchaseToken\":\"t1\"}", "sig")));
        host.settle();
        boolean updated = false;
        // Scans every reply for the IAP_UPDATED event type; the or-assignment keeps updated true
        // once any reply matches.
        for (String reply : host.engine.replies) updated |= reply.contains("\"engagementEventType\":\"IAP_UPDATED\"");
        assertTrue(updated);
    }

    @Test
    public void aPurchaseAnsweredWithTwoPurchasesIsReportedOnce() throws Exception {
        connectAndList();
        PlayStoreGPBL market = (PlayStoreGPBL) get(PlayStoreGPBL.class, null, "mPlayStore");
        // The flow is launched; the billing library answers it with two purchases at once.
        host.plugin.callNative("{\"class\":\"IAPV4\",\"method\":\"purchase\",\"targetObject\":\"Game\",\"marketPid\":\"gold_100\",\"additionalInfo\":\"\"}");
        market.onPurchasesUpdated(0, java.util.Arrays.asList(
                new com.android.billingclient.api.Purchase("{\"productId\":\"gold_100\",\"purchaseToken\":\"t1\"}", "s1"),
                new com.android.billingclient.api.Purchase("{\"productId\":\"gold_500\",\"purchaseToken\":\"t2\"}", "s2")));
        host.settle();
        JSONObject bought = host.reply("purchase");
        assertEquals(0, code(bought));
        // Only the asked pid, gold_100, is reported, even though gold_500 came in the same update.
        assertEquals("gold_100", bought.getJSONObject("iapV4Receipt").getString("sku"));
    }

    @Test
    public void restoreLeavesOutAnOwnedProductTheMarketNoLongerLists() throws Exception {
        IapRoutes.addMarketProduct(host.server, ConfigurationImpl.getInstance().getAppId(), "vip_year", true);
        connectAndList();
        call("getSubscriptionProductInfo", "");
        for (String pid : new String[] {"vip_month", "vip_year"}) {
            StubPlayStore.armPurchase(pid);
            assertEquals(0, code(purchase(pid, "")));
        }
        // The next start: the IAP server no longer lists vip_year, which the player still owns.
        host.server.stop();
        set(PlayStoreGPBL.class, null, "mPlayStore", null);
        set(IAPV4Impl.class, IAPV4Impl.getInstance(), "marketAPI", null);
        host = new Host();
        // catalog registers vip_year at the store only, so the new server no longer lists it.
        catalog(host);
        signIn(host);
        connectAndList();
        JSONArray restored = call("restoreSubscription", "").getJSONArray("iapv4ReceiptList");
        assertEquals(1, restored.length());
        // Only vip_month is restored; the owned vip_year is left out.
        assertEquals("vip_month", restored.getJSONObject(0).getString("sku"));
    }

    @Test
    public void purchaseBeforeConnectAndAnUnknownPidAreRefused() throws Exception {
        // Purchase is refused with IAPV4FailMarketConnect before marketConnect has run.
        assertEquals("IAPV4FailMarketConnect", codeName(purchase("gold_100", "")));
        connectAndList();
        StubPlayStore.armPurchase("gold_999");
        // gold_999 is armed at the store but is in neither catalog, so the purchase is refused for
        // its pid.
        assertEquals("IAPV4EmptyParamMarketPID", codeName(purchase("gold_999", "")));
        // A refused purchase leaves the market free for the next one.
        StubPlayStore.armPurchase("gold_500");
        assertEquals(0, code(purchase("gold_500", "")));
    }
}
