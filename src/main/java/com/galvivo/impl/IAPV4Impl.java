package com.galvivo.impl;

import android.app.Activity;
import android.content.Intent;

import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.impl.iapv4.BaseMarketAPI;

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
        public List<String> marketPidList = new ArrayList<String>();
        public List<String> marketSubscriptionPidList = new ArrayList<String>();
    }

    private static final IAPV4Impl iapV4Impl = new IAPV4Impl();

    /**
     * Market API of the connected market; null until a market is connected.
     */
    private BaseMarketAPI marketAPI;

    public static IAPV4Impl getInstance() {
        return iapV4Impl;
    }

    private IAPV4Impl() {
    }

    public void marketConnect(IAPV4.IAPV4MarketInfoListener listener) {
    }

    public void getProductInfo(IAPV4.IAPV4ProductInfoListener listener) {
    }

    public void getSubscriptionProductInfo(IAPV4.IAPV4ProductInfoListener listener) {
    }

    public void purchase(String marketPid, String additionalInfo, IAPV4.IAPV4PurchaseListener listener) {
    }

    public void purchaseSubscriptionUpdate(String marketPid, String oldMarketPid, String additionalInfo, IAPV4.IAPV4PurchaseListener listener) {
    }

    public void restore(IAPV4.IAPV4RestoreListener listener) {
    }

    public void restoreSubscription(IAPV4.IAPV4RestoreListener listener) {
    }

    public void transactionFinish(String marketPid, IAPV4.IAPV4TransactionFinishListener listener) {
    }

    public void transactionMultiFinish(List<String> marketPidList, IAPV4.IAPV4TransactionMultiFinishListener listener) {
    }

    public void showMarketSelection(IAPV4.IAPV4MarketInfoListener listener) {
    }

    public void getBalanceInfo(IAPV4.IAPV4BalanceInfoListener listener) {
    }

    public void showCharge(IAPV4.IAPV4BalanceInfoListener listener) {
    }

    public void checkPromotePurchase(IAPV4.IAPV4CheckPromotePurchaseListener listener) {
    }

    /**
     * Called by the market API when a purchase ends; receipt is null unless it succeeded.
     */
    public void onPurchaseFinish(ResultAPI result, IAPV4.IAPV4Receipt receipt, IAPV4.IAPV4PurchaseListener listener) {
    }

    /**
     * Called by the market API when a restore ends; receipts is null on failure.
     */
    public void onRestoreFinish(ResultAPI result, List<IAPV4.IAPV4Receipt> receipts, IAPV4.IAPV4RestoreListener listener) {
    }

    /**
     * Called by the market API when a transaction finish ends; receipt may be null.
     */
    public void onTransactionFinish(ResultAPI result, String marketPid, IAPV4.IAPV4Receipt receipt, IAPV4.IAPV4TransactionFinishListener listener) {
    }

    // Activity lifecycle (called from HiveActivity): forwarded to the connected market's API.
    public void onStart(Activity activity) {
    }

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
