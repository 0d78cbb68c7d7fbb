/*
 * Wraps Google Play's SkuDetails as an IAPV4Product by copying its id, currency, price, formatted
 * price, title, description and JSON into the base class. It keeps the SkuDetails so the store
 * getters read straight from it.
 */
package com.galvivo.impl.iap.google;

import com.android.billingclient.api.SkuDetails;
import com.galvivo.IAPV4;

/**
 * A Google Play product: the store's SkuDetails, shown to the game as an IAPV4Product.
 */
public class PlayStoreProduct extends IAPV4.IAPV4Product {

    private final SkuDetails skuDetails;

    public PlayStoreProduct(SkuDetails skuDetails) {
        // The base price is in currency units: 1990000 micros / 1000000.0 gives 1.99.
        super(skuDetails.getSku(), skuDetails.getPriceCurrencyCode(), skuDetails.getPriceAmountMicros() / 1000000.0,
                skuDetails.getPrice(), skuDetails.getTitle(), skuDetails.getDescription(), skuDetails.getOriginalJson());
        this.skuDetails = skuDetails;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getProductId() {
        return skuDetails.getSku();
    }

    /**
     * Item type: BillingClient.SkuType.INAPP or SUBS.
     */
    public String getType() {
        return skuDetails.getType();
    }

    public String getPriceCurrencyCode() {
        return skuDetails.getPriceCurrencyCode();
    }

    public long getPriceAmountMicros() {
        return skuDetails.getPriceAmountMicros();
    }
}
