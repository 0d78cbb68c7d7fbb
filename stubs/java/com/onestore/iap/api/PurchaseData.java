/* Stand-in for the OneStore IAP API's PurchaseData: a plain holder of one purchase's values. */
package com.onestore.iap.api;

public class PurchaseData {

    private final String orderId;
    private final String packageName;
    private final String productId;
    private final long purchaseTime;
    private final String developerPayload;
    private final String purchaseId;
    private final int purchaseState;
    private final int recurringState;
    private final String purchaseData;
    private final String signature;

    public PurchaseData(String orderId, String packageName, String productId, long purchaseTime,
                        String developerPayload, String purchaseId, int purchaseState,
                        int recurringState, String purchaseData, String signature) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
        this.purchaseId = purchaseId;
        this.purchaseState = purchaseState;
        this.recurringState = recurringState;
        this.purchaseData = purchaseData;
        this.signature = signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProductId() {
        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public int getRecurringState() {
        return recurringState;
    }

    /** The original purchase JSON. */
    public String getPurchaseData() {
        return purchaseData;
    }

    public String getSignature() {
        return signature;
    }
}
