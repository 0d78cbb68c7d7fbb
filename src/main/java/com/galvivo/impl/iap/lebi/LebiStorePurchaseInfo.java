/*
 * Holds a Hive LeBi purchase as ids, item and trade fields plus the purchase JSON. Only getters
 * are declared, and nothing in the class writes the fields, so each one keeps the value it is
 * given when the object is built.
 */
package com.galvivo.impl.iap.lebi;

/**
 * A Hive LeBi purchase (trade number, buyer uid and vid, billing item and trade details), read into
 * IAPV4ReceiptLebi.
 */
public class LebiStorePurchaseInfo {

    /**
     * Trade number, buyer uid and vid are numeric (long), unlike the string item and app ids.
     */
    private long tradeNo;
    private long uid;
    private long vid;
    private String billItemId;
    private String gameName;
    private String appId;
    /**
     * An int amount, not a decimal price like the other stores' products.
     */
    private int tradeMoney;
    private String tradeDate;
    private String itemName;
    private String originalJson;

    public long getTradeNo() {
        return tradeNo;
    }

    public long getUid() {
        return uid;
    }

    public long getVid() {
        return vid;
    }

    public String getBillItemId() {
        return billItemId;
    }

    public String getGameName() {
        return gameName;
    }

    public String getAppId() {
        return appId;
    }

    public int getTradeMoney() {
        return tradeMoney;
    }

    public String getTradeDate() {
        return tradeDate;
    }

    public String getItemName() {
        return itemName;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
