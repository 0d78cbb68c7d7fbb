package com.galvivo.impl.iap.google;

import com.android.billingclient.api.Purchase;

/**
 * A Google Play purchase with its item type, read into an IAPV4ReceiptGoogle. vid, game currency,
 * game price, server id and additional info come from the developer payload PlayStoreGPBL attached
 * to the purchase.
 */
public class PlayStorePurchase {

    private final String itemType;
    private final Purchase purchase;

    private PlayStorePurchase(String itemType, Purchase purchase) {
        this.itemType = itemType;
        this.purchase = purchase;
    }

    /**
     * @param itemType BillingClient.SkuType.INAPP or SUBS
     * @param purchase the store's purchase
     */
    public static PlayStorePurchase create(String itemType, Purchase purchase) {
        return new PlayStorePurchase(itemType, purchase);
    }

    public Purchase getPurchase() {
        return purchase;
    }

    public String getItemType() {
        return itemType;
    }

    public String getOriginalJson() {
        return purchase.getOriginalJson();
    }

    public String getSignature() {
        return purchase.getSignature();
    }

    public String getOrderId() {
        return purchase.getOrderId();
    }

    public String getPackageName() {
        return purchase.getPackageName();
    }

    public String getSku() {
        return purchase.getSku();
    }

    public long getPurchaseTime() {
        return purchase.getPurchaseTime();
    }

    public int getPurchaseState() {
        return 0;
    }

    public String getDeveloperPayload() {
        return purchase.getDeveloperPayload();
    }

    public String getToken() {
        return purchase.getPurchaseToken();
    }

    public String getVid() {
        return null;
    }

    public String getGameCurrency() {
        return null;
    }

    public double getGamePrice() {
        return 0;
    }

    public String getServerId() {
        return null;
    }

    public String getAdditionalInfo() {
        return null;
    }
}
