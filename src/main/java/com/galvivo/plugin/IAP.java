/*
 * Runs in-app purchase requests against the static com.galvivo.IAP API on the UI thread and sends
 * each result back as JSON text through the ICallEngine. executeNative is the entry point: it
 * takes the most recent HiveActivity and posts a Runnable that picks a method by name. That method
 * registers an anonymous listener and returns "" at once. When the library later calls the
 * listener, it builds a reply from HivePlugin.createResponse(result, original request), adds its
 * payload, and hands it with targetObject to callEngine.callEngine. Products in both shop and
 * receipt replies go through IAPProductToJson, so they share one shape.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin-side bridge onto com.galvivo.IAP. Each call returns "" at once, and the real result is
 * delivered later through callEngine.callEngine(targetObject, json) from the library listener.
 */
public class IAP {
    /**
     * Receives every asynchronous reply. It is set once in the constructor and read from the
     * listeners, possibly long after the request method has returned.
     */
    private ICallEngine callEngine;
    public IAP(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * targetObject and the request are captured as finals so the listener can route the reply and
     * pass the request to createResponse when the answer arrives.
     */
    public String initialize(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.IAP.initialize(new com.galvivo.IAP.IAPMarketInfoListener() {
            @Override
            public void onIAPMarketInfo(ResultAPI result, List<com.galvivo.IAP.IAPType> iapTypes) {
                JSONObject json = HivePlugin.createResponse(result, jsonObject);
                JSONArray arr = new JSONArray();
                // A null type list is still sent as an empty iapTypeList array instead of leaving
                // the key out.
                if(iapTypes != null) {
                    for (com.galvivo.IAP.IAPType type : iapTypes) {
                        // Market types travel as enum constant names.
                        arr.put(type.name());
                    }
                }
                try {
                    json.put("iapTypeList", arr);
                } catch (JSONException e) {
                }
                callEngine.callEngine(targetObject, json.toString());
            }
        });
        return "";
    }

    /**
     * A null product yields {} rather than null, so receipts always carry a product object. Fields
     * whose value is null are dropped by put, and an exception midway keeps the fields already
     * set.
     */
    private JSONObject IAPProductToJson(com.galvivo.IAP.IAPProduct iapProduct) {
        JSONObject json = new JSONObject();
        if(iapProduct != null) {
            try {
                json.put("gamePid", iapProduct.gamePid);
                json.put("marketPid", iapProduct.marketPid);
                json.put("currency", iapProduct.currency);
                json.put("price", iapProduct.price);
                json.put("displayPrice", iapProduct.displayPrice);
                json.put("originalJson", iapProduct.originalJson);
            } catch(Exception e) {}
        }
        return json;
    }

    public String getShopInfo(final String targetObject, final JSONObject jsonObject) {
        // A missing locationCode is sent to the library as "".
        com.galvivo.IAP.getShopInfo(jsonObject.optString("locationCode"),
                new com.galvivo.IAP.IAPShopInfoListener() {
            @Override
            public void onIAPShopInfo(ResultAPI result, com.galvivo.IAP.IAPShop iapShop, int balance) {
                JSONObject json = HivePlugin.createResponse(result, jsonObject);
                // Shop and balance share one try, so a JSONException while building the shop also
                // skips the balance; the callback still fires with what was added.
                try {
                    if(iapShop != null) {
                        JSONObject shop = new JSONObject();
                        shop.put("locationCode", iapShop.locationCode);
                        shop.put("shopId", iapShop.shopId);
                        shop.put("shopType", iapShop.shopType);
                        shop.put("badgeExist", iapShop.badgeExist);
                        shop.put("badgeImageUrl", iapShop.badgeImageUrl);
                        shop.put("originalJson", iapShop.originalJson);
                        JSONArray pList = new JSONArray();
                        for (com.galvivo.IAP.IAPProduct product : iapShop.productList) {
                            pList.put(IAPProductToJson(product));
                        }
                        shop.put("productList", pList);
                        // The shop object is attached only once it is complete. With a null shop
                        // the reply carries just the balance.
                        json.put("iapShop", shop);
                    }
                    json.put("balance", balance);
                } catch(JSONException e) {}
                callEngine.callEngine(targetObject, json.toString());
            }
        });
        return "";
    }

    public String purchaseReceipt(final String targetObject, final JSONObject jsonObject) {
        // pid and additionalInfo each default to "" when absent from the request.
        com.galvivo.IAP.purchase(jsonObject.optString("pid"), jsonObject.optString("additionalInfo"),
            new com.galvivo.IAP.IAPPurchaseReceiptListener() {
            @Override
            public void onIAPPurchaseReceipt(ResultAPI result, com.galvivo.IAP.IAPReceipt iapReceipt) {
                JSONObject json = HivePlugin.createResponse(result, jsonObject);
                try {
                    JSONObject receipt = new JSONObject();
                    // With no receipt the iapReceipt key is left out, and the reply holds only
                    // what createResponse built.
                    if(iapReceipt != null) {
                        receipt.put("product", IAPProductToJson(iapReceipt.product));
                        receipt.put("iapTransactionId", iapReceipt.iapTransactionId);
                        receipt.put("additionalInfo", iapReceipt.additionalInfo);
                        json.put("iapReceipt", receipt);
                    }
                } catch(JSONException e) {}
                callEngine.callEngine(targetObject, json.toString());
            }
        });
        return "";
    }

    public String restoreReceipt(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.IAP.restoreRecipt(new com.galvivo.IAP.IAPRestoreReceiptListener() {
            @Override
            public void onIAPRestoreReceipt(ResultAPI result, com.galvivo.IAP.IAPReceipt[] iapReceipts) {
                JSONObject json = HivePlugin.createResponse(result, jsonObject);
                // A null array leaves out receiptList, while an empty array gives receiptList as
                // [].
                if(iapReceipts != null) {
                    try {
                        JSONArray arr = new JSONArray();
                        for (com.galvivo.IAP.IAPReceipt iapReceipt : iapReceipts) {
                            JSONObject receipt = new JSONObject();
                            // A null receipt still adds an empty object, so receiptList keeps one
                            // entry per array slot; [r, null] becomes [{...}, {}].
                            if(iapReceipt != null) {
                                receipt.put("product", IAPProductToJson(iapReceipt.product));
                                receipt.put("iapTransactionId", iapReceipt.iapTransactionId);
                                receipt.put("additionalInfo", iapReceipt.additionalInfo);
                            }
                            arr.put(receipt);
                        }
                        json.put("receiptList", arr);
                    } catch(JSONException e) {}
                }
                callEngine.callEngine(targetObject, json.toString());
            }
        });
        return "";
    }

    public String showMarketSelection(final String targetObject, final JSONObject jsonObject) {
        // The reply has the same shape as initialize: an iapTypeList of constant names.
        com.galvivo.IAP.showMarketSelection(new com.galvivo.IAP.IAPMarketInfoListener() {
            @Override
            public void onIAPMarketInfo(ResultAPI result, List<com.galvivo.IAP.IAPType> iapTypes) {
                JSONObject json = HivePlugin.createResponse(result, jsonObject);
                JSONArray arr = new JSONArray();
                if(iapTypes != null) {
                    for (com.galvivo.IAP.IAPType type : iapTypes) {
                        arr.put(type.name());
                    }
                }
                try {
                    json.put("iapTypeList", arr);
                } catch (JSONException e) {
                }
                callEngine.callEngine(targetObject, json.toString());
            }
        });
        return "";
    }

    public String getBalanceInfo(final String targetObject, final JSONObject jsonObject) {
        com.galvivo.IAP.getBalanceInfo(new com.galvivo.IAP.IAPBalanceInfoListener() {
            @Override
            public void onIAPBalance(ResultAPI result, int balance) {
                JSONObject json = HivePlugin.createResponse(result, jsonObject);

                try {
                    json.put("balance", balance);
                } catch (JSONException e) {
                }
                callEngine.callEngine(targetObject, json.toString());
            }
        });
        return "";
    }

    public String showCharge(final String targetObject, final JSONObject jsonObject) {
        // The reply has the same shape as getBalanceInfo: the result plus a balance field.
        com.galvivo.IAP.showCharge(new com.galvivo.IAP.IAPBalanceInfoListener() {
            @Override
            public void onIAPBalance(ResultAPI result, int balance) {
                JSONObject json = HivePlugin.createResponse(result, jsonObject);

                try {
                    json.put("balance", balance);
                } catch (JSONException e) {
                }
                callEngine.callEngine(targetObject, json.toString());
            }
        });
        return "";
    }

    public String executeNative(final String method, final String targetObject, final JSONObject jsonObject) {
        // Without a recent activity there is no UI thread to post to, so the request is logged and
        // dropped, and no callback ever fires for it.
        if (HiveActivity.getRecentActivity() == null) {
            LoggerImpl.eB("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }
        // Every IAP call is started from the UI thread, and this method returns "" whether or not
        // the method name matches.
        HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An unrecognised method name falls through every branch and does nothing, again
                // with no callback to targetObject.
                if("initialize".equals(method)) {
                    initialize(targetObject, jsonObject);
                } else if("getShopInfo".equals(method)) {
                    getShopInfo(targetObject, jsonObject);
                } else if("purchaseReceipt".equals(method)) {
                    purchaseReceipt(targetObject, jsonObject);
                } else if("restoreReceipt".equals(method)) {
                    restoreReceipt(targetObject, jsonObject);
                } else if("showMarketSelection".equals(method)) {
                    showMarketSelection(targetObject, jsonObject);
                } else if("getBalanceInfo".equals(method)) {
                    getBalanceInfo(targetObject, jsonObject);
                } else if("showCharge".equals(method)) {
                    showCharge(targetObject, jsonObject);
                }
            }
        });
        return "";
    }
}
