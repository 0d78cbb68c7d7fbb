package com.galvivo;

import android.text.TextUtils;

import com.galvivo.base.DataModel;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.IAPImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-App purchase interface for the market platform(Hive LeBi / Apple App Store / Google Play Store)
 */
public class IAP {
    /**
     * Tag used by the API call and return logs in this class.
     */
    public static final String TAG = "IAP";

    /** marketplace type enum */
    public enum IAPType {
        /**
         * iOS platform / Apple App Store
         */
        APPLE_APPSTORE(1),
        /**
         * Android platform / Google Play Store
         */
        GOOGLE_PLAYSTORE(2),
        /**
         * Hive Lebi Store
         */
        HIVE_LEBI(3);

        /**
         * Numeric market code: 1 App Store, 2 Play Store, 3 LeBi. getStringValue gives the same
         * number as text, e.g. "2".
         */
        private int value;

        /**
         * Marketplace type enum
         * @param val
         */
        IAPType(int val) {
            value = val;
        }

        /**
         * @return marketplace type number
         */
        public int getValue() {
            return value;
        }

        /**
         * @return marketplace type number as text
         */
        public String getStringValue() {
            return String.valueOf(value);
        }
    }

    /**
     * IAP Product information
     */
    public static class IAPProduct extends DataModel {
        /**
         * Game IAP product identfier
         */
        public String gamePid;
        /**
         * Market IAP product identfier
         */
        public String marketPid;
        /**
         * IAP product currency type
         */
        public String currency;
        /**
         * IAP product price
         */
        public double price;
        /**
         * IAP display price
         *
         * ex) $1
         */
        public String displayPrice;

        /**
         * Original json string
         */
        public String originalJson;

        /**
         * Throws JSONException on null or empty input. Fields missing from a valid object get
         * optString's "" and optDouble's NaN for price.
         */
        public IAPProduct(String jsonProductInfo) throws JSONException {
            if (!TextUtils.isEmpty(jsonProductInfo)) {
                this.originalJson = jsonProductInfo;
                JSONObject json = new JSONObject(this.originalJson);

                this.gamePid = json.optString("pid");
                this.marketPid = json.optString("market_pid");
                this.currency = json.optString("currency");
                // A missing or non-numeric "price" yields NaN, not 0, so compare with
                // Double.isNaN.
                this.price = json.optDouble("price");
                this.displayPrice = json.optString("display_price");
            } else {
                // The message also covers the empty string, not only null.
                throw new JSONException("jsonProductInfo is null");
            }
        }

        /**
         * Format product information to string
         * @return product information
         */
        @Override
        public String toString() {
            return "[IAPProduct]" +
                    "\n    gamePid: " + this.gamePid +
                    "\n    marketPid: " + this.marketPid +
                    "\n    currency: " + this.currency +
                    "\n    price: " + this.price +
                    "\n    displayPrice: " + this.displayPrice +
                    "\n";
        }
    }

    /**
     * IAP Shop Info status Callback
     */
    public interface IAPShopInfoListener {
        /**
         * Notifies shop information(status) request result
         * @param result
         * @param iapShop
         * @param status
         */
        void onIAPShopInfo(ResultAPI result, IAPShop iapShop, int status);
    }

    /**
     * IAP Shop information
     */
    public static class IAPShop extends DataModel {
        /**
         * Shop locaiton identifier
         */
        public String locationCode;
        /**
         * Shop identifier
         */
        public int shopId;
        /**
         * Shop type
         */
        public String shopType;

        /** @deprecated Dont use */
        @Deprecated
        public boolean badgeExist;
        /** @deprecated Dont use */
        @Deprecated
        public String badgeImageUrl;

        /**
         * Shop product list
         */
        public List<IAPProduct> productList;

        /**
         * Original json string
         */
        public String originalJson;

        public IAPShop() {
        }

        /**
         * Stores the list reference as given, so later changes to the caller's list are seen here.
         */
        public IAPShop(String locationCode, int shopId, String shopType, boolean badgeExist, String badgeImageUrl,
                       String originalJson, List<IAPProduct> productList) {
            this.locationCode = locationCode;
            this.shopId = shopId;
            this.shopType = shopType;
            this.badgeExist = badgeExist;
            this.badgeImageUrl = badgeImageUrl;
            this.originalJson = originalJson;
            this.productList = productList;
        }

        /**
         * Throws on null or empty input, on malformed JSON and on a missing "product_list". A
         * missing "shop_id" gives 0, and "badge" counts as present only when it is non-zero.
         */
        public IAPShop(String jsonShopInfo) throws JSONException {
            if (!TextUtils.isEmpty(jsonShopInfo)) {
                this.originalJson = jsonShopInfo;
                JSONObject json = new JSONObject(this.originalJson);

                this.locationCode = json.optString("location_code");
                this.shopId = json.optInt("shop_id");
                this.shopType = json.optString("type");
                this.badgeExist = json.optInt("badge") != 0;
                this.badgeImageUrl = json.optString("badge_img_url");
                JSONArray jsonProductList = json.optJSONArray("product_list");
                // One bad product entry makes the whole shop parse fail, because createProductList
                // lets the JSONException through.
                this.productList = createProductList(jsonProductList);
            } else {
                throw new JSONException("jsonShopInfo is null");
            }
        }

        /**
         * A null array throws instead of giving an empty list, so a shop without "product_list" is
         * rejected. Each element must be an object; getJSONObject throws otherwise.
         */
        List<IAPProduct> createProductList(JSONArray jsonProductList) throws JSONException {
            if (jsonProductList != null) {
                List<IAPProduct> productList = new ArrayList<>(jsonProductList.length());
                for (int i = 0; i < jsonProductList.length(); i++) {
                    // Each element is turned back into text so IAPProduct keeps its own
                    // originalJson, e.g. {"pid":"a1","price":1.0}.
                    IAPProduct product = new IAPProduct(jsonProductList.getJSONObject(i).toString());
                    productList.add(product);
                }
                return productList;
            } else {
                throw new JSONException("Invalid shop product list");
            }
        }

        /**
         * Format shop information to string
         * @return shop information
         */
        @Override
        public String toString() {
            StringBuilder str = new StringBuilder();
            str.append("[IAPShop]");
            str.append("\n    locationCode: " + this.locationCode);
            str.append("\n    shopId: " + this.shopId);
            str.append("\n    shopType: " + this.shopType);
            str.append("\n    badgeExist: " + this.badgeExist);
            str.append("\n    badgeImageUrl: " + this.badgeImageUrl);
            str.append("\n    productList: ");
            // Guards the no-argument constructor, which leaves productList null.
            if (this.productList != null) {
                for (IAPProduct product : productList) {
                    str.append("\n" + product);
                }
            }
            str.append("\n");

            return str.toString();
        }
    }

    /**
     * Call IAP marketplace information listener
     * Use an IAP after calling the API.
     * @param listener result callback
     */
    public static void initialize(IAPMarketInfoListener listener) {
        String logMessage = String.format("listener = %s", listener);
        LoggerImpl.apiCalledLog(TAG, logMessage);

        // The listener is passed on unchanged. The result arrives through the callback, and the
        // return log below only marks that the call returned.
        IAPImpl.getInstance().initialize(listener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Requests a shop information for a specific location(screen)
     *
     * @param locationCode Shop location identifier
     * @param listener result callback
     */
    public static void getShopInfo(String locationCode, IAPShopInfoListener listener) {
        String logMessage = String.format("locationCode = %s, listener = %s", locationCode, listener);
        LoggerImpl.apiCalledLog(TAG, logMessage);

        // Like the other methods, this returns before the shop result arrives on the listener.
        IAPImpl.getInstance().getShopInfo(locationCode, listener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Requests a purchase of a product and returns the receipt data of the payment result.
     *
     * The receipt data contains the unique identification number of the payment transaction.
     * The game must ensure that the user is given the product only once for the same identification number.
     *
     * The receiptRequestJsonObjct parameter of the callback function may be null depending on the payment state.
     * @param productCode An identifier of the product to purchase
     * @param payload Developer information
     * @param listener result callback
     */
    public static void purchase(String productCode, String payload, IAPPurchaseReceiptListener listener) {
        // only the length of the developer information is logged
        String logMessage = String.format("pid = %s, additionalInfo = %s, listener = %s", productCode, payload != null ? payload.length() : "", listener);
        // Only the payload length is logged, e.g. 12 for a 12-character payload, and an empty
        // string when the payload is null.
        LoggerImpl.apiCalledLog(TAG, logMessage);

        // The receipt passed to the listener can be null depending on the payment state, so
        // listeners must check it before granting anything.
        IAPImpl.getInstance().purchase(productCode, payload, listener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Requests the receipt data of the purchases that can be restored for the user.
     * @param listener Result callback
     */
    public static void restoreRecipt(IAPRestoreReceiptListener listener) {
        String logMessage = String.format("listener = %s", listener);
        LoggerImpl.apiCalledLog(TAG, logMessage);

        // The receipt array from the listener should be granted once per iapTransactionId, as with
        // purchase.
        IAPImpl.getInstance().restoreRecipt(listener);

        LoggerImpl.apiCalledLog(TAG, "");
    }

    /**
     * Query available IAP MarketType information(Hive App Store / Apple App Store / Google Play Store)
     *
     * A list of available marketplace types is sent to listener.
     * @param listener Result callback
     */
    public static void showMarketSelection(IAPMarketInfoListener listener) {
        String logMessage = String.format("listener = %s", listener);
        LoggerImpl.apiCalledLog(TAG, logMessage);

        IAPImpl.getInstance().showMarketSelection(listener);

        LoggerImpl.apiCalledLog(TAG, "");
    }

    /**
     * Request your Hive LeBi balance
     * @param listener Result callback
     */
    public static void getBalanceInfo(IAPBalanceInfoListener listener) {
        String logMessage = String.format("listener = %s", listener);
        LoggerImpl.apiCalledLog(TAG, logMessage);

        IAPImpl.getInstance().getBalanceInfo(listener);

        LoggerImpl.apiCalledLog(TAG, "");
    }

    /**
     * Shows the charge screen to charge lebi
     * @param listener Result callback
     */
    public static void showCharge(IAPBalanceInfoListener listener) {
        String logMessage = String.format("listener = %s", listener);
        LoggerImpl.apiCalledLog(TAG, logMessage);

        IAPImpl.getInstance().showCharge(listener);

        LoggerImpl.apiCalledLog(TAG, "");
    }

    /**
     * Hive Lebi balance request callback
     */
    public interface IAPBalanceInfoListener {
        /**
         * Notifies the request result of Hive LeBi balance
         * @param result
         * @param balance Hive LeBi balance
         */
        void onIAPBalance(ResultAPI result, int balance);
    }

    /**
     * IAP(In-APP Purchase) receipt history(Receipt) request callback
     */
    public interface IAPRestoreReceiptListener {
        /**
         * Restore IAP history request result
         * @param result
         * @param receipt IAP Receipt information
         */
        void onIAPRestoreReceipt(ResultAPI result, IAPReceipt[] receipt);
    }

    /**
     * Callback for the status of an pIAP purchase request
     */
    public interface IAPPurchaseReceiptListener {
        /**
         * Nofify the status of IAP purchase
         * @param result
         * @param receiptRequestJsonObjct IAP Receipt information
         */
        void onIAPPurchaseReceipt(ResultAPI result, IAPReceipt receiptRequestJsonObjct);
    }
    /**
     * Callback for marketplace type
     */
    public interface IAPMarketInfoListener {
        /**
         * Notifies a list of available marketplaces
         * @param result
         * @param iapMarketList Available marketplace list
         */
        void onIAPMarketInfo(ResultAPI result, List<IAPType> iapMarketList);

    }

    /**
     * The results obtained from each payment transfer infrastructure
     */
    public static class IAPReceipt extends DataModel {

        /**
         * Identfier of product to purchase
         */
        public IAPProduct product;

        /**
         * Receipt identifier assigned to market server payments
         */
        public String iapTransactionId;

        /**
         * Developer information
         */
        public String additionalInfo;

        /**
         * Leaves every field null, for callers that fill the receipt field by field.
         */
        public IAPReceipt() {
        }

        /**
         * Keeps the product reference as given, with no copy.
         */
        public IAPReceipt(IAPProduct product, String iapTransactionId, String additionalInfo) {
            this.product = product;
            this.iapTransactionId = iapTransactionId;
            this.additionalInfo = additionalInfo;
        }

        /**
         * Receipt history to string
         * @return receipt history information
         */
        @Override
        public String toString() {
            return "[IAPReceipt]" +
                    "\n    product: " + this.product +
                    "\n    iapTransactionId: " + this.iapTransactionId +
                    "\n    additionalInfo: " + this.additionalInfo +
                    "\n";
        }
    }
}
