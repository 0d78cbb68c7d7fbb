/* Stand-in for the Play Billing library's (1.2) BillingClient: only the response codes, SKU types
 * and feature names the SDK uses. The client itself is BillingClientImpl_DeveloperPayload. */
package com.android.billingclient.api;

public abstract class BillingClient {

    /** Response codes passed to the listeners. */
    public interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** Product types. */
    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Features asked with isFeatureSupported. */
    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
        String PRICE_CHANGE_CONFIRMATION = "priceChangeConfirmation";
    }
}
