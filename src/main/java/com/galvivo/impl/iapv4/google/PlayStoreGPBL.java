/*
 * Adapts the Play billing client to the IAPV4 market interface as one shared instance.
 * marketConnect opens a billing connection, then loads in-app and subscription SKU details into
 * playStoreProducts and reports to the caller once both queries have answered. purchase and
 * purchaseSubscriptionUpdate build a JSON developer payload, record the flow in purchasingState
 * and launch the billing UI. The result returns through onPurchasesUpdated, which passes it
 * through handlePurchase and finishPurchaseTransaction into playStoreInventory and IAPV4Impl.
 * restore and restoreSubscription query owned purchases on the main thread and merge them into the
 * same inventory, and transactionFinish consumes or drops an entry. The isPurchasing and
 * isRestoring flags keep purchase and restore from overlapping, and products must be loaded by
 * marketConnect before any purchase can find its SKU.
 */
package com.galvivo.impl.iapv4.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl_DeveloperPayload;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.galvivo.Configuration;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPV4Impl;
import com.galvivo.impl.PromotionImpl;
import com.galvivo.impl.iap.google.PlayStoreProduct;
import com.galvivo.impl.iap.google.PlayStorePurchase;
import com.galvivo.impl.iapv4.BaseMarketAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Is the PurchasesUpdatedListener of the billing client it creates, so every purchase result
 * reaches onPurchasesUpdated, including results for flows not started here.
 */
public class PlayStoreGPBL extends BaseMarketAPI implements PurchasesUpdatedListener{

    /**
     * The shared instance, built by the first getInstance call that carries a context and market;
     * later calls return it unchanged.
     */
    private static PlayStoreGPBL mPlayStore = null;

    // for Purchasing
    boolean isPause                 = false;
    /**
     * Set when a billing flow is launched and cleared by finishPurchaseTransaction,
     * transactionFinish or onDestroy. While it is true, new purchases and restores are refused
     * with IAPV4InProgressPurchasing, and onPurchasesUpdated treats incoming results as the answer
     * to the pending flow.
     */
    boolean isPurchasing            = false;
    /**
     * Set before a restore query is posted and cleared on every restore outcome; purchase
     * completion, transactionFinish and onDestroy also clear it.
     */
    boolean isRestoring             = false;

    /**
     * A feature counts as supported when isFeatureSupported returns 0, the OK code; both flags are
     * refreshed on each successful setup.
     */
    boolean bSupportSubs            = false;
    boolean bSupportSubsUpdate      = false;

    // activity info
    private BillingClientImpl_DeveloperPayload billingClient;
    /**
     * The activity that the billing client and every launched billing flow are bound to, read
     * again from Configuration on each marketConnect.
     */
    private Activity hostActivity;

    /**
     * SKU details from both the in-app and the subscription queries, keyed by SKU; a later answer
     * overwrites an entry with the same SKU, and nothing here ever removes entries.
     */
    private Map<String, PlayStoreProduct> playStoreProducts = new HashMap<String, PlayStoreProduct>();
    /**
     * Purchases waiting for transactionFinish, keyed by SKU and filled by successful purchases and
     * by restores; a newer purchase of the same SKU replaces the older entry.
     */
    private Map<String, PlayStorePurchase> playStoreInventory = new HashMap<String, PlayStorePurchase>();

    /**
     * Key of the caller's additionalInfo in the developer payload; it is public, while the other
     * payload keys are private.
     */
    public static final String  JSONTOKEN_ADDITIONAL_INFO   = "additionalInfo";

    /**
     * Keys of the developer payload JSON written by createDeveloperPayload.
     */
    private static final String JSONTOKEN_VID               = "vid";
    private static final String JSONTOKEN_VID_TYPE          = "vid_type";

    private static final String JSONTOKEN_UID               = "uid";

    private static final String JSONTOKEN_MARKET_CURRENCY   = "market_currency";
    private static final String JSONTOKEN_MARKET_PRICE      = "market_price";
    private static final String JSONTOKEN_GAME_CURRENCY     = "game_currency";
    private static final String JSONTOKEN_GAME_PRICE        = "game_price";

    private static final String JSONTOKEN_SERVER_ID         = "server_id";

    /**
     * Private so that instances come only from getInstance; context and market are fields of the
     * superclass.
     */
    private PlayStoreGPBL(Context context, IAPV4Impl.IAPV4Market market) {
        LoggerImpl.vB(null, "[HiveIAP] create PlayStore");

        this.context = context;
        this.market = market;
    }

    /**
     * Returns the shared instance and builds it on the first call; the context and market given to
     * later calls are ignored, so the market used here is always the first one given.
     */
    public static PlayStoreGPBL getInstance(Context context, IAPV4Impl.IAPV4Market market) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore getInstance");
        if (mPlayStore == null) {
            mPlayStore = new PlayStoreGPBL(context, market);
        }

        return mPlayStore;
    }

    /**
     * Returns the shared instance without building it, so it is null until the public getInstance
     * has run.
     */
    protected static PlayStoreGPBL getInstance() {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore getProtectedInstance");
        return mPlayStore;
    }

    /**
     * Most outcomes reach the listener asynchronously. Only the empty-pid check and an exception
     * from startConnection report at once. Example: a market with no in-app pids and one
     * subscription pid passes the check, and both queries still run, the in-app one with an empty
     * SKU list.
     */
    @Override
    public void marketConnect(final IAPV4.IAPV4MarketInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore marketConnect");

        // Read before the client is created because both the client and the later
        // launchBillingFlow calls use this activity.
        hostActivity = Configuration.getActivityContext();

        // The client is recreated on every connect; the earlier one is ended first.
        if (billingClient != null) billingClient.endConnection();
        billingClient = new BillingClientImpl_DeveloperPayload(hostActivity, 0, 0, this);

        // Every report from this connect names the Play Store as the market type.
        final List<IAPV4.IAPV4Type> iapTypeList = new ArrayList<IAPV4.IAPV4Type>();
        iapTypeList.add(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE);

        // With nothing to query, the connect fails with -5 before any connection is started.
        if (market == null || (market.marketPidList.size() <= 0 && market.marketSubscriptionPidList.size() <= 0)) {
            // not found pid
            LoggerImpl.eB(null, "[HiveIAP] PlayStore pids is nothing.");
            isInitialized = false;
            listener.onIAPV4MarketInfo(new ResultAPI(-5, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] PlayStore pids is nothing"), iapTypeList);
        } else {

            for (String pid : market.marketPidList)
            {
                LoggerImpl.iB(null, "[HiveIAP] PlayStore pid : " + pid);
            }

            // Any exception from startConnection is reported to the listener as -2, and the method
            // returns without the starting-setup log.
            try {
                // Start setup. This is asynchronous and the specified listener
                // will be called once setup completes.
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(int billingResult) {
                        LoggerImpl.iB(null, "[HiveIAP] PlayStore setup finished");

                        // 0 is the OK setup result; any other value fails the connect with -8 and
                        // clears isInitialized.
                        if (billingResult == 0) {
                            bSupportSubs = (0 == billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS));
                            bSupportSubsUpdate = (0 == billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE));
                            billingClient.isFeatureSupported(BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION);
                            // A connect that loaded products earlier leaves isInitialized true. A
                            // reconnect then reports success without querying SKU details again,
                            // and playStoreProducts keeps its earlier contents.
                            if (isInitialized == true) {
                                LoggerImpl.iB(null, "[HiveIAP] PlayStore was isInitialized, skip.");
                                listener.onIAPV4MarketInfo(new ResultAPI(0, ResultAPI.Code.Success, "[HiveIAP] PlayStore success (skip)"), iapTypeList);
                                return;
                            }

                            // Reports once both the in-app and the subscription queries have answered.
                            IAPV4.IAPV4MarketInfoListener productsListener = new IAPV4.IAPV4MarketInfoListener() {
                                // Holds the result of whichever query answers first. Example:
                                // first answer success, second failure, so the stored success is
                                // reported. First answer failure, second success, so the success
                                // is reported. Both fail, so the first failure is reported.
                                ResultAPI firstResult = null;

                                @Override
                                public void onIAPV4MarketInfo(ResultAPI result, List<IAPV4.IAPV4Type> list) {
                                    // The outer listener is called only on the second answer; the
                                    // first answer is just stored.
                                    if (firstResult != null) {
                                        listener.onIAPV4MarketInfo(!result.isSuccess() ? firstResult : result, iapTypeList);
                                    } else {
                                        firstResult = result;
                                    }
                                }
                            };

                            // Both queries are issued even when a pid list is null. A null list
                            // sends an empty SKU list, and that query's response then fails
                            // because the list it checks against is still null.
                            ArrayList<String> itemSkuList = new ArrayList<String>();
                            if (market.marketPidList != null) {
                                for (String pid : market.marketPidList) {
                                    itemSkuList.add(pid);
                                }
                                getConsumableProducts(itemSkuList, productsListener);
                            } else {
                                getConsumableProducts(itemSkuList, productsListener);
                            }

                            ArrayList<String> subItemSkuList = new ArrayList<String>();
                            if (market.marketSubscriptionPidList != null) {
                                for (String pid : market.marketSubscriptionPidList) {
                                    subItemSkuList.add(pid);
                                }
                                getSubscriptionProducts(subItemSkuList, productsListener);
                            } else {
                                getSubscriptionProducts(subItemSkuList, productsListener);
                            }

                            // Logged right after both queries are issued; their results arrive
                            // later through productsListener.
                            LoggerImpl.iB(null, "[HiveIAP] PlayStore Setup successful. Querying inventory.");
                        } else {
                            LoggerImpl.wB(null, "[HiveIAP] PlayStore Setting Error : Problem setting up in-app billing: " + billingResult);
                            isInitialized = false;
                            listener.onIAPV4MarketInfo(new ResultAPI(-8, ResultAPI.Code.IAPV4PlayStoreSetupFail, "[HiveIAP] PlayStore Start Setup Error"), iapTypeList);
                        }
                    }

                    // Reports a setup failure through the same connect listener and clears
                    // isInitialized, so the next marketConnect queries products again instead of
                    // taking the skip path.
                    @Override
                    public void onBillingServiceDisconnected() {
                        LoggerImpl.iB(null, "[HiveIAP] PlayStore helper been disposed.");
                        isInitialized = false;
                        listener.onIAPV4MarketInfo(new ResultAPI(-8, ResultAPI.Code.IAPV4PlayStoreSetupFail, "[HiveIAP] PlayStore helper been disposed"), iapTypeList);
                    }
                });
            } catch (Exception ise) {
                LoggerImpl.wB(null, "[HiveIAP] PlayStore Setting Error : " + ise.toString());
                isInitialized = false;
                listener.onIAPV4MarketInfo(new ResultAPI(-2, ResultAPI.Code.IAPV4PlayStoreSetupFail, "PlayStore Start Setup Error: Billing service unavailable on device."), iapTypeList);
                return;
            }

            LoggerImpl.iB(null, "[HiveIAP] PlayStore starting setup");
        }
    }

    /**
     * Passes a snapshot of every loaded product, in-app and subscription alike, to the
     * superclass's internalProductInfo under the market name.
     */
    @Override
    public void getProductInfo(final IAPV4.IAPV4ProductInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore productInfo");
        // Sizing the array from the map lets toArray fill it in place instead of allocating
        // another array.
        PlayStoreProduct[] psproducts = new PlayStoreProduct[playStoreProducts.size()];
        psproducts = playStoreProducts.values().toArray(psproducts);
        internalProductInfo("PlayStore", psproducts,  listener);
    }

    /**
     * Takes the same snapshot as getProductInfo and hands it to internalSubscriptionProductInfo
     * instead.
     */
    @Override
    public void getSubscriptionProductInfo(final IAPV4.IAPV4ProductInfoListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore productInfo");
        PlayStoreProduct[] psproducts = new PlayStoreProduct[playStoreProducts.size()];
        psproducts = playStoreProducts.values().toArray(psproducts);
        internalSubscriptionProductInfo("PlayStore", psproducts,  listener);
    }

    /**
     * Synchronized on the same monitor as purchaseSubscriptionUpdate, so two purchase calls cannot
     * both pass the isPurchasing check before it is set. Refusals and missing-product errors are
     * reported through IAPV4Impl.onPurchaseFinish without changing the flags. A launched flow
     * reports later through onPurchasesUpdated.
     */
    @Override
    public synchronized void purchase(String iapPurchaseId, final String additionalInfo, final IAPV4.IAPV4PurchaseListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore purchase");

        // The purchase already in flight takes priority; the new request gets -3 and no flow
        // starts.
        if (isPurchasing) {
            LoggerImpl.eB(null, "[HiveIAP] PlayStore purchase error: now Purchasing!");
            IAPV4Impl.getInstance().onPurchaseFinish(new ResultAPI(-3, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] PlayStore purchase error: now Purchasing!"), null, listener);
            return;
        }


        if (isRestoring) {
            LoggerImpl.eB(null, "[HiveIAP] PlayStore purchase error: now Restoring!");
            IAPV4Impl.getInstance().onPurchaseFinish(new ResultAPI(-3, ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] PlayStore purchase error: now Restoring!"), null, listener);
            return;
        }

        // The single-argument getProductInfo comes from the superclass and returns the game-side
        // product; the Play SKU details must also be loaded, so both lookups have to succeed.
        final IAPV4.IAPV4Product product = getProductInfo(iapPurchaseId);
        final PlayStoreProduct playStoreProduct;
        if (product != null) {
            LoggerImpl.iB(null, "[HiveIAP] PlayStore purchase marketPid: " + iapPurchaseId);
            playStoreProduct = playStoreProducts.get(iapPurchaseId);
        } else {
            playStoreProduct = null;
        }

        // An empty pid, a pid unknown on the game side, or a pid whose SKU details were not loaded
        // all fail with -1.
        if (TextUtils.isEmpty(iapPurchaseId) || product == null || playStoreProduct == null) {
            LoggerImpl.wB(null, "[HiveIAP] PlayStore purchase error: need product info for market pid: " + iapPurchaseId);
            IAPV4Impl.getInstance().onPurchaseFinish(new ResultAPI(-1, ResultAPI.Code.IAPV4EmptyParamMarketPID, "[HiveIAP] PlayStore purchase error: need product info for market pid"), null, listener);
            return;

        } else {
            LoggerImpl.iB(null, "[HiveIAP] PlayStore Purchasing");
            // Set before launching, so a result arriving in onPurchasesUpdated is treated as this
            // purchase's answer.
            isPurchasing = true;

            // The payload is passed as a string, and the null oldSubPid makes this a plain
            // purchase rather than a replacement.
            playStoreLaunchPurchaseFlow(playStoreProduct, null, additionalInfo, createDeveloperPayload(product, playStoreProduct, additionalInfo).toString(), listener);
        }
    }


    /**
     * Buys iapPurchaseId as a replacement for an owned subscription. When oldSubPid is empty it is
     * taken from the owned subscriptions; if none qualifies it stays empty and the flow becomes an
     * ordinary purchase.
     */
    @Override
    public synchronized void purchaseSubscriptionUpdate(String iapPurchaseId, String oldSubPid, final String additionalInfo, final IAPV4.IAPV4PurchaseListener listener)
    {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore purchaseSubscriptionUpdate");

        if(isPurchasing)
        {
            LoggerImpl.eB(null, "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Purchasing!");
            IAPV4Impl.getInstance().onPurchaseFinish( new ResultAPI(-3, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Purchasing!"), null, listener);
        }
        else if(isRestoring)
        {
            LoggerImpl.eB(null, "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Restoring!");
            IAPV4Impl.getInstance().onPurchaseFinish( new ResultAPI(-3, ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Restoring!"), null, listener);
        }
        else
        {
            final IAPV4.IAPV4Product product = getProductInfo(iapPurchaseId);
            final PlayStoreProduct playStoreProduct;
            if(product != null)
            {
                LoggerImpl.iB(null, "[HiveIAP] PlayStore purchaseSubscriptionUpdate marketPid: " + iapPurchaseId);
                playStoreProduct = playStoreProducts.get(iapPurchaseId);
            }
            else
            {
                playStoreProduct = null;
            }

            // Reads owned subscriptions synchronously; the result is used only to choose
            // oldSubPid, and the read happens even when the product lookup failed.
            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            List<Purchase> purchases = result.getPurchasesList();
            // Example: the target is a monthly plan, and the owned subscriptions are that same
            // monthly plan and an auto-renewing yearly plan. The monthly plan is skipped because
            // it is the target, and the yearly SKU becomes oldSubPid. A non-renewing subscription
            // is never chosen.
            if(TextUtils.isEmpty(oldSubPid) && purchases != null)
            {
                // Use the first other auto-renewing subscription as the one being replaced.
                for (Purchase purchase : purchases)
                {
                    if (!iapPurchaseId.equals(purchase.getSku()) && true == purchase.isAutoRenewing())
                    {
                        oldSubPid = purchase.getSku();
                        break;
                    }
                }
            }

            // playStoreProduct is null whenever the game-side product is null, so this one check
            // covers both lookups.
            if(playStoreProduct == null)
            {
                LoggerImpl.wB(null, "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: need product info for market pid: " + iapPurchaseId);
                IAPV4Impl.getInstance().onPurchaseFinish(new ResultAPI(-1, ResultAPI.Code.IAPV4EmptyParamMarketPID, "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: need product info for market pid"), null, listener);
            }
            else
            {
                LoggerImpl.iB(null, "[HiveIAP] PlayStore purchaseSubscriptionUpdate");
                isPurchasing = true;
                // A non-empty oldSubPid sends playStoreLaunchPurchaseFlow to
                // purchaseUpgradeDowngrade.
                playStoreLaunchPurchaseFlow(playStoreProduct, oldSubPid, additionalInfo, createDeveloperPayload(product, playStoreProduct, additionalInfo).toString(), listener);
            }
        }
    }


    /**
     * Builds the JSON attached to the billing flow: account vid, vid_type and uid, the Play price
     * as currency code and micros, the game-side currency and price, the configured server id and
     * the caller's additionalInfo. Empty or missing strings become JSON null, so no key is left
     * out. An exception stops the filling, and the object built so far is returned, never null.
     */
    private JSONObject createDeveloperPayload(final IAPV4.IAPV4Product product, final PlayStoreProduct playStoreProduct, String additionalInfo) {
        JSONObject developerPayloadJson = new JSONObject();
        try {

            // Properties are loaded on demand before the account is read.
            if(Property.getInstance().isLoaded() == false) {
                Property.getInstance().loadProperties(context);
            }

            AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();

            String uid = null;
            if (account != null) {
                uid = account.uid;
            }

            // Example: an account with vid "abc" and an empty vidType gives vid "abc" and vid_type
            // null; with no account, vid, vid_type and uid are all null.
            developerPayloadJson.put(JSONTOKEN_VID, account != null && TextUtils.isEmpty(account.vid) == false ? account.vid : JSONObject.NULL);
            developerPayloadJson.put(JSONTOKEN_VID_TYPE, account != null && TextUtils.isEmpty(account.vidType) == false ? account.vidType : JSONObject.NULL);

            developerPayloadJson.put(JSONTOKEN_UID, TextUtils.isEmpty(uid) ? JSONObject.NULL : uid);

            developerPayloadJson.put(JSONTOKEN_MARKET_CURRENCY, playStoreProduct.getPriceCurrencyCode());
            // The Play price in micros, so 1.99 in the store currency is written as 1990000.
            developerPayloadJson.put(JSONTOKEN_MARKET_PRICE, playStoreProduct.getPriceAmountMicros());

            developerPayloadJson.put(JSONTOKEN_GAME_CURRENCY, product.currency);
            developerPayloadJson.put(JSONTOKEN_GAME_PRICE, product.price);

            // The server id comes from the global configuration, not from the product.
            String serverId = ConfigurationImpl.getInstance().getServerId();

            developerPayloadJson.put(JSONTOKEN_SERVER_ID, TextUtils.isEmpty(serverId) ? JSONObject.NULL : serverId);

            // additionalInfo is stored as a plain string value, not parsed as JSON.
            developerPayloadJson.put(JSONTOKEN_ADDITIONAL_INFO, TextUtils.isEmpty(additionalInfo) ? JSONObject.NULL : additionalInfo);

        } catch (Exception e) {
            LoggerImpl.wB(null, "[HiveIAP] PlayStore developer payload exception: " + e.toString());
        }
        LoggerImpl.iB(null, "[HiveIAP] PlayStore developer payload " + developerPayloadJson.toString());
        return developerPayloadJson;
    }

    /**
     * Queries owned in-app purchases and reports them, together with anything already in
     * playStoreInventory, through IAPV4Impl.onRestoreFinish. The flag checks run on the caller's
     * thread and the query runs later on the main thread, so the method returns before any result.
     */
    @Override
    public void restore(final IAPV4.IAPV4RestoreListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore restore");

        if (isPurchasing) {
            LoggerImpl.eB(null, "[HiveIAP] PlayStore restore error: now Purchasing!");
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(-3, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] PlayStore restore error: now Purchasing!"), null, listener);
            return;
        }


        if (isRestoring) {
            LoggerImpl.eB(null, "[HiveIAP] PlayStore restore error: now Restoring!");
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(-3, ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] PlayStore restore error: now Restoring!"), null, listener);
            return;
        }

        // Set before posting, so a purchase or a second restore is refused while the query is
        // pending.
        isRestoring = true;

        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                try {
                    // Synchronous query; 0 is the OK response, the same value as the
                    // BillingClient.BillingResponse.OK that restoreSubscription compares with.
                    Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    int responseCode = result.getResponseCode();
                    if(responseCode == 0)
                    {
                        List<Purchase> purchasesList = result.getPurchasesList();
                        final List<Purchase> inventory = new ArrayList<Purchase>();
                        inventory.addAll(purchasesList);
                        dispatchRestore(BillingClient.BillingResponse.OK, inventory, listener);
                    }
                    else
                    {
                        // A failing code reaches dispatchRestore with no list, and dispatchRestore
                        // reports -8 with the code's name.
                        dispatchRestore(responseCode, null, listener);
                    }
                } catch (Exception ise) {
                    LoggerImpl.wB(null, "[HiveIAP] PlayStore Restore queryInventoryAsync Exception : Failed to query inventory: " + ise.toString());
                    // The flag is cleared on this path too; otherwise every later purchase and
                    // restore would be refused as in progress.
                    isRestoring = false;
                    IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(-8, ResultAPI.Code.IAPV4FailToRestore, "[HiveIAP] PlayStore restore queryInventoryAsync exception. " + ise.toString()), null, listener);
                }
            }
        });
    }


    /**
     * The same flow as restore, for subscriptions. Unlike restore it is synchronized, so its flag
     * checks share a monitor with purchase and transactionFinish.
     */
    @Override
    public synchronized void restoreSubscription(final IAPV4.IAPV4RestoreListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore restoreSubscription");

        if (isPurchasing) {
            LoggerImpl.eB(null, "[HiveIAP] PlayStore restoreSubscription error: now Purchasing!");
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(-3, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] PlayStore restoreSubscription error: now Purchasing!"), null, listener);
            return;
        }


        if (isRestoring) {
            LoggerImpl.eB(null, "[HiveIAP] PlayStore restoreSubscription error: now Restoring!");
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(-3, ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] PlayStore restoreSubscription error: now Restoring!"), null, listener);
            return;
        }

        isRestoring = true;

        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                try {
                    Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    int responseCode = result.getResponseCode();
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        List<Purchase> purchasesList = result.getPurchasesList();
                        final List<Purchase> inventory = new ArrayList<Purchase>();
                        inventory.addAll(purchasesList);
                        dispatchRestore(BillingClient.BillingResponse.OK, inventory, listener);
                    } else {
                        dispatchRestore(responseCode, null, listener);
                    }
                } catch (Exception ise) {
                    LoggerImpl.wB(null, "[HiveIAP] PlayStore Restore queryInventoryAsync Exception : Failed to query inventory: " + ise.toString());
                    isRestoring = false;
                    IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(-8, ResultAPI.Code.IAPV4FailToRestore, "[HiveIAP] PlayStore queryPurchases exception. " + ise.toString()), null, listener);
                }
            }
        });
    }


    /**
     * Merges the queried purchases into playStoreInventory and reports the whole inventory, so
     * unfinished entries from earlier purchases or restores are reported again. Example: the query
     * returns SKUs a and b, only a was loaded as a product, and c is still pending from an earlier
     * purchase; the receipts are for a and c. An empty inventory reports code 10,
     * IAPV4NothingToRestore, with no receipts.
     */
    private void dispatchRestore(int responseCode, List<Purchase> purchasesList, IAPV4.IAPV4RestoreListener listener) {
        LoggerImpl.dB(null, "[HiveIAP] PlayStore Query inventory for Restore finished.");

        // purchasesList is read only after this check, because callers pass null with a failing
        // code.
        if (responseCode != 0) {
            LoggerImpl.wB(null, "[HiveIAP] PlayStore Restore Inventory Error : Failed to query inventory: " + displayErrorResponse(responseCode));

            isRestoring = false;
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(-8, ResultAPI.Code.IAPV4FailToRestore, "[HiveIAP] PlayStore inventory error. code-" + responseCode + ", " + displayErrorResponse(responseCode)), null, listener);
            return;
        }

        LoggerImpl.iB(null, "[HiveIAP] PlayStore Restore Query inventory was successful.");

        for (Purchase purchase : purchasesList) {
            // An owned SKU that is not in the product map is left out of the restore.
            PlayStoreProduct playStoreProduct = playStoreProducts.get(purchase.getSku());
            if (playStoreProduct == null) continue;
            // The product's type tags the entry; transactionFinish later uses it to decide between
            // consuming the entry and simply dropping it.
            PlayStorePurchase playStorePurchase = PlayStorePurchase.create(playStoreProduct.getType(), purchase);
            playStoreInventory.put(purchase.getSku(), playStorePurchase);
        }

        try {

            List<PlayStorePurchase> playStorePurchaseList = new ArrayList<PlayStorePurchase>();
            playStorePurchaseList.addAll(playStoreInventory.values());

            if (playStorePurchaseList.isEmpty()) {
                LoggerImpl.iB(null, "[HiveIAP] PlayStore restore not owned.");

                isRestoring = false;
                IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(10, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] PlayStore restore not owned"), null, listener);

            } else {
                LoggerImpl.iB(null, "[HiveIAP] PlayStore Restore owned. : " + playStorePurchaseList.size());

                List<IAPV4.IAPV4Receipt> receiptData = new ArrayList<IAPV4.IAPV4Receipt>();

                for (PlayStorePurchase playStorePurchase : playStorePurchaseList) {
                    // Each receipt pairs the game-side product, the additionalInfo carried by the
                    // purchase, and the purchase itself.
                    receiptData.add(new IAPV4.IAPV4ReceiptGoogle(getProductInfo(playStorePurchase.getSku()), playStorePurchase.getAdditionalInfo(), playStorePurchase));
                }

                isRestoring = false;
                IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(), receiptData, listener);
            }
        } catch (Exception ise) {
            ise.printStackTrace();
            LoggerImpl.wB(null, "[HiveIAP] PlayStore Restore Inventory Exception : Failed to query inventory: " + ise.toString());

            isRestoring = false;
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(-8, ResultAPI.Code.IAPV4FailToRestore, "[HiveIAP] PlayStore restore inventory exception. " + ise.toString()), null, listener);
        }
    }

    /**
     * Completes a purchase held in playStoreInventory on the main thread. A subscription is
     * removed and reported as success without consuming. A consumable is consumed with its
     * purchase token and removed only when the consume succeeds, so a failed consume leaves the
     * entry for a retry. Every outcome clears both busy flags.
     */
    @Override
    public synchronized void transactionFinish(final String marketPid, final IAPV4.IAPV4TransactionFinishListener listener) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore transactionFinish : " + marketPid);

        // The work runs later on the main thread, so the synchronized modifier guards only the
        // posting, not the consume.
        Android.runOnMainThread(new Runnable() {
            public void run() {
                try {
                    if (playStoreInventory.containsKey(marketPid)) {
                        PlayStorePurchase playStorePurchase = playStoreInventory.get(marketPid);
                        final Purchase playStorePurchaseData = playStorePurchase.getPurchase();
                        final IAPV4.IAPV4ReceiptGoogle receiptData = new IAPV4.IAPV4ReceiptGoogle(getProductInfo(playStorePurchaseData.getSku()), playStorePurchase.getAdditionalInfo(), playStorePurchase);

                        // getItemType holds the product type recorded when dispatchRestore or
                        // finishPurchaseTransaction created the entry.
                        if(playStorePurchase.getItemType().equals(BillingClient.SkuType.SUBS)) {
                            LoggerImpl.wB(null, "[HiveIAP] PlayStore transactionFinish - subscription item could not consume: " + marketPid);
                            isPurchasing = false;
                            isRestoring = false;
                            playStoreInventory.remove(marketPid);
                            IAPV4Impl.getInstance().onTransactionFinish(new ResultAPI(0, ResultAPI.Code.Success, "[HiveIAP] PlayStore transactionFinish - subscription item could not consume : " + marketPid), marketPid, receiptData, listener);
                            return;
                        }

                        // The receipt is built before the consume, so it can still be reported
                        // after the entry is removed.
                        final ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(int responseCode, String purchaseToken) {
                                if (responseCode == BillingClient.BillingResponse.OK) {
                                    LoggerImpl.iB(null, "[HiveIAP] PlayStore transactionFinish successful");

                                    final ResultAPI hiveresult = new ResultAPI(0, ResultAPI.Code.Success, "[HiveIAP] PlayStore transactionFinish successful");

                                    playStoreInventory.remove(marketPid);

                                    isPurchasing = false;
                                    isRestoring = false;
                                    IAPV4Impl.getInstance().onTransactionFinish(hiveresult, marketPid, receiptData, listener);

                                } else {
                                    LoggerImpl.wB(null, "[HiveIAP] PlayStore transactionFinish consume error");

                                    // The inventory entry is kept, so calling transactionFinish
                                    // again retries the consume.
                                    final ResultAPI hiveresult = new ResultAPI(-8, ResultAPI.Code.IAPV4PlayStoreFinishFail, "[HiveIAP] PlayStore finish purchase transaction consume error : \n" + displayErrorResponse(responseCode));

                                    isPurchasing = false;
                                    isRestoring = false;
                                    IAPV4Impl.getInstance().onTransactionFinish(hiveresult, marketPid, receiptData, listener);
                                }
                            }
                        };

                        // Asynchronous: the result and the flag reset arrive in consumeListener.
                        billingClient.consumeAsync(playStorePurchaseData.getPurchaseToken(), consumeListener);
                    } else {
                        // A SKU that is not in the inventory, including one that was already
                        // finished, fails with -8 and a null receipt.
                        LoggerImpl.wB(null, "[HiveIAP] PlayStore transactionFinish consume - not owned purchase item : " + marketPid);
                        final ResultAPI hiveresult = new ResultAPI(-8, ResultAPI.Code.IAPV4PlayStoreFinishFail, "[HiveIAP] PlayStore transactionFinish - not owned purchase item : " + marketPid);

                        isPurchasing = false;
                        isRestoring = false;
                        IAPV4Impl.getInstance().onTransactionFinish(hiveresult, marketPid, null, listener);
                    }
                } catch (Exception ise) {
                    LoggerImpl.wB(null, "[HiveIAP] PlayStore transactionFinish consume exception : " + ise.toString());
                    final ResultAPI hiveresult = new ResultAPI(-8, ResultAPI.Code.IAPV4PlayStoreFinishFail, "[HiveIAP] PlayStore transactionFinish consume exception : " + ise.toString());

                    isPurchasing = false;
                    isRestoring = false;
                    IAPV4Impl.getInstance().onTransactionFinish(hiveresult, marketPid, null, listener);
                }
            }
        });
    }


    /**
     * Only toggles isPause around the superclass's handling; onResume runs the superclass first,
     * and onPause runs it last.
     */
    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        LoggerImpl.vB(null, "[HiveIAP] PlayStore resume");
        isPause = false;
    }

    @Override
    public void onPause(Activity activity) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore pause");
        isPause = true;
        super.onPause(activity);
    }

    /**
     * Resets the busy and initialized flags so the next marketConnect reloads products, and ends
     * the connection only when the client is ready; the client object stays until marketConnect
     * replaces it.
     */
    @Override
    public void onDestroy(Activity activity) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore destroy");
        isInitialized = false;
        isPurchasing = false;
        isRestoring = false;

        if (null != billingClient && billingClient.isReady()) {
            billingClient.endConnection();
        }

        super.onDestroy(activity);
    }

    /**
     * Billing results arrive through onPurchasesUpdated, so this only logs.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LoggerImpl.vB(null, "[HiveIAP] PlayStore onActivityResult: requestCode : " + requestCode + ", resultCode : " + resultCode + ", data : " + (data == null ? "is null" : data.toString()));
    }

    /**
     * Context of the single billing flow in flight: handlePurchase reads the product and
     * finishPurchaseTransaction reads the listener, with additionalInfo and developerPayload kept
     * alongside.
     */
    class PurchasingState {
        PlayStoreProduct    newPlayStoreProduct;
        String              additionalInfo;
        String              developerPayload;
        IAPV4.IAPV4PurchaseListener purchaseListener;
    }

    /**
     * Non-null from playStoreLaunchPurchaseFlow until finishPurchaseTransaction reports;
     * onPurchasesUpdated stops handling purchases once it is null.
     */
    PurchasingState purchasingState;

    /**
     * Records the flow before launching, so the asynchronous result can find its product and
     * listener. A launch exception is reported at once through finishPurchaseTransaction with the
     * launch-flow exception code, which clears the flags and the state.
     */
    private void playStoreLaunchPurchaseFlow(PlayStoreProduct newPlayStoreProduct, String oldSubPid, String additionalInfo, String developerPayload, IAPV4.IAPV4PurchaseListener purchaseListener) {
        purchasingState = new PurchasingState();

        purchasingState.newPlayStoreProduct = newPlayStoreProduct;
        purchasingState.additionalInfo = additionalInfo;
        purchasingState.developerPayload = developerPayload;
        purchasingState.purchaseListener = purchaseListener;

        try {
            LoggerImpl.iB(null, "[HiveIAP] PlayStore launchPurchaseFlow: " + newPlayStoreProduct.getProductId());
            if(!TextUtils.isEmpty(oldSubPid))
            {
                purchaseUpgradeDowngrade(newPlayStoreProduct, oldSubPid, null, developerPayload);
            }
            else
            {
                purchase(newPlayStoreProduct, null, developerPayload);
            }
        } catch (Exception ise) {
            LoggerImpl.wB(null, "[HiveIAP] PlayStore launchPurchaseFlow exception: " + ise.toString());
            finishPurchaseTransaction(new ResultAPI(-8, ResultAPI.Code.IAPPlayStoreLaunchPurchaseFlowException, "[HiveIAP] PlayStore launchPurchaseFlow exception: " + ise.toString()), newPlayStoreProduct, null);
            return;
        }
    }

    /**
     * Turns a billing response into a result code. Example: 7 (ITEM_ALREADY_OWNED) gives -10
     * IAPNeedRestore, 1 (USER_CANCELED) gives -6 IAPCancelPayment, any other failing code such as
     * 6 gives -8 IAPFailPayment, and OK gives success. finishPurchaseTransaction then rewrites the
     * first three to their IAPV4 codes.
     */
    private void handlePurchase(int resultCode, Purchase playStorePurchaseData) {
        LoggerImpl.iB(null, "[HiveIAP] PlayStore onIabPurchaseFinished: " + resultCode + ", purchase: " + playStorePurchaseData);

        // Read before the result check because every branch needs the product; purchasingState
        // must be non-null here.
        final PlayStoreProduct playStoreProduct = purchasingState.newPlayStoreProduct;

        if (resultCode != BillingClient.BillingResponse.OK) {
            if (resultCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                LoggerImpl.dB(null, "[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");

                finishPurchaseTransaction(new ResultAPI(-10, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] PlayStore need restore"), playStoreProduct, playStorePurchaseData);
            } else if (resultCode == BillingClient.BillingResponse.USER_CANCELED) {
                LoggerImpl.dB(null, "[HiveIAP] PlayStore purchase user canceled");
                finishPurchaseTransaction(new ResultAPI(-6, ResultAPI.Code.IAPCancelPayment, "[HiveIAP] PlayStore user canceled"), playStoreProduct, playStorePurchaseData);
            } else {
                LoggerImpl.dB(null, "[HiveIAP] PlayStore purchase failed: " + resultCode);
                finishPurchaseTransaction(new ResultAPI(-8, ResultAPI.Code.IAPFailPayment, "[HiveIAP] PlayStore purchase failed: code-" + resultCode + ", "), playStoreProduct, playStorePurchaseData);
            }
        } else {// purchase success
            LoggerImpl.dB(null, "[HiveIAP] PlayStore purchase successful");

            finishPurchaseTransaction(new ResultAPI(0, ResultAPI.Code.Success, "[HiveIAP] PlayStoreActivity purchase successful"), playStoreProduct, playStorePurchaseData);
        }
    }


    /**
     * Only a successful result with a purchase adds an inventory entry and a receipt; failures
     * report a null receipt. The pending listener is read before purchasingState is cleared, so
     * each flow reports once.
     */
    private synchronized void finishPurchaseTransaction(ResultAPI hiveresult, PlayStoreProduct playStoreProduct, Purchase purchase) {
        LoggerImpl.dB(null, "[HiveIAP] PlayStore finish purchase transaction: " + hiveresult + "\n    PlayStorePurchase : " + purchase);

        IAPV4.IAPV4ReceiptGoogle iapReceiptData = null;
        if (hiveresult.isSuccess() && purchase != null) {
            if (purchasingState != null) {
                // Keyed by the purchased SKU, replacing any older entry for it until
                // transactionFinish removes it.
                PlayStorePurchase playStorePurchase = PlayStorePurchase.create(playStoreProduct.getType(), purchase);

                playStoreInventory.put(playStorePurchase.getSku(), playStorePurchase);
                iapReceiptData = new IAPV4.IAPV4ReceiptGoogle(getProductInfo(playStorePurchase.getSku()), playStorePurchase.getAdditionalInfo(), playStorePurchase);
            }
        }

        isPurchasing = false;
        isRestoring = false;

        // Converted after the flags are cleared and before reporting, so the caller sees IAPV4
        // codes.
        playStoreIAPV4ErrorCodeConvert(hiveresult);
        IAPV4Impl.getInstance().onPurchaseFinish(hiveresult, iapReceiptData, purchasingState.purchaseListener);
        purchasingState = null;
    }

    /**
     * Maps four older IAP codes to their IAPV4 counterparts and replaces the message with the
     * localized string for the new code's key. Any other code, including Success, returns early
     * and keeps its message.
     */
    private void playStoreIAPV4ErrorCodeConvert(ResultAPI result) {
        switch(result.code){
            case IAPNeedRestore:
                result.code = ResultAPI.Code.IAPV4NeedRestore;
                break;
            case IAPCancelPayment:
                result.code = ResultAPI.Code.IAPV4CancelPayment;
                break;
            case IAPFailPayment:
                result.code = ResultAPI.Code.IAPV4FailPayment;
                break;
            case IAPPlayStoreLaunchPurchaseFlowException:
                result.code = ResultAPI.Code.IAPV4PlayStoreLaunchPurchaseFlowException;
                break;
            default:
                return;
        }

        // Reached only for a converted code, because the default case returns.
        result.setMessage(Resource.getString(Configuration.getContext(), result.code.getKey()));
    }


    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        if( isPurchasing )
        {
            // The first purchase in the list answers the purchase in flight; handlePurchase clears
            // the purchase state, so the loop ends there.
            if( responseCode == BillingClient.BillingResponse.OK && purchases != null )
            {
                for (Purchase purchase : purchases)
                {
                    if (purchasingState == null) break;
                    handlePurchase(responseCode, purchase);
                }
            }
            else
            {
                // A failing code, or OK with no list, reaches handlePurchase with a null purchase,
                // so no receipt is produced.
                handlePurchase(responseCode, null);
            }
        }
        else
        {
            // iap update
            if( responseCode == BillingClient.BillingResponse.OK && purchases != null )
            {
                for (Purchase purchase : purchases)
                {
                    LoggerImpl.iB(null, "[HiveIAP] PlayStore PurchaseUpdated queued interwork://iap/iapupdated : " + purchase.toString());
                }
            }

            // Sent even when the update has no purchases or carries a failing code.
            PromotionImpl.getInstance().processURI("interwork://iap/iapupdated");
        }
    }

    /**
     * Queries in-app SKU details for the given pids and stores each returned detail in
     * playStoreProducts, keyed by SKU. The response reports to the listener once. It reports
     * success and sets isInitialized when the query is OK and the market has an in-app pid list,
     * even if some pids came back without details. Otherwise it reports -8 with
     * IAPV4PlayStoreQueryInventoryFail.
     */
    private void getConsumableProducts(ArrayList<String> itemSkuList, final IAPV4.IAPV4MarketInfoListener listener) {

        final List<IAPV4.IAPV4Type> iapTypeList = new ArrayList<IAPV4.IAPV4Type>();
        iapTypeList.add(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE);

        // The query gets its own copy of the SKU list.
        List<String> skuList = new ArrayList<String> (itemSkuList);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int result, List<SkuDetails> itemListData) {
                LoggerImpl.iB(null, "[HiveIAP] PlayStore Query inventory for Itemlist finished.");

                if (result == BillingClient.BillingResponse.OK) {
                    LoggerImpl.iB(null, "[HiveIAP] PlayStore Query inventory was successful.");
                    if(itemListData != null) {
                        for (SkuDetails itemDetail : itemListData) {
                            // A returned SKU overwrites any detail stored for it before, including
                            // one stored by the subscription query.
                            playStoreProducts.put(itemDetail.getSku(), new PlayStoreProduct(itemDetail));

                            LoggerImpl.iB(null, "[HiveIAP] PlayStore playStoreProducts[" + itemDetail.getSku() + "]: " + itemDetail.toString());
                        }
                    }

                    // A pid missing from the response is only logged, not treated as a failure.
                    // Example: pids x and y are requested and only x is returned; x is logged with
                    // its details, y is logged as missing, and the query still succeeds.
                    if(market.marketPidList != null)
                    {
                        try {
                            for (String pid : market.marketPidList) {
                                if(playStoreProducts.containsKey(pid) == false)
                                {
                                    LoggerImpl.iB(null, "[HiveIAP] PlayStore playStoreProducts[" + pid + "]: does not exist");
                                }
                                else
                                {
                                    LoggerImpl.iB(null, "[HiveIAP] PlayStore playStoreProducts[" + pid + "]: " + playStoreProducts.get(pid).getSkuDetails().toString());
                                }

                            }

                            LoggerImpl.dB(null, "[HiveIAP] PlayStore Query inventory was successful. HIVEIAP_RESULT_OK");
                            isInitialized = true;

                            listener.onIAPV4MarketInfo(new ResultAPI(0, ResultAPI.Code.Success, "[HiveIAP] PlayStore success"), iapTypeList);
                        } catch (Exception e) {
                            LoggerImpl.wB(null, "[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString());
                            isInitialized = false;
                            listener.onIAPV4MarketInfo(new ResultAPI(-8, ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail, "[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString()), iapTypeList);
                            return;
                        }
                    }
                    else
                    {
                        LoggerImpl.wB(null, "[HiveIAP] PlayStore Inventory Error, itemListData is nothing");
                        isInitialized = false;
                        listener.onIAPV4MarketInfo(new ResultAPI(-8, ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail, "[HiveIAP] PlayStore Inventory Error, itemListData is nothing"), iapTypeList);
                        return;
                    }
                } else {
                    LoggerImpl.wB(null, "[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + result);
                    isInitialized = false;
                    listener.onIAPV4MarketInfo(new ResultAPI(-8, ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail, "[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + result), iapTypeList);
                    return;
                }

            }
        };
        // The SKU type decides which catalogue is searched; getSubscriptionProducts uses the same
        // builder pattern with SUBS.
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener);
    }

    /**
     * Mirrors getConsumableProducts for subscription SKUs and checks against
     * marketSubscriptionPidList. Its details go into the same playStoreProducts map, so when an
     * in-app and a subscription product share a SKU, whichever answer arrives last wins.
     */
    private void getSubscriptionProducts(ArrayList<String> itemSkuList, final IAPV4.IAPV4MarketInfoListener listener) {

        final List<IAPV4.IAPV4Type> iapTypeList = new ArrayList<IAPV4.IAPV4Type>();
        iapTypeList.add(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE);

        List<String> skuList = new ArrayList<String> (itemSkuList);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int result, List<SkuDetails> itemListData) {
                LoggerImpl.iB(null, "[HiveIAP] PlayStore Query inventory for Itemlist finished.");

                if (result == BillingClient.BillingResponse.OK) {
                    LoggerImpl.iB(null, "[HiveIAP] PlayStore Query inventory was successful.");
                    if(itemListData != null) {
                        for (SkuDetails itemDetail : itemListData) {
                            playStoreProducts.put(itemDetail.getSku(), new PlayStoreProduct(itemDetail));

                            LoggerImpl.iB(null, "[HiveIAP] PlayStore playStoreProducts[" + itemDetail.getSku() + "]: " + itemDetail.toString());
                        }
                    }

                    if(market.marketSubscriptionPidList != null)
                    {
                        try {
                            for (String pid : market.marketSubscriptionPidList) {
                                if(playStoreProducts.containsKey(pid) == false)
                                {
                                    LoggerImpl.iB(null, "[HiveIAP] PlayStore playStoreProducts[" + pid + "]: does not exist");
                                }
                                else
                                {
                                    LoggerImpl.iB(null, "[HiveIAP] PlayStore playStoreProducts[" + pid + "]: " + playStoreProducts.get(pid).getSkuDetails().toString());
                                }

                            }

                            LoggerImpl.dB(null, "[HiveIAP] PlayStore Query inventory was successful. HIVEIAP_RESULT_OK");
                            isInitialized = true;

                            listener.onIAPV4MarketInfo(new ResultAPI(0, ResultAPI.Code.Success, "[HiveIAP] PlayStore success"), iapTypeList);
                        } catch (Exception e) {
                            LoggerImpl.wB(null, "[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString());
                            isInitialized = false;
                            listener.onIAPV4MarketInfo(new ResultAPI(-8, ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail, "[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString()), iapTypeList);
                            return;
                        }
                    }
                    else
                    {
                        LoggerImpl.wB(null, "[HiveIAP] PlayStore Inventory Error, itemListData is nothing");
                        isInitialized = false;
                        listener.onIAPV4MarketInfo(new ResultAPI(-8, ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail, "[HiveIAP] PlayStore Inventory Error, itemListData is nothing"), iapTypeList);
                        return;
                    }
                } else {
                    LoggerImpl.wB(null, "[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + result);
                    isInitialized = false;
                    listener.onIAPV4MarketInfo(new ResultAPI(-8, ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail, "[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + result), iapTypeList);
                    return;
                }

            }
        };
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener);
    }

    /**
     * Launches the billing flow for a one-time product. The result is delivered to
     * onPurchasesUpdated.
     * @param product          The product to purchase.
     * @param accountId        Optional account id passed to the billing flow.
     * @param developerPayload Payload attached to the purchase.
     */
    private void purchase(PlayStoreProduct product, String accountId, String developerPayload) {
        if (product != null) {
            SkuDetails skuDetails = product.getSkuDetails();
            BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .setAccountId(accountId)
                    .build();

            // The developer payload is passed as an extra argument of this client's
            // launchBillingFlow; the outcome comes back to onPurchasesUpdated.
            billingClient.launchBillingFlow(hostActivity, billingParams, developerPayload);
        }
    }

    /**
     * Launches a flow that replaces oldSku with the product's SKU using immediate time proration:
     * the change applies at once, and the time left on the old subscription is credited toward the
     * new one. Nothing is launched when the product or its SKU details are null.
     */
    void purchaseUpgradeDowngrade(PlayStoreProduct product, String oldSku, @Nullable String accountId, String developerPayload) {
        // oldSku: the SKU the user is currently subscribed to and is upgrading or downgrading from.
        // It is replaced with the SKU passed in SkuDetails.
        if (product != null) {
            SkuDetails skuDetails = product.getSkuDetails();
            if (skuDetails != null) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setAccountId(accountId)
                        .setOldSku(oldSku)
                        .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
                        .build();

                billingClient.launchBillingFlow(hostActivity, billingFlowParams, developerPayload);
            }
        }
    }

    /**
     * Turns a billing response code into its BillingResponse constant name for messages. Example:
     * 7 gives ITEM_ALREADY_OWNED, and a code outside -3 to 8 gives an empty string. Each call also
     * writes the name to the Android debug log.
     */
    protected String displayErrorResponse(int response) {

        String msg = "";
        switch (response) {
            case -3: msg = "SERVICE_TIMEOUT"; break;
            case -2: msg = "FEATURE_NOT_SUPPORTED"; break;
            case -1: msg = "SERVICE_DISCONNECTED"; break;
            case 0: msg = "OK"; break;
            case 1: msg = "USER_CANCELED"; break;
            case 2: msg = "SERVICE_UNAVAILABLE"; break;
            case 3: msg = "BILLING_UNAVAILABLE"; break;
            case 4: msg = "ITEM_UNAVAILABLE"; break;
            case 5: msg = "DEVELOPER_ERROR"; break;
            case 6: msg = "ERROR"; break;
            case 7: msg = "ITEM_ALREADY_OWNED"; break;
            case 8: msg = "ITEM_NOT_OWNED"; break;
        }
        Log.d("Log", "ResponseCode : " + msg);
        return msg;
    }
}
