package com.galvivo.impl;

import android.app.Activity;
import android.content.Intent;

import com.galvivo.IAP;

/**
 * Implementation behind IAP (in-app purchase v1): market information, shop information,
 * purchase and restore of receipts, and the Hive LeBi balance and charge screen.
 */
public class IAPImpl {

    private static final IAPImpl iapImpl = new IAPImpl();

    public static IAPImpl getInstance() {
        return iapImpl;
    }

    private IAPImpl() {
    }

    public void initialize(IAP.IAPMarketInfoListener listener) {
    }

    public void getShopInfo(String locationCode, IAP.IAPShopInfoListener listener) {
    }

    public void purchase(String productCode, String payload, IAP.IAPPurchaseReceiptListener listener) {
    }

    public void restoreRecipt(IAP.IAPRestoreReceiptListener listener) {
    }

    public void showMarketSelection(IAP.IAPMarketInfoListener listener) {
    }

    public void getBalanceInfo(IAP.IAPBalanceInfoListener listener) {
    }

    public void showCharge(IAP.IAPBalanceInfoListener listener) {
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
}
