/*
 * Bridges string-named calls from a host engine to the SDK Promotion API. executeNative picks a
 * method by name, and each method reads its arguments from jsonParam. Most methods register a
 * listener whose result is turned into a JSON string and sent through callEngine to targetObject.
 * Only getOfferwallState and setEngagementReady answer through their return value; every other
 * public entry point returns an empty string and reports later, if at all. The view listeners
 * share promotionViewCallback, and engagement events use IAPV4ReceiptToJson to turn purchase
 * receipts into JSON.
 */
package com.galvivo.plugin;

import android.app.Activity;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Promotion {
    /**
     * Receives every asynchronous result string; it is set once by the constructor and shared by
     * all listeners created in this class.
     */
    private ICallEngine callEngine;

    public  Promotion(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }
    /**
     * Sends one promotion-view event back to the engine. The base response is built by
     * createResponse from result and the request's jsonParam, then promotionEventType is added.
     * OPENED becomes OPEN, CLOSED becomes CLOSE and NEED_TO_EXIT becomes EXIT, while the two
     * playback events keep their names. An eventType outside these cases adds no key. A failure
     * while adding the key is ignored, so the response is still sent.
     */
    private void promotionViewCallback(final String targetObject, final JSONObject jsonParam, ResultAPI result, com.galvivo.Promotion.PromotionViewResultType eventType) {
        JSONObject resultJSON = HivePlugin.createResponse(result, jsonParam);
        try {
            switch (eventType) {
                case OPENED:
                    resultJSON.put("promotionEventType", "OPEN");
                    break;

                case CLOSED:
                    resultJSON.put("promotionEventType", "CLOSE");
                    break;

                case START_PLAYBACK:
                    resultJSON.put("promotionEventType", "START_PLAYBACK");
                    break;

                case FINISH_PLAYBACK:
                    resultJSON.put("promotionEventType", "FINISH_PLAYBACK");
                    break;

                case NEED_TO_EXIT:
                    resultJSON.put("promotionEventType", "EXIT");
                    break;
            }
        } catch (Exception e) {
        }
        final String stringResult = resultJSON.toString();
        callEngine.callEngine(targetObject,stringResult);
    }

    /**
     * promotionType is upper-cased with Locale.US so a lowercase value matches its constant
     * whatever the device locale. A missing key yields an empty string, and valueOf throws
     * IllegalArgumentException for it or for any unknown name before the SDK is called. A missing
     * isForced reads as false.
     */
    public String showPromotion(final String targetObject, final JSONObject jsonParam){
        com.galvivo.Promotion.showPromotion(
                com.galvivo.Promotion.PromotionViewType.valueOf(jsonParam.optString("promotionType").toUpperCase(Locale.US)),
                jsonParam.optBoolean("isForced"),
                new com.galvivo.Promotion.PromotionViewListener() {
                    // Every event this listener receives is forwarded with the same targetObject
                    // and jsonParam, so the engine can match it to this request.
                    @Override
                    public void onPromotionView(ResultAPI result, com.galvivo.Promotion.PromotionViewResultType eventType) {
                        promotionViewCallback(targetObject, jsonParam, result, eventType);
                    }
                });
        // The real outcome arrives later through callEngine, so the immediate return value is
        // empty.
        return "";
    }

    /**
     * Follows the same flow as showPromotion, but the view is chosen by customType (upper-cased
     * with Locale.US, so an unknown or missing value throws in valueOf) and by contentsKey, which
     * is an empty string when absent.
     */
    public String showCustomContents(final String targetObject, final JSONObject jsonParam){
        com.galvivo.Promotion.showCustomContents(
                com.galvivo.Promotion.PromotionCustomType.valueOf(jsonParam.optString("customType").toUpperCase(Locale.US)),
                jsonParam.optString("contentsKey"),
                new com.galvivo.Promotion.PromotionViewListener() {
                    @Override
                    public void onPromotionView(ResultAPI result, com.galvivo.Promotion.PromotionViewResultType eventType) {
                        promotionViewCallback(targetObject, jsonParam, result, eventType);
                    }
                });
        return "";
    }

    /**
     * Answers synchronously. The offerwall state's enum name is added to a response built without
     * a ResultAPI, and the JSON string is returned directly instead of going through callEngine.
     * If adding the key fails, the response is returned without offerwallState.
     */
    public String getOfferwallState(final String targetObject, final JSONObject jsonParam){
            JSONObject resultJSON = HivePlugin.createResponse(null, jsonParam);
            try {
                    resultJSON.put("offerwallState", com.galvivo.Promotion.getOfferwallState().name());
            } catch (Exception e) {
            }

            return resultJSON.toString();
    }

    /**
     * Offerwall view events are reported through promotionViewCallback with the same event-name
     * mapping as the other views.
     */
    public String showOfferwall(final String targetObject, final JSONObject jsonParam){
        com.galvivo.Promotion.showOfferwall(new com.galvivo.Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI result, com.galvivo.Promotion.PromotionViewResultType eventType) {
                promotionViewCallback(targetObject, jsonParam, result, eventType);
            }
        });

        return "";

    }

    /**
     * No listener is registered, so nothing is ever sent back to the engine for this call.
     */
    public String showNativeReview(final String targetObject, final JSONObject jsonParam){
        com.galvivo.Promotion.showNativeReview();

        return "";
    }

    /**
     * Any NEED_TO_EXIT event from the exit view reaches the engine as promotionEventType EXIT.
     */
    public String showExit(final String targetObject, final JSONObject jsonParam){
        com.galvivo.Promotion.showExit(new com.galvivo.Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI result, com.galvivo.Promotion.PromotionViewResultType eventType) {
                promotionViewCallback(targetObject, jsonParam, result, eventType);
            }
        });

        return "";
    }

    /**
     * Reads customType and contentsKey the same way as showCustomContents; the result list arrives
     * asynchronously in the listener.
     */
    public String getViewInfo(final String targetObject, final JSONObject jsonParam){
        com.galvivo.Promotion.getViewInfo(com.galvivo.Promotion.PromotionCustomType.valueOf(jsonParam.optString("customType").toUpperCase(Locale.US)), jsonParam.optString("contentsKey"), new com.galvivo.Promotion.PromotionViewInfoListener() {
                @Override
                public void onReceiveInfo(ResultAPI result, ArrayList<com.galvivo.Promotion.PromotionViewInfo> listViewInfo) {
                    JSONObject resultJSON = HivePlugin.createResponse(result, jsonParam);
                    try {
                        JSONArray jsonElementList = new JSONArray();
                        // A null list still produces an empty viewInfoList array, so the engine
                        // sees the key unless adding it fails.
                        if (listViewInfo != null) {

                            for (com.galvivo.Promotion.PromotionViewInfo info : listViewInfo) {
                                // Each entry serialises itself through toJSON, and the array keeps
                                // the order of the SDK list.
                                jsonElementList.put(info.toJSON());
                            }
                        }
                        resultJSON.put("viewInfoList", jsonElementList);
                    } catch (Exception e) {
                    }
                    final String stringResult = resultJSON.toString();
                    callEngine.callEngine(targetObject,stringResult);
                }
            });

        return "";
    }

    /**
     * Follows the getViewInfo pattern but takes no request fields; each badge becomes one element
     * of badgeInfoList.
     */
    public String getBadgeInfo(final String targetObject, final JSONObject jsonParam){
        com.galvivo.Promotion.getBadgeInfo(new com.galvivo.Promotion.PromotionBadgeInfoListener() {
                @Override
                public void onReceiveInfo(ResultAPI result, ArrayList<com.galvivo.Promotion.PromotionBadge> listBadge) {
                    JSONObject resultJSON = HivePlugin.createResponse(result, jsonParam);
                    try {
                        JSONArray jsonElementList = new JSONArray();
                        // A null badge list becomes an empty array, as in getViewInfo.
                        if (listBadge != null) {

                            for (com.galvivo.Promotion.PromotionBadge badge : listBadge) {
                                jsonElementList.put(badge.toJSON());
                            }
                        }
                        resultJSON.put("badgeInfoList", jsonElementList);
                    } catch (Exception e) {
                    }

                    final String stringResult = resultJSON.toString();
                    callEngine.callEngine(targetObject,stringResult);
                }
            });

        return "";
    }

    /**
     * Packs the invitation data into one nested appInvitationData object before sending it to the
     * engine.
     */
    public String getAppInvitationData(final String targetObject, final JSONObject jsonParam){
        com.galvivo.Promotion.getAppInvitationData(new com.galvivo.Promotion.AppInvitationDataListener() {
                @Override
                public void onAppInvitationData(ResultAPI result, com.galvivo.Promotion.AppInvitationData appInvitationData) {

                    JSONObject resultJSON = HivePlugin.createResponse(result, jsonParam);
                    try {
                        JSONObject appInvitationDataJSON = new JSONObject();
                        // When appInvitationData is null, the engine receives an empty
                        // appInvitationData object instead of a missing key.
                        if(appInvitationData != null) {
                            appInvitationDataJSON.put("inviteCommonLink", appInvitationData.inviteCommonLink);
                            appInvitationDataJSON.put("inviteHivemsgLink", appInvitationData.inviteHivemsgLink);
                            appInvitationDataJSON.put("inviteFacebookLink", appInvitationData.inviteFacebookLink);

                            // The QR code bytes are sent as lowercase hex text. For null or empty
                            // bytes, byteArrayToHex returns null, and JSONObject.put with a null
                            // value stores no qrcode key.
                            appInvitationDataJSON.put("qrcode", byteArrayToHex(appInvitationData.qrcode));
                            appInvitationDataJSON.put("inviteMessage", appInvitationData.inviteMessage);


                            JSONArray eachCampaignListJSON = new JSONArray();
                            // Both campaign lists follow the same rule: null gives an empty array,
                            // otherwise each campaign's toJson result is added in list order.
                            if (appInvitationData.eachCampaignList != null) {
                                for (com.galvivo.Promotion.AppInvitationCampaign campaign : appInvitationData.eachCampaignList) {
                                    eachCampaignListJSON.put(campaign.toJson());
                                }
                            }
                            appInvitationDataJSON.put("eachCampaignList", eachCampaignListJSON);

                            JSONArray stageCampaignListJSON = new JSONArray();
                            if(appInvitationData.stageCampaignList != null) {
                                for (com.galvivo.Promotion.AppInvitationCampaignStage campaign : appInvitationData.stageCampaignList) {
                                    stageCampaignListJSON.put(campaign.toJson());
                                }
                            }
                            appInvitationDataJSON.put("stageCampaignList", stageCampaignListJSON);
                        }
                        resultJSON.put("appInvitationData", appInvitationDataJSON);

                    } catch (Exception e) {
                    }
                    final String stringResult = resultJSON.toString();
                    callEngine.callEngine(targetObject,stringResult);
                }
            });

        return "";
    }

    /**
     * inviteMessage and inviteLink are empty strings when absent. The listener supplies only a
     * ResultAPI, so the response carries no extra fields.
     */
    public String showUAShare(final String targetObject, final JSONObject jsonParam){
        com.galvivo.Promotion.showUAShare( jsonParam.optString("inviteMessage"), jsonParam.optString("inviteLink"), new com.galvivo.Promotion.PromotionShareListener() {
            @Override
            public void onPromotionShare(ResultAPI result) {
                    String resultJSON = HivePlugin.createResponse(result, jsonParam).toString();
                    callEngine.callEngine(targetObject,resultJSON);
            }
        });

        return "";
    }

    /**
     * The value is read from a key literally named setAdditionalInfo, and a missing key passes an
     * empty string. No response is ever sent back.
     */
    public String setAdditionalInfo(final String targetObject, final JSONObject jsonParam){
        com.galvivo.Promotion.setAdditionalInfo(jsonParam.optString("setAdditionalInfo"));
        return "";
    }

    /**
     * Synchronous like getOfferwallState: the isReady flag (false when absent) is applied at once,
     * and the returned ResultAPI is wrapped and returned instead of going through callEngine.
     */
    public String setEngagementReady(final String targetObject, final JSONObject jsonParam){
        ResultAPI result = com.galvivo.Promotion.setEngagementReady(jsonParam.optBoolean("isReady"));

        return HivePlugin.createResponse(result, jsonParam).toString();
    }

    /**
     * Registers a listener bound to this call's targetObject and jsonParam; every engagement event
     * it receives is sent there.
     */
    public String setEngagementHandler(final String targetObject, final JSONObject jsonParam){
        com.galvivo.Promotion.setEngagementListener(new com.galvivo.Promotion.EngagementListener() {
            @Override
            public void onEngagement(ResultAPI result, com.galvivo.Promotion.EngagementEventType eventType, com.galvivo.Promotion.EngagementEventState eventState, JSONObject param) {
                JSONObject resultJSON = HivePlugin.createResponse(result, jsonParam);
                try {
                    // Event type and state are sent as their enum constant names.
                    resultJSON.put("engagementEventType", eventType.name());
                    resultJSON.put("engagementEventState", eventState.name());

                    // For a successful IAP_PURCHASE event in END state, the iapV4Receipt entry is
                    // read as a receipt object and replaced by its JSON form, so the engine gets
                    // its fields as nested JSON. If the key is missing, get throws JSONException.
                    // The catch below then absorbs it, and the response goes out without param.
                    if(eventType == com.galvivo.Promotion.EngagementEventType.IAP_PURCHASE && eventState == com.galvivo.Promotion.EngagementEventState.END && result.isSuccess()){
                        com.galvivo.IAPV4.IAPV4Receipt receipt = (com.galvivo.IAPV4.IAPV4Receipt)param.get("iapV4Receipt");
                        JSONObject receiptJSON = IAPV4ReceiptToJson(receipt);

                        param.remove("iapV4Receipt");
                        param.put("iapV4Receipt", receiptJSON);
                    }
                    // param is the listener's own object, changed in place above, and nested into
                    // the response as it stands.
                    resultJSON.put("param", param);

                } catch (JSONException e) {
                }

                final String stringResult = resultJSON.toString();
                callEngine.callEngine(targetObject,stringResult);
            }
        });

        return "";
    }

    /**
     * Dispatches by method name. getOfferwallState and setEngagementReady run on the calling
     * thread, and their JSON is the return value. Every other name is posted to the UI thread of
     * the most recent activity, and this method returns an empty string at once; results arrive
     * later through callEngine.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        if ("getOfferwallState".equals(method)) {
            return getOfferwallState(targetObject, jsonParam);
        }else if("setEngagementReady".equals(method)){
            return setEngagementReady(targetObject, jsonParam);
        }


        Activity recentActivity = HiveActivity.getRecentActivity();
        // Without a recent activity nothing can be posted, so the request is logged and dropped
        // and no callback follows.
        if(recentActivity == null){
            LoggerImpl.eB("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }

        // runOnUiThread runs the Runnable immediately when already on the UI thread, otherwise it
        // queues it there.
        recentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                 // The return values of these calls are discarded, because their results reach the
                 // engine only through their listeners. A name that matches no branch does
                 // nothing.
                 if ("showPromotion".equals(method)) {
                    showPromotion(targetObject, jsonParam);
                } else if ("showCustomContents".equals(method)) {
                    showCustomContents(targetObject, jsonParam);
                } else if ("showOfferwall".equals(method)) {
                    showOfferwall(targetObject, jsonParam);
                } else if ("showNativeReview".equals(method)) {
                    showNativeReview(targetObject, jsonParam);
                } else if ("showExit".equals(method)) {
                    showExit(targetObject, jsonParam);
                } else if ("getViewInfo".equals(method)) {
                    getViewInfo(targetObject, jsonParam);
                } else if ("getBadgeInfo".equals(method)) {
                    getBadgeInfo(targetObject, jsonParam);
                } else if ("getAppInvitationData".equals(method)) {
                    getAppInvitationData(targetObject, jsonParam);
                } else if ("showUAShare".equals(method)) {
                    showUAShare(targetObject, jsonParam);
                } else if ("setAdditionalInfo".equals(method)) {
                    setAdditionalInfo(targetObject, jsonParam);
                } else if ("setEngagementHandler".equals(method)) {
                    setEngagementHandler(targetObject, jsonParam);
                }
            }
        });

        return "";

    }


    /**
     * Turns bytes into lowercase hex, two characters per byte. Masking with 0xff reads each byte
     * as 0 to 255, so byte -1 gives 255 and thus ff. Byte 10 gives 10, which is below 16, so a
     * leading 0 is added to make 0a. Null or empty input returns null rather than an empty string.
     */
    String byteArrayToHex(byte[] ba) {
        if (ba == null || ba.length == 0) {
            return null;
        }

        try {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < ba.length; i++) {
                if((ba[i] & 0xff) < 16) {
                    sb.append("0");
                }
                sb.append(Long.toString(ba[i] & 0xff, 16));
            }

            return sb.toString();
        } catch(Exception e){

        }

        return null;
    }

    /**
     * A null product gives an empty object. If a put fails, the fields added before it are kept.
     * The product's description is sent under the key productDescription.
     */
    private  JSONObject IAPV4ProductToJson(com.galvivo.IAPV4.IAPV4Product product){
        JSONObject productJSON = new JSONObject();
        try{
            if(product != null) {
                productJSON.put("marketPid", product.marketPid);
                productJSON.put("currency", product.currency);
                productJSON.put("price", product.price);
                productJSON.put("displayPrice", product.displayPrice);
                productJSON.put("title", product.title);
                productJSON.put("productDescription", product.description);
                productJSON.put("originalJson", product.originalJson);
            }

        }catch (Exception e){}

        return productJSON;
    }
    /**
     * Adds the common receipt fields, then store-specific fields by casting the receipt to the
     * subclass that matches its type field. A null receipt, a mismatched cast or a failing put
     * throws inside the try. The object is then returned with only the fields added before the
     * failure, possibly none. Types other than the three checked get only the common fields.
     */
    private JSONObject IAPV4ReceiptToJson(com.galvivo.IAPV4.IAPV4Receipt receipt){
        JSONObject receiptJSON = new JSONObject();
        try {
            receiptJSON.put("type", receipt.type.name());
            receiptJSON.put("product", IAPV4ProductToJson(receipt.product));
            receiptJSON.put("additionalInfo", receipt.additionalInfo);
            receiptJSON.put("hiveiapReceipt", receipt.hiveiapReceipt);
            receiptJSON.put("bypassInfo", receipt.bypassInfo);

            if(receipt.type == com.galvivo.IAPV4.IAPV4Type.GOOGLE_PLAYSTORE){
                com.galvivo.IAPV4.IAPV4ReceiptGoogle googleReceipt = (com.galvivo.IAPV4.IAPV4ReceiptGoogle)receipt;
                receiptJSON.put("purchaseData", googleReceipt.purchaseData);
                receiptJSON.put("signature", googleReceipt.signature);
                receiptJSON.put("itemType", googleReceipt.itemType);

                receiptJSON.put("orderId", googleReceipt.orderId);
                receiptJSON.put("packageName", googleReceipt.packageName);
                receiptJSON.put("sku", googleReceipt.sku);

                receiptJSON.put("developerPayload", googleReceipt.developerPayload);
                receiptJSON.put("token", googleReceipt.token);
                receiptJSON.put("vid", googleReceipt.vid);

                receiptJSON.put("gameCurrency", googleReceipt.gameCurrency);
                receiptJSON.put("gamePrice", googleReceipt.gamePrice);
                receiptJSON.put("serverId", googleReceipt.serverId);
            }else if(receipt.type == com.galvivo.IAPV4.IAPV4Type.ONESTORE){
                com.galvivo.IAPV4.IAPV4ReceiptOneStoreV5 oneStoreReceipt = (com.galvivo.IAPV4.IAPV4ReceiptOneStoreV5)receipt;
                receiptJSON.put("orderId", oneStoreReceipt.orderId);
                receiptJSON.put("packageName", oneStoreReceipt.packageName);
                receiptJSON.put("productId", oneStoreReceipt.productId);

                receiptJSON.put("purchaseTime", oneStoreReceipt.purchaseTime);
                receiptJSON.put("developerPayload", oneStoreReceipt.developerPayload);
                receiptJSON.put("purchaseId", oneStoreReceipt.purchaseId);

                receiptJSON.put("purchaseState", oneStoreReceipt.purchaseState);
                receiptJSON.put("signature", oneStoreReceipt.signature);
                receiptJSON.put("recurringState", oneStoreReceipt.recurringState);


                receiptJSON.put("originPurchaseData", oneStoreReceipt.originPurchaseData);

            }else if(receipt.type == com.galvivo.IAPV4.IAPV4Type.HIVE_LEBI){
                com.galvivo.IAPV4.IAPV4ReceiptLebi lebiReceipt = (com.galvivo.IAPV4.IAPV4ReceiptLebi)receipt;

                receiptJSON.put("tradeno", lebiReceipt.tradeno);
                receiptJSON.put("uid", lebiReceipt.uid);
                receiptJSON.put("vid", lebiReceipt.vid);

                receiptJSON.put("billItemId", lebiReceipt.billItemId);
                receiptJSON.put("gameName", lebiReceipt.gameName);
                receiptJSON.put("appId", lebiReceipt.appId);

                receiptJSON.put("tradeMoney", lebiReceipt.tradeMoney);
                receiptJSON.put("tradeDate", lebiReceipt.tradeDate);
                receiptJSON.put("itemName", lebiReceipt.itemName);
                receiptJSON.put("originalJson", lebiReceipt.originalJson);
            }


        }catch (Exception e){

        }

        return receiptJSON;
    }

}
