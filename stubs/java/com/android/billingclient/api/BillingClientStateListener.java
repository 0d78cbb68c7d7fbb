/* Stand-in for the Play Billing library's (1.2) BillingClientStateListener. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
