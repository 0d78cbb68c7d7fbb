/* Stand-in for the Play Billing library's (1.2) BillingClientImpl variant that sends a developer
 * payload with the billing flow. It talks to StubPlayStore instead of Google Play: product details
 * come from the StubPlayStore catalog, and a billing flow is cancelled unless a test armed a
 * purchase with StubPlayStore.armPurchase. Answers arrive on the main thread. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClientImpl_DeveloperPayload extends BillingClient {

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready = false;
    private boolean ended = false;

    public BillingClientImpl_DeveloperPayload(Context context, int childDirected, int underAgeOfConsent, PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /** Answers onBillingSetupFinished(OK) on the main thread. */
    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
        ended = true;
    }

    /** OK for subscriptions and subscription updates, FEATURE_NOT_SUPPORTED otherwise. */
    public int isFeatureSupported(String feature) {
        if (FeatureType.SUBSCRIPTIONS.equals(feature) || FeatureType.SUBSCRIPTIONS_UPDATE.equals(feature)) {
            return BillingResponse.OK;
        }
        return BillingResponse.FEATURE_NOT_SUPPORTED;
    }

    /** The owned purchases of skuType; SERVICE_DISCONNECTED with no list once the connection ended. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // The library also gives SERVICE_DISCONNECTED before setup has finished; this stub answers
        // OK until endConnection.
        if (ended) return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        return new Purchase.PurchasesResult(BillingResponse.OK, StubPlayStore.ownedPurchases(skuType));
    }

    /** Answers the catalog entries matching the params' SKUs and type. */
    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(BillingResponse.OK, StubPlayStore.findProducts(params.skusList, params.skuType));
            }
        });
    }

    /**
     * Answers the PurchasesUpdatedListener: ITEM_ALREADY_OWNED for an owned one-time product, OK
     * with one purchase carrying developerPayload when the SKU was armed, USER_CANCELED otherwise.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params, final String developerPayload) {
        final String packageName = activity.getPackageName();
        final String sku = params.skuDetails.getSku();
        final String type = params.skuDetails.getType();
        final String oldSku = params.oldSku;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (SkuType.INAPP.equals(type) && StubPlayStore.isOwned(type, sku)) {
                    purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.ITEM_ALREADY_OWNED, null);
                } else if (StubPlayStore.takeArmed(sku)) {
                    List<Purchase> purchases = new ArrayList<Purchase>();
                    purchases.add(StubPlayStore.buy(packageName, sku, type, developerPayload, oldSku));
                    purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.OK, purchases);
                } else {
                    purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                }
            }
        });
        // This is OK even when not connected; the library answers SERVICE_DISCONNECTED then.
        return BillingResponse.OK;
    }

    /** Removes the owned purchase with purchaseToken: OK, or ITEM_NOT_OWNED for an unknown token. */
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int responseCode = StubPlayStore.consume(purchaseToken) ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
                listener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }
}
