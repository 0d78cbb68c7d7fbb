package com.galvivo.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galvivo.HiveActivity;
import com.galvivo.IAP;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.iap.IAPWebViewDialog;
import com.galvivo.impl.iapv4.IAPV4Network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implementation behind IAP (in-app purchase v1): market information, shop information,
 * purchase and restore of receipts, and the Hive LeBi balance and charge screen.
 * The market is the one IAPV4Impl connects (Google Play); the IAP server gives the shops and a
 * transaction id for each verified receipt, after which the item is consumed.
 */
public class IAPImpl {

    /**
     * The one instance, so isInitialized and shopProducts are shared by every caller of the IAP v1
     * API.
     */
    private static final IAPImpl iapImpl = new IAPImpl();

    /**
     * Set once initialize connected the market and read its products.
     */
    private boolean isInitialized = false;

    /**
     * Products of the shops read by getShopInfo, keyed by game pid.
     */
    private final Map<String, IAP.IAPProduct> shopProducts = new HashMap<String, IAP.IAPProduct>();

    public static IAPImpl getInstance() {
        return iapImpl;
    }

    private IAPImpl() {
    }

    /**
     * Connects the market through IAPV4Impl and reads its products, so that a purchase can find
     * them.
     */
    public void initialize(final IAP.IAPMarketInfoListener listener) {
        // isInitialized becomes true only when both the market connect and the product read
        // succeed. A failed connect clears it, so a later purchase or restore answers
        // IAPNotInitialized. Either way the listener gets the markets of the connect, converted to
        // v1 types.
        IAPV4Impl.getInstance().marketConnect(new IAPV4.IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(ResultAPI result, final List<IAPV4.IAPV4Type> markets) {
                if (!result.isSuccess()) {
                    isInitialized = false;
                    listener.onIAPMarketInfo(result, toIAPTypes(markets));
                    return;
                }
                IAPV4Impl.getInstance().getProductInfo(new IAPV4.IAPV4ProductInfoListener() {
                    @Override
                    public void onIAPV4ProductInfo(ResultAPI productResult, List<IAPV4.IAPV4Product> products, int balance) {
                        // A later initialize whose product read fails turns purchase and restore
                        // off again.
                        isInitialized = productResult.isSuccess();
                        listener.onIAPMarketInfo(productResult, toIAPTypes(markets));
                    }
                });
            }
        });
    }

    /**
     * Reads the shop of locationCode from the IAP server, with the badge and the player's balance.
     */
    public void getShopInfo(final String locationCode, final IAP.IAPShopInfoListener listener) {
        // If filling the body throws, the exception is only logged and the request is still sent
        // with the fields put so far.
        JSONObject data = requestBody();
        try {
            data.put("location_code", IAPV4Network.checkNull(locationCode));
        } catch (Exception e) {
            LoggerImpl.wB(null, "[HiveIAP] shop info body exception: " + e.toString());
        }

        // request answers on the main thread, so shopProducts is written on the main thread here.
        request(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP) + "/shop/info", data, new ServerListener() {
            @Override
            public void onServer(ResultAPI result, JSONObject json) {
                if (!result.isSuccess()) {
                    listener.onIAPShopInfo(result, null, 0);
                    return;
                }
                try {
                    // Products of every shop read are kept together. A game pid seen again is
                    // replaced by the newer shop's product. A parse error partway through keeps
                    // the products put before it but answers CommonUnknown with no shop.
                    IAP.IAPShop shop = new IAP.IAPShop(json.getJSONObject("shop").toString());
                    for (IAP.IAPProduct product : shop.productList) {
                        shopProducts.put(product.gamePid, product);
                    }
                    // optInt gives 0 when "balance" is missing or not a number.
                    listener.onIAPShopInfo(result, shop, json.optInt("balance"));
                } catch (Exception e) {
                    listener.onIAPShopInfo(new ResultAPI(ResultAPI.Code.CommonUnknown, "[HiveIAP] shop info response error: " + e.toString()), null, 0);
                }
            }
        });
    }

    /**
     * Buys the market product the shop gives for the game pid productCode; the receipt is verified
     * by the IAP server (which gives the transaction id) and the item is then consumed.
     */
    public void purchase(String productCode, String payload, final IAP.IAPPurchaseReceiptListener listener) {
        // A purchase needs initialize and a getShopInfo whose shop holds productCode. The lookup
        // is by game pid, and the market is asked for the shop product's market pid.
        if (!isInitialized) {
            LoggerImpl.wB(null, "[HiveIAP] purchase error: call initialize first.");
            listener.onIAPPurchaseReceipt(new ResultAPI(ResultAPI.Code.IAPNotInitialized, "[HiveIAP] purchase error: call initialize first"), null);
            return;
        }
        final IAP.IAPProduct product = shopProducts.get(productCode);
        if (product == null) {
            LoggerImpl.wB(null, "[HiveIAP] purchase error: no shop product for pid: " + productCode);
            listener.onIAPPurchaseReceipt(new ResultAPI(ResultAPI.Code.IAPFailPayment, "[HiveIAP] purchase error: no shop product for pid: " + productCode), null);
            return;
        }

        IAPV4Impl.getInstance().purchase(product.marketPid, payload, new IAPV4.IAPV4PurchaseListener() {
            @Override
            public void onIAPV4Purchase(ResultAPI result, IAPV4.IAPV4Receipt receipt) {
                // A success with no receipt is answered as a failure, with the v4 code mapped to
                // its v1 code.
                if (!result.isSuccess() || receipt == null) {
                    listener.onIAPPurchaseReceipt(toIAPResult(result), null);
                    return;
                }
                verifyAndConsume(product, receipt, new ReceiptListener() {
                    @Override
                    public void onReceipt(ResultAPI verifyResult, IAP.IAPReceipt iapReceipt) {
                        listener.onIAPPurchaseReceipt(verifyResult, iapReceipt);
                    }
                });
            }
        });
    }

    /**
     * The owned purchases, each verified and consumed like a purchase. Nothing owned answers
     * success with no receipts.
     */
    public void restoreRecipt(final IAP.IAPRestoreReceiptListener listener) {
        if (!isInitialized) {
            LoggerImpl.wB(null, "[HiveIAP] restore error: call initialize first.");
            listener.onIAPRestoreReceipt(new ResultAPI(ResultAPI.Code.IAPNotInitialized, "[HiveIAP] restore error: call initialize first"), null);
            return;
        }
        IAPV4Impl.getInstance().restore(new IAPV4.IAPV4RestoreListener() {
            @Override
            public void onIAPV4Restore(ResultAPI result, List<IAPV4.IAPV4Receipt> receipts) {
                // Nothing owned is a success with an empty array, not null.
                if (result.code == ResultAPI.Code.IAPV4NothingToRestore) {
                    listener.onIAPRestoreReceipt(new ResultAPI(), new IAP.IAPReceipt[0]);
                    return;
                }
                if (!result.isSuccess() || receipts == null) {
                    listener.onIAPRestoreReceipt(toIAPResult(result), null);
                    return;
                }
                // Receipts are verified one at a time, in the market's order.
                restoreNext(receipts, new ArrayList<IAP.IAPReceipt>(), listener);
            }
        });
    }

    private void restoreNext(final List<IAPV4.IAPV4Receipt> receipts, final List<IAP.IAPReceipt> restored, final IAP.IAPRestoreReceiptListener listener) {
        // restored.size() is both the count so far and the index of the next receipt. With 3
        // receipts, indexes 0, 1 and 2 are verified, then size 3 answers all three. The first
        // failed verify answers that result with null and stops; receipts after it are not
        // verified or consumed.
        if (restored.size() >= receipts.size()) {
            listener.onIAPRestoreReceipt(new ResultAPI(), restored.toArray(new IAP.IAPReceipt[restored.size()]));
            return;
        }
        IAPV4.IAPV4Receipt receipt = receipts.get(restored.size());
        String marketPid = receipt.product != null ? receipt.product.marketPid : null;
        IAP.IAPProduct product = null;
        // Finds the shop product by market pid. If several share it, the last one met in map order
        // is used. If none does, product stays null and verifyAndConsume goes on without a game
        // pid.
        for (IAP.IAPProduct shopProduct : shopProducts.values()) {
            if (shopProduct.marketPid.equals(marketPid)) {
                product = shopProduct;
            }
        }
        verifyAndConsume(product, receipt, new ReceiptListener() {
            @Override
            public void onReceipt(ResultAPI result, IAP.IAPReceipt iapReceipt) {
                if (!result.isSuccess()) {
                    listener.onIAPRestoreReceipt(result, null);
                    return;
                }
                restored.add(iapReceipt);
                restoreNext(receipts, restored, listener);
            }
        });
    }

    /**
     * Shows the market selection page and answers the market chosen there.
     */
    public void showMarketSelection(final IAP.IAPMarketInfoListener listener) {
        // The dialog's close string picks the market: "google" or "lebi". Anything else, including
        // closing with no choice, answers IAPCancelPayment with an empty list.
        IAPWebViewDialog.showMarketSelection(HiveActivity.getRecentActivity(), new IAPWebViewDialog.IAPWebViewDialogListener() {
            @Override
            public void onIAPWebViewDialogClosed(String result) {
                List<IAP.IAPType> markets = new ArrayList<IAP.IAPType>();
                if ("google".equals(result)) {
                    markets.add(IAP.IAPType.GOOGLE_PLAYSTORE);
                } else if ("lebi".equals(result)) {
                    markets.add(IAP.IAPType.HIVE_LEBI);
                } else {
                    listener.onIAPMarketInfo(new ResultAPI(ResultAPI.Code.IAPCancelPayment, "[HiveIAP] market selection closed"), markets);
                    return;
                }
                listener.onIAPMarketInfo(new ResultAPI(), markets);
            }
        });
    }

    /**
     * The player's Hive LeBi balance from the LeBi billing server.
     */
    public void getBalanceInfo(final IAP.IAPBalanceInfoListener listener) {
        // Same appid and vid body as the IAP server requests, but posted to the LeBi API URL.
        request(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP_LEBI_API) + "/balance", requestBody(), new ServerListener() {
            @Override
            public void onServer(ResultAPI result, JSONObject json) {
                // Balance is read only on success; a failure answers 0.
                listener.onIAPBalance(result, result.isSuccess() ? json.optInt("balance") : 0);
            }
        });
    }

    /**
     * Shows the LeBi charge page; when it is closed, answers the balance.
     */
    public void showCharge(final IAP.IAPBalanceInfoListener listener) {
        // A player who is not signed in sends an empty vid rather than leaving the parameter out.
        AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();
        String url = Uri.parse(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP_LEBI_WEB)).buildUpon()
                .appendQueryParameter("appid", ConfigurationImpl.getInstance().getAppId())
                .appendQueryParameter("vid", account != null && account.vid != null ? account.vid : "")
                .build().toString();
        IAPWebViewDialog.showUrl(HiveActivity.getRecentActivity(), url, new IAPWebViewDialog.IAPWebViewDialogListener() {
            @Override
            public void onIAPWebViewDialogClosed(String result) {
                // The close string is ignored: the balance is read again however the page was
                // left, so the game sees any charge.
                getBalanceInfo(listener);
            }
        });
    }

    // Activity lifecycle (called from HiveActivity); IAP v1 has nothing to do on these events.
    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * Answer of verifyAndConsume: a receipt with the server's transaction id, or a failure with
     * null.
     */
    private interface ReceiptListener {
        void onReceipt(ResultAPI result, IAP.IAPReceipt iapReceipt);
    }

    /**
     * The answer of request, always on the main thread.
     */
    private interface ServerListener {
        /**
         * json is the server's answer; result fails on a network error or a non-zero "code".
         */
        void onServer(ResultAPI result, JSONObject json);
    }

    /**
     * Has the IAP server verify the receipt and give its transaction id, then consumes the item.
     * An item whose receipt was not verified stays owned, so a later restore can verify it again.
     */
    private void verifyAndConsume(final IAP.IAPProduct product, final IAPV4.IAPV4Receipt receipt, final ReceiptListener listener) {
        // The market pid comes from the receipt, not from product, so a restored receipt with no
        // shop product still names the item to verify and consume.
        final String marketPid = receipt.product != null ? receipt.product.marketPid : null;
        JSONObject data = requestBody();
        try {
            // market_id is the numeric value of the receipt's v4 market type.
            data.put("market_id", receipt.type.getValue());
            data.put("game_pid", IAPV4Network.checkNull(product != null ? product.gamePid : null));
            data.put("market_pid", IAPV4Network.checkNull(marketPid));
            data.put("hiveiap_receipt", IAPV4Network.checkNull(receipt.hiveiapReceipt));
            data.put("additional_info", IAPV4Network.checkNull(receipt.additionalInfo));
        } catch (Exception e) {
            LoggerImpl.wB(null, "[HiveIAP] receipt verify body exception: " + e.toString());
        }

        request(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP) + "/receipt/verify", data, new ServerListener() {
            @Override
            public void onServer(ResultAPI result, JSONObject json) {
                if (!result.isSuccess()) {
                    // Any network or server failure reads as IAPFailPayment. The item is not
                    // consumed, so it stays for a later restore.
                    listener.onReceipt(new ResultAPI(ResultAPI.Code.IAPFailPayment, "[HiveIAP] receipt verify error: " + result.message), null);
                    return;
                }
                final IAP.IAPReceipt iapReceipt = new IAP.IAPReceipt(product, json.optString("iap_transaction_id"), receipt.additionalInfo);
                // Consumed only after the server gave a transaction id. Consuming first would drop
                // an item whose verify then failed.
                IAPV4Impl.getInstance().transactionFinish(marketPid, new IAPV4.IAPV4TransactionFinishListener() {
                    @Override
                    public void onIAPV4TransacionFinish(ResultAPI finishResult, String pid) {
                        // The transaction id is already given; an item left unconsumed comes back
                        // through restore with the same id.
                        if (!finishResult.isSuccess()) {
                            LoggerImpl.wB(null, "[HiveIAP] consume error: " + finishResult);
                        }
                        listener.onReceipt(new ResultAPI(), iapReceipt);
                    }
                });
            }
        });
    }

    /**
     * appid and the signed-in player's vid, the start of every IAP v1 request.
     */
    private static JSONObject requestBody() {
        // Built fresh for every request, so a change of signed-in player applies to the next
        // request.
        JSONObject data = new JSONObject();
        try {
            AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();
            data.put("appid", IAPV4Network.checkNull(ConfigurationImpl.getInstance().getAppId()));
            data.put("vid", IAPV4Network.checkNull(account != null ? account.vid : null));
        } catch (Exception e) {
            LoggerImpl.wB(null, "[HiveIAP] request body exception: " + e.toString());
        }
        return data;
    }

    /**
     * Posts data to url and answers on the main thread.
     */
    private static void request(String url, JSONObject data, final ServerListener listener) {
        // HttpClient answers on its own thread; the answer is handed to the main thread below.
        new HttpClient(url).requestHttp(data, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI httpResult, HttpClient.HttpClientResponse response) {
                ResultAPI result = httpResult;
                JSONObject json = new JSONObject();
                // On an HTTP failure the HTTP result passes through and json stays an empty
                // object. Listeners can call opt methods on it without a null check.
                if (httpResult.isSuccess()) {
                    try {
                        json = new JSONObject(response.content);
                        // A missing "code" reads as -1, so only an explicit 0 counts as success.
                        if (json.optInt("code", -1) != 0) {
                            result = new ResultAPI(ResultAPI.INVALID_PARAMETER, ResultAPI.Code.CommonInvalidParameter, "[HiveIAP] server error: " + json.optString("message"));
                        }
                    } catch (Exception e) {
                        result = new ResultAPI(ResultAPI.Code.CommonUnknown, "[HiveIAP] server response error: " + e.toString());
                    }
                }
                final ResultAPI answer = result;
                final JSONObject answerJson = json;
                Android.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onServer(answer, answerJson);
                    }
                });
            }
        });
    }

    private static List<IAP.IAPType> toIAPTypes(List<IAPV4.IAPV4Type> markets) {
        List<IAP.IAPType> types = new ArrayList<IAP.IAPType>();
        if (markets != null) {
            for (IAPV4.IAPV4Type market : markets) {
                for (IAP.IAPType type : IAP.IAPType.values()) {
                    // Matched by numeric value. A v4 type with no v1 type of the same value is
                    // dropped, so the list can be shorter than markets.
                    if (type.getValue() == market.getValue()) {
                        types.add(type);
                    }
                }
            }
        }
        return types;
    }

    /**
     * The v1 code for a v4 purchase result (cancel, need restore, failed payment, launch error);
     * other failures read as a failed payment.
     */
    private static ResultAPI toIAPResult(ResultAPI result) {
        ResultAPI.Code code;
        switch (result.code) {
            case Success:
                // Success is passed on unchanged.
                return result;
            case IAPV4CancelPayment:
                code = ResultAPI.Code.IAPCancelPayment;
                break;
            case IAPV4NeedRestore:
                code = ResultAPI.Code.IAPNeedRestore;
                break;
            case IAPV4PlayStoreLaunchPurchaseFlowException:
                code = ResultAPI.Code.IAPPlayStoreLaunchPurchaseFlowException;
                break;
            default:
                code = ResultAPI.Code.IAPFailPayment;
                break;
        }
        // The v4 message is kept so the cause still shows under the v1 code.
        return new ResultAPI(code.getErrorCode(), code, result.message);
    }
}
