/* Stand-in for the Play Billing library's (1.2) PurchasesUpdatedListener. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /** purchases is null unless responseCode is OK. */
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
