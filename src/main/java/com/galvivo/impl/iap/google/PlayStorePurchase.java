package com.galvivo.impl.iap.google;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.galvivo.impl.iapv4.google.PlayStoreGPBL;

import org.json.JSONObject;

/**
 * A Google Play purchase with its item type, read into an IAPV4ReceiptGoogle. vid, game currency,
 * game price, server id and additional info come from the developer payload PlayStoreGPBL attached
 * to the purchase.
 */
public class PlayStorePurchase {

    private final String itemType;
    private final Purchase purchase;

    /**
     * Instances are made through create(); the purchase is kept as given.
     */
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

    /**
     * The purchase state in the purchase JSON (the store's Purchase has no getter for it).
     */
    public int getPurchaseState() {
        try {
            // A missing key or unreadable JSON gives 0, the same value as a state of 0.
            return new JSONObject(purchase.getOriginalJson()).optInt("purchaseState");
        } catch (Exception e) {
            return 0;
        }
    }

    public String getDeveloperPayload() {
        return purchase.getDeveloperPayload();
    }

    public String getToken() {
        return purchase.getPurchaseToken();
    }

    public String getVid() {
        return payloadString("vid");
    }

    public String getGameCurrency() {
        return payloadString("game_currency");
    }

    public double getGamePrice() {
        JSONObject payload = getPayload();
        // 0 when there is no payload, the payload is not JSON, or it has no game_price.
        return payload != null ? payload.optDouble("game_price", 0) : 0;
    }

    public String getServerId() {
        return payloadString("server_id");
    }

    public String getAdditionalInfo() {
        return payloadString(PlayStoreGPBL.JSONTOKEN_ADDITIONAL_INFO);
    }

    /**
     * The developer payload as JSON, or null when the purchase carries none or it is not JSON.
     */
    private JSONObject getPayload() {
        // The payload is parsed again on every call; nothing is cached.
        String developerPayload = purchase.getDeveloperPayload();
        if (TextUtils.isEmpty(developerPayload)) {
            return null;
        }
        try {
            return new JSONObject(developerPayload);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A payload value as text; a missing key or JSON null gives null.
     */
    private String payloadString(String key) {
        JSONObject payload = getPayload();
        // isNull is true both for a missing key and for JSON null, so both give null rather than
        // an empty string.
        if (payload == null || payload.isNull(key)) {
            return null;
        }
        // Non-string values come back as their text, so 12 gives "12".
        return payload.optString(key);
    }
}
