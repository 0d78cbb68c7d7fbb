package com.galvivo.impl.iapv4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.IAPV4Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common base of the IAP v4 market APIs (e.g. PlayStoreGPBL): the requests IAPV4Impl forwards to
 * a market, the activity lifecycle, and the product list shared by all markets.
 */
public abstract class BaseMarketAPI {

    /**
     * Neither field is set in this class.
     */
    protected Context context;
    protected IAPV4Impl.IAPV4Market market;
    /**
     * Set once the market's products have been queried successfully.
     */
    protected boolean isInitialized = false;

    /**
     * Products kept by internalProductInfo and internalSubscriptionProductInfo, keyed by market pid.
     */
    private final Map<String, IAPV4.IAPV4Product> productMap = new HashMap<String, IAPV4.IAPV4Product>();

    public abstract void marketConnect(IAPV4.IAPV4MarketInfoListener listener);

    public abstract void getProductInfo(IAPV4.IAPV4ProductInfoListener listener);

    public abstract void getSubscriptionProductInfo(IAPV4.IAPV4ProductInfoListener listener);

    public abstract void purchase(String marketPid, String additionalInfo, IAPV4.IAPV4PurchaseListener listener);

    public abstract void purchaseSubscriptionUpdate(String marketPid, String oldMarketPid, String additionalInfo, IAPV4.IAPV4PurchaseListener listener);

    public abstract void restore(IAPV4.IAPV4RestoreListener listener);

    public abstract void restoreSubscription(IAPV4.IAPV4RestoreListener listener);

    public abstract void transactionFinish(String marketPid, IAPV4.IAPV4TransactionFinishListener listener);

    /**
     * Product information of marketPid from the market's product list, or null.
     */
    protected IAPV4.IAPV4Product getProductInfo(String marketPid) {
        // A null pid gives null without consulting the map.
        if (marketPid == null) {
            return null;
        }
        return productMap.get(marketPid);
    }

    /**
     * Keeps the one-time products of the market's products and reports them to the listener.
     */
    protected void internalProductInfo(String marketName, IAPV4.IAPV4Product[] products, IAPV4.IAPV4ProductInfoListener listener) {
        // Without a market the pid list is null, which reports a connect failure.
        internalProductInfo(marketName, products, market != null ? market.marketPidList : null, listener);
    }

    /**
     * Keeps the subscription products of the market's products and reports them to the listener.
     */
    protected void internalSubscriptionProductInfo(String marketName, IAPV4.IAPV4Product[] products, IAPV4.IAPV4ProductInfoListener listener) {
        internalProductInfo(marketName, products, market != null ? market.marketSubscriptionPidList : null, listener);
    }

    /**
     * The products whose market pid is in pidList, in the order of pidList (the market's own
     * product list may hold both types). Fails until the market's products have been queried.
     */
    private void internalProductInfo(String marketName, IAPV4.IAPV4Product[] products, List<String> pidList, IAPV4.IAPV4ProductInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] " + marketName + " internalProductInfo");

        // Also fails when the market has no pid list. The listener must not be null; it is called
        // on every path.
        if (isInitialized == false || pidList == null) {
            LoggerImpl.wB(null, "[HiveIAP] " + marketName + " productInfo error: market is not connected.");
            listener.onIAPV4ProductInfo(new ResultAPI(ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] " + marketName + " productInfo error: market is not connected"), null, 0);
            return;
        }

        // If products repeats a market pid, the later entry wins.
        Map<String, IAPV4.IAPV4Product> found = new HashMap<String, IAPV4.IAPV4Product>();
        if (products != null) {
            for (IAPV4.IAPV4Product product : products) {
                found.put(product.marketPid, product);
            }
        }

        List<IAPV4.IAPV4Product> productList = new ArrayList<IAPV4.IAPV4Product>();
        // The result follows the order of pidList. For example, pidList [a, b, c] and products [c,
        // a] give [a, c], and b is logged. A pid listed twice appears twice.
        for (String pid : pidList) {
            IAPV4.IAPV4Product product = found.get(pid);
            if (product != null) {
                // Entries are only added, never removed, so products from earlier calls of either
                // type stay findable through getProductInfo.
                productMap.put(pid, product);
                productList.add(product);
            } else {
                LoggerImpl.iB(null, "[HiveIAP] " + marketName + " product does not exist: " + pid);
            }
        }

        // The third argument is the balance; a market without one answers 0.
        listener.onIAPV4ProductInfo(new ResultAPI(), productList, 0);
    }

    // Activity lifecycle, forwarded by IAPV4Impl; a market overrides what it needs.
    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
