package com.galvivo;

import static com.galvivo.example.Host.code;
import static com.galvivo.example.Host.codeName;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.billingclient.api.StubPlayStore;
import com.galvivo.example.Host;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.stubserver.IapRoutes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** IAP v1 (through plugin.IAP) on the Play Store stand-in: a shop "main" with two items. */
@RunWith(RobolectricTestRunner.class)
public class IAPTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        // Called before the new Host is built.
        IAPV4Test.resetMarkets();
        host = new Host();
        IAPV4Test.catalog(host);
        String app = ConfigurationImpl.getInstance().getAppId();
        // The item pairs game pid game_gold_100 with market pid gold_100, priced 0.99 USD and
        // shown as "$0.99".
        IapRoutes.addShopItem(host.server, app, "main", "game_gold_100", "gold_100", "USD", 0.99, "$0.99");
        IapRoutes.addShopItem(host.server, app, "main", "game_gold_500", "gold_500", "USD", 4.99, "$4.99");
        IAPV4Test.signIn(host);
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    private JSONObject call(String method, String params) throws Exception {
        // Delegates to the shared helper with the class fixed to "IAP".
        return IAPV4Test.call(host, "IAP", method, params);
    }

    private JSONObject purchase(String pid) throws Exception {
        // The additionalInfo "extra" is sent with every purchase, and the tests expect the receipt
        // to echo it.
        return call("purchaseReceipt", ",\"pid\":\"" + pid + "\",\"additionalInfo\":\"extra\"");
    }

    private void initializeWithShop() throws Exception {
        // Both the initialize call and the shop fetch for "main" must return code 0 before a
        // purchase is attempted.
        assertEquals(0, code(call("initialize", "")));
        assertEquals(0, code(call("getShopInfo", ",\"locationCode\":\"main\"")));
    }

    /**
     * A depth-first search of the view tree that returns the first WebView found, or null if there
     * is none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void initializeAnswersTheMarket() throws Exception {
        JSONObject reply = call("initialize", "");
        assertEquals(0, code(reply));
        // Google Play is the only market listed.
        assertEquals("[\"GOOGLE_PLAYSTORE\"]", reply.getJSONArray("iapTypeList").toString());
    }

    @Test
    public void shopInfoWithBadgeAndBalanceAndAnUnknownLocation() throws Exception {
        // Credits 300 to the signed-in account's vid, which the reply's balance must then show.
        IapRoutes.creditLebi(host.server, AuthV4Impl.getAccountV4().vid, 300);
        JSONObject reply = call("getShopInfo", ",\"locationCode\":\"main\"");
        assertEquals(0, code(reply));
        JSONObject shop = reply.getJSONObject("iapShop");
        assertEquals("main", shop.getString("locationCode"));
        assertTrue(shop.getBoolean("badgeExist"));
        JSONArray products = shop.getJSONArray("productList");
        assertEquals(2, products.length());
        // Products keep the order in which setUp added them, so index 1 is the 4.99 item.
        assertEquals("game_gold_500", products.getJSONObject(1).getString("gamePid"));
        assertEquals("gold_500", products.getJSONObject(1).getString("marketPid"));
        assertEquals(300, reply.getInt("balance"));

        JSONObject unknown = call("getShopInfo", ",\"locationCode\":\"nowhere\"");
        // An unknown location answers with a negative code and no iapShop.
        assertTrue(code(unknown) < 0);
        assertFalse(unknown.has("iapShop"));
    }

    @Test
    public void purchaseVerifiesTheReceiptThenConsumes() throws Exception {
        initializeWithShop();
        JSONObject cancelled = purchase("game_gold_100");
        // With no armed purchase, the store cancels and no receipt is returned.
        assertEquals("IAPCancelPayment", codeName(cancelled));
        assertFalse(cancelled.has("iapReceipt"));

        StubPlayStore.armPurchase("gold_100");
        JSONObject bought = purchase("game_gold_100");
        assertEquals(0, code(bought));
        JSONObject receipt = bought.getJSONObject("iapReceipt");
        // The transaction id starts with "TX-".
        assertTrue(receipt.getString("iapTransactionId").startsWith("TX-"));
        assertEquals("extra", receipt.getString("additionalInfo"));
        assertEquals("game_gold_100", receipt.getJSONObject("product").getString("gamePid"));
        // Consumed: the same item can be bought again.
        StubPlayStore.armPurchase("gold_100");
        assertEquals(0, code(purchase("game_gold_100")));
    }

    @Test
    public void purchaseBeforeInitializeAndAnUnknownPidAreRefused() throws Exception {
        // Buying before initialize is refused as IAPNotInitialized.
        assertEquals("IAPNotInitialized", codeName(purchase("game_gold_100")));
        initializeWithShop();
        // A pid that is not in the shop fails as IAPFailPayment.
        assertEquals("IAPFailPayment", codeName(purchase("game_gold_999")));
    }

    @Test
    public void restoreReceiptVerifiesAndConsumesWhatIsOwned() throws Exception {
        initializeWithShop();
        JSONObject nothing = call("restoreReceipt", "");
        assertEquals(0, code(nothing));
        // With nothing owned, restore still succeeds, with an empty receipt list.
        assertEquals(0, nothing.getJSONArray("receiptList").length());

        // A purchase left unfinished (bought through IAPV4 and not finished).
        StubPlayStore.armPurchase("gold_500");
        // The purchase goes through IAPV4 and is left unfinished, so the item stays owned.
        assertEquals(0, code(IAPV4Test.call(host, "IAPV4", "purchase", ",\"marketPid\":\"gold_500\",\"additionalInfo\":\"left\"")));
        JSONObject restored = call("restoreReceipt", "");
        assertEquals(0, code(restored));
        JSONArray receipts = restored.getJSONArray("receiptList");
        assertEquals(1, receipts.length());
        assertEquals("game_gold_500", receipts.getJSONObject(0).getJSONObject("product").getString("gamePid"));
        // The additionalInfo from the IAPV4 purchase carries over to the restored receipt.
        assertEquals("left", receipts.getJSONObject(0).getString("additionalInfo"));
        assertTrue(receipts.getJSONObject(0).getString("iapTransactionId").startsWith("TX-"));

        // Restore consumed the item, so it can be bought again through IAP.
        StubPlayStore.armPurchase("gold_500");
        assertEquals(0, code(purchase("game_gold_500")));
    }

    @Test
    public void marketSelectionPageAnswersTheChosenMarket() throws Exception {
        host.call("{\"class\":\"IAP\",\"method\":\"showMarketSelection\",\"targetObject\":\"Game\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = webView(dialog.getWindow().getDecorView());
        // The selection page is loaded as HTML through loadDataWithBaseURL, which the shadow
        // records.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("c2s://marketSelectResult?result=google"));
        assertTrue(html.contains(host.game.get().getString(R.string.hive_iap_market_selection_googleplay)));

        // Feeding the c2s result URL to the page's client acts as a click on Google Play in the
        // page.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "c2s://marketSelectResult?result=google");
        host.settle();
        JSONObject reply = host.reply("showMarketSelection");
        assertEquals(0, code(reply));
        assertEquals("[\"GOOGLE_PLAYSTORE\"]", reply.getJSONArray("iapTypeList").toString());
        // Picking a market closes the dialog.
        assertFalse(dialog.isShowing());

        // Closed without a choice.
        host.call("{\"class\":\"IAP\",\"method\":\"showMarketSelection\",\"targetObject\":\"Game\"}");
        // Dismissing the dialog without a choice answers IAPCancelPayment.
        ShadowDialog.getLatestDialog().dismiss();
        host.settle();
        assertEquals("IAPCancelPayment", codeName(host.reply("showMarketSelection")));
    }

    @Test
    public void balanceAndChargePage() throws Exception {
        // The balance is 0 before any credit.
        assertEquals(0, call("getBalanceInfo", "").getInt("balance"));
        String vid = AuthV4Impl.getAccountV4().vid;
        IapRoutes.creditLebi(host.server, vid, 500);
        assertEquals(500, call("getBalanceInfo", "").getInt("balance"));

        host.call("{\"class\":\"IAP\",\"method\":\"showCharge\",\"targetObject\":\"Game\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        String url = shadowOf(webView(dialog.getWindow().getDecorView())).getLastLoadedUrl();
        // The charge page URL is the stub's iap_lebi_charge address with the account's vid in it.
        assertTrue(url, url.startsWith(host.server.url("iap_lebi_charge")) && url.contains("vid=" + vid));
        int before = host.engine.replies.size();
        dialog.dismiss();
        // Settles up to 20 times until a new reply arrives; closing the page answers with the
        // balance.
        for (int i = 0; i < 20 && host.engine.replies.size() == before; i++) host.settle();
        JSONObject reply = host.reply("showCharge");
        assertEquals(0, code(reply));
        assertEquals(500, reply.getInt("balance"));
    }

    @Test
    public void marketStaysConnectedAcrossPauseAndResume() throws Exception {
        initializeWithShop();
        // A pause and resume of the game activity must not break the market connection for the
        // next purchase.
        host.game.pause();
        host.game.resume();
        host.settle();
        StubPlayStore.armPurchase("gold_100");
        assertEquals(0, code(purchase("game_gold_100")));
    }
}
