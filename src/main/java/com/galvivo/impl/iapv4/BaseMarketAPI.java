package com.galvivo.impl.iapv4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galvivo.IAPV4;
import com.galvivo.impl.IAPV4Impl;

/**
 * Common base of the IAP v4 market APIs (e.g. PlayStoreGPBL): the requests IAPV4Impl forwards to
 * a market, the activity lifecycle, and the product list shared by all markets.
 */
public abstract class BaseMarketAPI {

    protected Context context;
    protected IAPV4Impl.IAPV4Market market;
    /**
     * Set once the market's products have been queried successfully.
     */
    protected boolean isInitialized = false;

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
        return null;
    }

    /**
     * Keeps the one-time products of the market's products and reports them to the listener.
     */
    protected void internalProductInfo(String marketName, IAPV4.IAPV4Product[] products, IAPV4.IAPV4ProductInfoListener listener) {
    }

    /**
     * Keeps the subscription products of the market's products and reports them to the listener.
     */
    protected void internalSubscriptionProductInfo(String marketName, IAPV4.IAPV4Product[] products, IAPV4.IAPV4ProductInfoListener listener) {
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
