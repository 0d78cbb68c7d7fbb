package com.galvivo.impl;

import android.app.Activity;
import android.content.Intent;

import com.galvivo.Configuration;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.iapv4.BaseMarketAPI;
import com.galvivo.impl.iapv4.IAPV4Network;
import com.galvivo.impl.iapv4.google.PlayStoreGPBL;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation behind IAPV4 (in-app purchase v4): connects the market chosen for the app and
 * forwards product, purchase, restore and finish requests to its market API (BaseMarketAPI, e.g.
 * PlayStoreGPBL), which reports back through onPurchaseFinish, onRestoreFinish and
 * onTransactionFinish.
 */
public class IAPV4Impl {

    /**
     * Market settings handed to a market API: its one-time and subscription product ids. Both
     * lists are never null.
     */
    public static class IAPV4Market {
        /**
         * Both lists are created once, then cleared and refilled, never replaced. A market API
         * holding this object sees the new ids.
         */
        public List<String> marketPidList = new ArrayList<String>();
        public List<String> marketSubscriptionPidList = new ArrayList<String>();
    }

    /**
     * The one instance; market and marketAPI are shared by all callers.
     */
    private static final IAPV4Impl iapV4Impl = new IAPV4Impl();

    /**
     * Product ids of the connected market, refreshed by every marketConnect.
     */
    private final IAPV4Market market = new IAPV4Market();

    /**
     * Market API of the connected market; null until a market is connected.
     */
    private BaseMarketAPI marketAPI;

    public static IAPV4Impl getInstance() {
        return iapV4Impl;
    }

    private IAPV4Impl() {
    }

    /**
     * Reads the market id and pid lists from the server, then connects that market. A failed read
     * or a market other than Google Play answers an empty market list and keeps any previous
     * market API.
     */
    public void marketConnect(final IAPV4.IAPV4MarketInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] marketConnect");

        IAPV4Network.requestMarketPidList(new IAPV4Network.MarketPidListListener() {
            @Override
            public void onMarketPidList(final ResultAPI result, final int marketId, final List<String> marketPidList, final List<String> marketSubscriptionPidList) {
                // The server answer is handled on the main thread, so market and marketAPI are
                // written there.
                Android.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        List<IAPV4.IAPV4Type> marketList = new ArrayList<IAPV4.IAPV4Type>();
                        if (result.isFailure()) {
                            LoggerImpl.wB(null, "[HiveIAP] marketConnect error: " + result);
                            listener.onIAPV4MarketInfo(result, marketList);
                            return;
                        }
                        // Google Play is the one market this build can connect.
                        if (marketId != IAPV4.IAPV4Type.GOOGLE_PLAYSTORE.getValue()) {
                            LoggerImpl.wB(null, "[HiveIAP] marketConnect error: market not supported: " + marketId);
                            listener.onIAPV4MarketInfo(new ResultAPI(ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] market not supported: " + marketId), marketList);
                            return;
                        }

                        // The market object is the one the market API holds, so its lists are
                        // refreshed in place.
                        market.marketPidList.clear();
                        market.marketPidList.addAll(marketPidList);
                        market.marketSubscriptionPidList.clear();
                        market.marketSubscriptionPidList.addAll(marketSubscriptionPidList);

                        // The market API gets this same market object on every connect.
                        marketAPI = PlayStoreGPBL.getInstance(Configuration.getContext(), market);
                        marketAPI.marketConnect(listener);
                    }
                });
            }
        });
    }

    public void getProductInfo(IAPV4.IAPV4ProductInfoListener listener) {
        // Every forwarding method answers IAPV4FailMarketConnect while no market has been
        // connected.
        if (marketAPI == null) {
            listener.onIAPV4ProductInfo(notConnected("getProductInfo"), null, 0);
            return;
        }
        marketAPI.getProductInfo(listener);
    }

    public void getSubscriptionProductInfo(IAPV4.IAPV4ProductInfoListener listener) {
        if (marketAPI == null) {
            listener.onIAPV4ProductInfo(notConnected("getSubscriptionProductInfo"), null, 0);
            return;
        }
        marketAPI.getSubscriptionProductInfo(listener);
    }

    public void purchase(String marketPid, String additionalInfo, IAPV4.IAPV4PurchaseListener listener) {
        if (marketAPI == null) {
            // Sent through onPurchaseFinish, so the failure is logged and answered the same way as
            // a market result.
            onPurchaseFinish(notConnected("purchase"), null, listener);
            return;
        }
        marketAPI.purchase(marketPid, additionalInfo, listener);
    }

    public void purchaseSubscriptionUpdate(String marketPid, String oldMarketPid, String additionalInfo, IAPV4.IAPV4PurchaseListener listener) {
        if (marketAPI == null) {
            onPurchaseFinish(notConnected("purchaseSubscriptionUpdate"), null, listener);
            return;
        }
        marketAPI.purchaseSubscriptionUpdate(marketPid, oldMarketPid, additionalInfo, listener);
    }

    public void restore(IAPV4.IAPV4RestoreListener listener) {
        if (marketAPI == null) {
            onRestoreFinish(notConnected("restore"), null, listener);
            return;
        }
        marketAPI.restore(listener);
    }

    public void restoreSubscription(IAPV4.IAPV4RestoreListener listener) {
        if (marketAPI == null) {
            onRestoreFinish(notConnected("restoreSubscription"), null, listener);
            return;
        }
        marketAPI.restoreSubscription(listener);
    }

    public void transactionFinish(String marketPid, IAPV4.IAPV4TransactionFinishListener listener) {
        if (marketAPI == null) {
            onTransactionFinish(notConnected("transactionFinish"), marketPid, null, listener);
            return;
        }
        marketAPI.transactionFinish(marketPid, listener);
    }

    /**
     * Finishes the pids one after another, in the order given, and answers all results at once,
     * lined up with the pids.
     */
    public void transactionMultiFinish(final List<String> marketPidList, final IAPV4.IAPV4TransactionMultiFinishListener listener) {
        // The pids are copied, so changes the caller makes to its list cannot shift the indexes. A
        // null list finishes nothing and answers empty lists at once.
        final List<String> pids = marketPidList != null ? new ArrayList<String>(marketPidList) : new ArrayList<String>();
        finishNext(pids, new ArrayList<ResultAPI>(), listener);
    }

    private void finishNext(final List<String> pids, final List<ResultAPI> results, final IAPV4.IAPV4TransactionMultiFinishListener listener) {
        // results.size() is the index of the next pid. For pids [a, b]: a is finished, then b,
        // then both results are answered. A failure does not stop the chain; it is recorded in its
        // place.
        if (results.size() >= pids.size()) {
            listener.onIAPV4TransacionMultiFinish(results, pids);
            return;
        }
        transactionFinish(pids.get(results.size()), new IAPV4.IAPV4TransactionFinishListener() {
            @Override
            public void onIAPV4TransacionFinish(ResultAPI result, String marketPid) {
                results.add(result);
                finishNext(pids, results, listener);
            }
        });
    }

    /**
     * The one market is Google Play, so there is nothing to choose.
     */
    public void showMarketSelection(IAPV4.IAPV4MarketInfoListener listener) {
        // Answered at once, on the caller's thread.
        List<IAPV4.IAPV4Type> marketList = new ArrayList<IAPV4.IAPV4Type>();
        marketList.add(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE);
        listener.onIAPV4MarketInfo(new ResultAPI(), marketList);
    }

    // Google Play has no balance, charge screen or promoted purchase.
    public void getBalanceInfo(IAPV4.IAPV4BalanceInfoListener listener) {
        listener.onIAPV4Balance(notSupported("getBalanceInfo"), 0);
    }

    public void showCharge(IAPV4.IAPV4BalanceInfoListener listener) {
        listener.onIAPV4Balance(notSupported("showCharge"), 0);
    }

    public void checkPromotePurchase(IAPV4.IAPV4CheckPromotePurchaseListener listener) {
        listener.onIAPV4CheckPromotePurchase(notSupported("checkPromotePurchase"), null);
    }

    private static ResultAPI notConnected(String api) {
        LoggerImpl.wB(null, "[HiveIAP] " + api + " error: call marketConnect first.");
        return new ResultAPI(ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] " + api + " error: call marketConnect first");
    }

    private static ResultAPI notSupported(String api) {
        return new ResultAPI(ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] " + api + " is not supported by Google Play");
    }

    /**
     * Called by the market API when a purchase ends; receipt is null unless it succeeded.
     */
    public void onPurchaseFinish(ResultAPI result, IAPV4.IAPV4Receipt receipt, IAPV4.IAPV4PurchaseListener listener) {
        // With a null listener the result is only logged.
        LoggerImpl.iB(null, "[HiveIAP] onPurchaseFinish: " + result);
        if (listener != null) {
            listener.onIAPV4Purchase(result, receipt);
        }
    }

    /**
     * Called by the market API when a restore ends; receipts is null on failure.
     */
    public void onRestoreFinish(ResultAPI result, List<IAPV4.IAPV4Receipt> receipts, IAPV4.IAPV4RestoreListener listener) {
        LoggerImpl.iB(null, "[HiveIAP] onRestoreFinish: " + result);
        if (listener != null) {
            listener.onIAPV4Restore(result, receipts);
        }
    }

    /**
     * Called by the market API when a transaction finish ends; receipt may be null.
     */
    public void onTransactionFinish(ResultAPI result, String marketPid, IAPV4.IAPV4Receipt receipt, IAPV4.IAPV4TransactionFinishListener listener) {
        // Only result and pid reach the listener; receipt is only passed along to this method.
        LoggerImpl.iB(null, "[HiveIAP] onTransactionFinish: " + marketPid + ", " + result);
        if (listener != null) {
            listener.onIAPV4TransacionFinish(result, marketPid);
        }
    }

    // Activity lifecycle (called from HiveActivity): forwarded to the connected market's API.
    public void onStart(Activity activity) {
    }

    /**
     * With no connected market there is nothing to forward.
     */
    public void onResume(Activity activity) {
        if (marketAPI != null) {
            marketAPI.onResume(activity);
        }
    }

    public void onPause(Activity activity) {
        if (marketAPI != null) {
            marketAPI.onPause(activity);
        }
    }

    public void onDestroy(Activity activity) {
        if (marketAPI != null) {
            marketAPI.onDestroy(activity);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (marketAPI != null) {
            marketAPI.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
