/* Stand-in for the Play Billing library's (1.2) BillingFlowParams: the product to buy and, for a
 * subscription change, the SKU it replaces. */
package com.android.billingclient.api;

public class BillingFlowParams {

    /** How the remaining time of a replaced subscription is settled. */
    public interface ProrationMode {
        /**
         * Only this mode is defined here; the library also defines the other proration modes.
         */
        int IMMEDIATE_WITH_TIME_PRORATION = 1;
    }

    SkuDetails skuDetails;
    String accountId;
    String oldSku;
    int replaceSkusProrationMode;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setAccountId(String accountId) {
            params.accountId = accountId;
            return this;
        }

        public Builder setOldSku(String oldSku) {
            params.oldSku = oldSku;
            return this;
        }

        public Builder setReplaceSkusProrationMode(int replaceSkusProrationMode) {
            params.replaceSkusProrationMode = replaceSkusProrationMode;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
