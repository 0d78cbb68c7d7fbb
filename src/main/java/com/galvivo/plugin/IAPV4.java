/*
 * Turns engine requests named by a method string into calls on com.galvivo.IAPV4, and turns each
 * asynchronous listener result back into a JSON string for the engine. executeNative is the entry
 * point: it checks that a recent HiveActivity exists, then picks one bridge method by exact name
 * on that activity's UI thread. Each bridge method reads any inputs from jsonParam and passes an
 * anonymous listener to the library. That listener serializes the result, using IAPV4ProductToJson
 * and IAPV4ReceiptToJson for products and receipts, and hands the string to the shared callEngine
 * with the caller's targetObject.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges IAPV4 calls from the engine side to com.galvivo.IAPV4. Each public method returns "" at
 * once and later delivers a JSON string through callEngine to targetObject. The response is built
 * from createResponse with jsonParam, plus the method's own fields.
 */
public class IAPV4 {
    /**
     * Set once by the constructor and used by every listener to send its response. The constructor
     * does not check it, so a null here fails only when a callback tries to deliver.
     */
    private ICallEngine callEngine;

    public IAPV4(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * Reports the available market types as enum constant names: a list holding GOOGLE_PLAYSTORE
     * becomes iapV4TypeList ["GOOGLE_PLAYSTORE"]. A null list makes the loop throw; the catch
     * swallows it and the response is sent without iapV4TypeList.
     */
    public String marketConnect(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.marketConnect(new com.galvivo.IAPV4.IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(ResultAPI resultAPI, List<com.galvivo.IAPV4.IAPV4Type> iapV4TypeList) {
                // The base object is built before any list work, so if the loop below fails the
                // engine still gets a reply with the common fields.
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                JSONArray jsonArray = new JSONArray();
                try {
                    for (com.galvivo.IAPV4.IAPV4Type iapV4Type : iapV4TypeList) {
                        jsonArray.put(iapV4Type.name());
                    }
                    jsonObject.put("iapV4TypeList", jsonArray);
                } catch (Exception e) {
                }
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }

    /**
     * Sends each product, converted by IAPV4ProductToJson, under iapV4ProductList in list order,
     * then the integer balance. Because balance is put after the list, a failure while building
     * the list drops balance as well. A null product entry still adds an empty object.
     */
    public String getProductInfo(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.getProductInfo(new com.galvivo.IAPV4.IAPV4ProductInfoListener() {
            @Override
            public void onIAPV4ProductInfo(ResultAPI resultAPI, List<com.galvivo.IAPV4.IAPV4Product> iapV4ProductList, int balance) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                JSONArray jsonArray = new JSONArray();
                try {
                    for (com.galvivo.IAPV4.IAPV4Product iapV4Product : iapV4ProductList) {
                        jsonArray.put(IAPV4ProductToJson(iapV4Product));
                    }
                    jsonObject.put("iapV4ProductList", jsonArray);
                    jsonObject.put("balance", balance);
                } catch (Exception e) {
                }
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }

    /**
     * Builds the same response shape and keys as getProductInfo (iapV4ProductList and balance), so
     * both can be parsed the same way; only the library query differs.
     */
    public String getSubscriptionProductInfo(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.getSubscriptionProductInfo(new com.galvivo.IAPV4.IAPV4ProductInfoListener() {
            @Override
            public void onIAPV4ProductInfo(ResultAPI resultAPI, List<com.galvivo.IAPV4.IAPV4Product> iapV4ProductList, int balance) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                JSONArray jsonArray = new JSONArray();
                try {
                    for (com.galvivo.IAPV4.IAPV4Product iapV4Product : iapV4ProductList) {
                        jsonArray.put(IAPV4ProductToJson(iapV4Product));
                    }
                    jsonObject.put("iapV4ProductList", jsonArray);
                    jsonObject.put("balance", balance);
                } catch (Exception e) {
                }
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }

    public String purchase(final String targetObject, final JSONObject jsonParam) {
        // marketPid and additionalInfo are read with optString, so a missing key reaches the
        // library as an empty string, not null.
        com.galvivo.IAPV4.purchase(jsonParam.optString("marketPid"), jsonParam.optString("additionalInfo"), new com.galvivo.IAPV4.IAPV4PurchaseListener() {
            @Override
            public void onIAPV4Purchase(ResultAPI resultAPI, com.galvivo.IAPV4.IAPV4Receipt iapv4Receipt) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                // Without a receipt, the response holds only what createResponse builds, so engine
                // code must check for the iapV4Receipt key before reading it.
                if (iapv4Receipt != null) {
                    try {
                        jsonObject.put("iapV4Receipt", IAPV4ReceiptToJson(iapv4Receipt));
                    } catch (JSONException e) {}

                }
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }

    public String purchaseSubscriptionUpdate(final String targetObject, final JSONObject jsonParam) {
        // Reads marketPid, oldMarketPid and additionalInfo with optString, each defaulting to an
        // empty string, in the order the library call takes them. The listener then behaves
        // exactly like the one in purchase.
        com.galvivo.IAPV4.purchaseSubscriptionUpdate(jsonParam.optString("marketPid"), jsonParam.optString("oldMarketPid"), jsonParam.optString("additionalInfo"), new com.galvivo.IAPV4.IAPV4PurchaseListener() {
            @Override
            public void onIAPV4Purchase(ResultAPI resultAPI, com.galvivo.IAPV4.IAPV4Receipt iapv4Receipt) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                if (iapv4Receipt != null) {
                    try {
                        jsonObject.put("iapV4Receipt", IAPV4ReceiptToJson(iapv4Receipt));
                    } catch (JSONException e) {}
                }
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }

    /**
     * Collects every non-null receipt under the key iapv4ReceiptList, spelled with a lowercase v
     * unlike the iapV4 keys elsewhere here, so engine parsers must match that exact case. Null
     * entries are skipped, so the array can be shorter than the list: three receipts with one null
     * give two objects. A null list leaves the key out.
     */
    public String restore(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.restore(new com.galvivo.IAPV4.IAPV4RestoreListener() {
            @Override
            public void onIAPV4Restore(ResultAPI resultAPI, List<com.galvivo.IAPV4.IAPV4Receipt> iapv4ReceiptList) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                JSONArray jsonArray = new JSONArray();
                try {
                    for (com.galvivo.IAPV4.IAPV4Receipt iapv4Receipt : iapv4ReceiptList) {
                        if (iapv4Receipt != null) {
                            jsonArray.put(IAPV4ReceiptToJson(iapv4Receipt));
                        }
                    }
                    jsonObject.put("iapv4ReceiptList", jsonArray);
                } catch (Exception e) {
                }
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }

    /**
     * Matches restore in null filtering and in the iapv4ReceiptList key; only the library call
     * differs.
     */
    public String restoreSubscription(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.restoreSubscription(new com.galvivo.IAPV4.IAPV4RestoreListener() {
            @Override
            public void onIAPV4Restore(ResultAPI resultAPI, List<com.galvivo.IAPV4.IAPV4Receipt> iapv4ReceiptList) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                JSONArray jsonArray = new JSONArray();
                try {
                    for (com.galvivo.IAPV4.IAPV4Receipt iapv4Receipt : iapv4ReceiptList) {
                        if (iapv4Receipt != null) {
                            jsonArray.put(IAPV4ReceiptToJson(iapv4Receipt));
                        }
                    }
                    jsonObject.put("iapv4ReceiptList", jsonArray);
                } catch (Exception e) {
                }
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }

    public String transactionFinish(final String targetObject, final JSONObject jsonParam) {
        // The request's marketPid is read with optString, so a missing key is sent to the library
        // as an empty string.
        com.galvivo.IAPV4.transactionFinish(jsonParam.optString("marketPid"), new com.galvivo.IAPV4.IAPV4TransactionFinishListener() {
            @Override
            public void onIAPV4TransacionFinish(ResultAPI resultAPI, String marketPid) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    // This is the marketPid reported by the listener, not the one read from
                    // jsonParam. With org.json, a null value removes the key instead of writing
                    // null.
                    jsonObject.put("marketPid", marketPid);
                } catch (JSONException e) {}
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }

    public String transactionMultiFinish(final String targetObject, final JSONObject jsonParam) {

        // Converts the marketPidList array in jsonParam to a Java list before calling the library;
        // ["p1","p2"] becomes a two-element list in the same order. If the key is missing or not
        // an array, an empty list is passed. If an element read fails part way, the items read
        // before it are kept.
        List<String> marketPidList = new ArrayList<String>();
        try {
            JSONArray jsonArray = jsonParam.getJSONArray("marketPidList");
            for (int i = 0; i < jsonArray.length(); i++) {
                marketPidList.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
        }

        com.galvivo.IAPV4.transactionMultiFinish(marketPidList, new com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener() {
            @Override
            public void onIAPV4TransacionMultiFinish(List<ResultAPI> resultAPIList, List<String> marketPidList) {
                // The listener gives a list of results rather than one, so createResponse gets
                // null. The per-item results travel instead in resultList as one toJson object
                // each, in the order the listener gives them.
                JSONObject jsonObject = HivePlugin.createResponse(null, jsonParam);

                try {
                    JSONArray resultArr = new JSONArray();
                    for (ResultAPI resultAPI : resultAPIList) {
                        resultArr.put(resultAPI.toJson());
                    }
                    jsonObject.put("resultList", resultArr);

                    // marketPidList here is the callback parameter, which hides the request list,
                    // so the response echoes what the library reports. It is put after resultList,
                    // so a failure in the first loop drops both keys.
                    JSONArray marketPidArr = new JSONArray();
                    for (String marketPid : marketPidList) {
                        marketPidArr.put(marketPid);
                    }

                    jsonObject.put("marketPidList", marketPidArr);
                } catch (Exception e) {
                }
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }

    /**
     * Builds the same response as marketConnect, iapV4TypeList of enum names, including the same
     * handling of a null list.
     */
    public String showMarketSelection(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.showMarketSelection(new com.galvivo.IAPV4.IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(ResultAPI resultAPI, List<com.galvivo.IAPV4.IAPV4Type> iapV4TypeList) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                JSONArray jsonArray = new JSONArray();
                try {
                    for (com.galvivo.IAPV4.IAPV4Type iapV4Type : iapV4TypeList) {
                        jsonArray.put(iapV4Type.name());
                    }
                    jsonObject.put("iapV4TypeList", jsonArray);
                } catch (Exception e) {
                }
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }

    /**
     * Adds only the integer balance to the common response.
     */
    public String getBalanceInfo(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.getBalanceInfo(new com.galvivo.IAPV4.IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(ResultAPI resultAPI, int balance) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    jsonObject.put("balance", balance);
                } catch (JSONException e) {}
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }

    /**
     * Uses the same listener type and response shape as getBalanceInfo: a single balance key on
     * top of the common fields.
     */
    public String showCharge(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.showCharge(new com.galvivo.IAPV4.IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(ResultAPI resultAPI, int balance) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    jsonObject.put("balance", balance);
                } catch (JSONException e) {}
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }

    /**
     * Adds the listener's marketPid. When it is null, org.json's put removes the key, so the
     * response has no marketPid entry at all rather than a null value.
     */
    public String checkPromotePurchase(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.checkPromotePurchase(new com.galvivo.IAPV4.IAPV4CheckPromotePurchaseListener() {
            @Override
            public void onIAPV4CheckPromotePurchase(ResultAPI resultAPI, String marketPid) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    jsonObject.put("marketPid", marketPid);
                } catch (JSONException e) {}
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }

    /**
     * Never returns null: a null product yields an empty object, so every list slot and receipt
     * product field gets an object. description is written under the key productDescription. If
     * one put throws, the fields already written stay and the rest are skipped. Null field values
     * leave their keys out.
     */
    private JSONObject IAPV4ProductToJson(com.galvivo.IAPV4.IAPV4Product product) {
        JSONObject jsonObject = new JSONObject();
        if (product != null) {
            try {
                jsonObject.put("marketPid", product.marketPid);
                jsonObject.put("currency", product.currency);
                jsonObject.put("price", product.price);
                jsonObject.put("displayPrice", product.displayPrice);
                jsonObject.put("title", product.title);
                jsonObject.put("productDescription", product.description);
                jsonObject.put("originalJson", product.originalJson);
            } catch (Exception e) {}
        }
        return jsonObject;
    }

    /**
     * Writes the common receipt fields, then casts receipt to the subclass matching its type and
     * adds that store's fields; any other type gets only the common fields. A null receipt or null
     * type throws inside the try and yields an empty object, so callers filter nulls first. If the
     * receipt's class does not match its type, the cast throws and only the common fields already
     * written remain.
     */
    private JSONObject IAPV4ReceiptToJson(com.galvivo.IAPV4.IAPV4Receipt receipt) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", receipt.type.name());
            jsonObject.put("product", IAPV4ProductToJson(receipt.product));
            jsonObject.put("additionalInfo", receipt.additionalInfo);
            jsonObject.put("hiveiapReceipt", receipt.hiveiapReceipt);
            jsonObject.put("bypassInfo", receipt.bypassInfo);
            if (receipt.type == com.galvivo.IAPV4.IAPV4Type.GOOGLE_PLAYSTORE) {
                com.galvivo.IAPV4.IAPV4ReceiptGoogle google = (com.galvivo.IAPV4.IAPV4ReceiptGoogle) receipt;
                jsonObject.put("purchaseData", google.purchaseData);
                jsonObject.put("signature", google.signature);
                jsonObject.put("itemType", google.itemType);
                jsonObject.put("orderId", google.orderId);
                jsonObject.put("packageName", google.packageName);
                jsonObject.put("sku", google.sku);
                jsonObject.put("developerPayload", google.developerPayload);
                jsonObject.put("token", google.token);
                jsonObject.put("vid", google.vid);
                jsonObject.put("gameCurrency", google.gameCurrency);
                jsonObject.put("gamePrice", google.gamePrice);
                jsonObject.put("serverId", google.serverId);
            } else if (receipt.type == com.galvivo.IAPV4.IAPV4Type.ONESTORE) {
                com.galvivo.IAPV4.IAPV4ReceiptOneStoreV5 oneStore = (com.galvivo.IAPV4.IAPV4ReceiptOneStoreV5) receipt;
                jsonObject.put("orderId", oneStore.orderId);
                jsonObject.put("packageName", oneStore.packageName);
                jsonObject.put("productId", oneStore.productId);
                jsonObject.put("purchaseTime", oneStore.purchaseTime);
                jsonObject.put("developerPayload", oneStore.developerPayload);
                jsonObject.put("purchaseId", oneStore.purchaseId);
                jsonObject.put("purchaseState", oneStore.purchaseState);
                jsonObject.put("signature", oneStore.signature);
                jsonObject.put("recurringState", oneStore.recurringState);
                jsonObject.put("originPurchaseData", oneStore.originPurchaseData);
            } else if (receipt.type == com.galvivo.IAPV4.IAPV4Type.HIVE_LEBI) {
                com.galvivo.IAPV4.IAPV4ReceiptLebi lebi = (com.galvivo.IAPV4.IAPV4ReceiptLebi) receipt;
                jsonObject.put("tradeno", lebi.tradeno);
                jsonObject.put("uid", lebi.uid);
                jsonObject.put("vid", lebi.vid);
                jsonObject.put("billItemId", lebi.billItemId);
                jsonObject.put("gameName", lebi.gameName);
                jsonObject.put("appId", lebi.appId);
                jsonObject.put("tradeMoney", lebi.tradeMoney);
                jsonObject.put("tradeDate", lebi.tradeDate);
                jsonObject.put("itemName", lebi.itemName);
                jsonObject.put("originalJson", lebi.originalJson);
            }
        } catch (Exception e) {}
        return jsonObject;
    }

    /**
     * Without a recent activity it logs and returns, so no listener is registered and targetObject
     * never gets a reply. Otherwise the dispatch is posted to the activity's UI thread. When
     * called off that thread, this returns before the bridge method runs, and the bridge call and
     * its listener setup happen there.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        if (HiveActivity.getRecentActivity() == null) {
            LoggerImpl.eB("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }
        HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Names must match exactly, with case. An unknown method does nothing and sends no
                // response, so the engine must not wait for one.
                if ("marketConnect".equals(method)) {
                    marketConnect(targetObject, jsonParam);
                } else if ("getProductInfo".equals(method)) {
                    getProductInfo(targetObject, jsonParam);
                } else if ("purchase".equals(method)) {
                    purchase(targetObject, jsonParam);
                } else if ("restore".equals(method)) {
                    restore(targetObject, jsonParam);
                } else if ("getSubscriptionProductInfo".equals(method)) {
                    getSubscriptionProductInfo(targetObject, jsonParam);
                } else if ("purchaseSubscriptionUpdate".equals(method)) {
                    purchaseSubscriptionUpdate(targetObject, jsonParam);
                } else if ("restoreSubscription".equals(method)) {
                    restoreSubscription(targetObject, jsonParam);
                } else if ("transactionFinish".equals(method)) {
                    transactionFinish(targetObject, jsonParam);
                } else if ("transactionMultiFinish".equals(method)) {
                    transactionMultiFinish(targetObject, jsonParam);
                } else if ("showMarketSelection".equals(method)) {
                    showMarketSelection(targetObject, jsonParam);
                } else if ("getBalanceInfo".equals(method)) {
                    getBalanceInfo(targetObject, jsonParam);
                } else if ("showCharge".equals(method)) {
                    showCharge(targetObject, jsonParam);
                } else if ("checkPromotePurchase".equals(method)) {
                    checkPromotePurchase(targetObject, jsonParam);
                }
            }
        });
        return "";
    }
}
