/* Stand-in for the Play Store behind the billing library: an in-memory catalog, purchases armed by
 * tests, and the purchases owned until consumed. State is process-wide so that a test's call
 * reaches the client the SDK created. addProduct, armPurchase and reset are for tests and the
 * example only; nothing here goes to the network. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StubPlayStore {

    /** Catalog entries keyed by type + "/" + sku. */
    private static final Map<String, SkuDetails> catalog = new LinkedHashMap<String, SkuDetails>();
    /** SKUs whose next purchase flow succeeds. */
    private static final Set<String> armedSkus = new HashSet<String>();
    /** Owned purchases keyed by type + "/" + sku. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
    private static int orderSeq = 0;

    private StubPlayStore() {
    }

    /**
     * Adds (or replaces) a product in the catalog, given as the store's SKU details JSON, e.g.
     * {"productId":"gold_100","type":"inapp","price":"$0.99","price_amount_micros":990000,
     * "price_currency_code":"USD","title":"100 Gold","description":"A bag of gold"}.
     */
    public static synchronized void addProduct(String skuJson) throws JSONException {
        SkuDetails details = new SkuDetails(skuJson);
        catalog.put(key(details.getType(), details.getSku()), details);
    }

    /** Makes the next purchase flow for sku succeed instead of being cancelled. */
    public static synchronized void armPurchase(String sku) {
        armedSkus.add(sku);
    }

    /** Empties the catalog, the armed SKUs and the owned purchases. */
    public static synchronized void reset() {
        catalog.clear();
        armedSkus.clear();
        owned.clear();
        orderSeq = 0;
    }

    private static String key(String type, String sku) {
        return type + "/" + sku;
    }

    /** Catalog entries of the given type whose sku is in skus. */
    static synchronized List<SkuDetails> findProducts(List<String> skus, String type) {
        List<SkuDetails> found = new ArrayList<SkuDetails>();
        for (SkuDetails details : catalog.values()) {
            if (details.getType().equals(type) && skus.contains(details.getSku())) {
                found.add(details);
            }
        }
        return found;
    }

    static synchronized List<Purchase> ownedPurchases(String type) {
        List<Purchase> list = new ArrayList<Purchase>();
        for (Map.Entry<String, Purchase> entry : owned.entrySet()) {
            if (entry.getKey().startsWith(type + "/")) {
                list.add(entry.getValue());
            }
        }
        return list;
    }

    static synchronized boolean isOwned(String type, String sku) {
        return owned.containsKey(key(type, sku));
    }

    /** Returns whether sku was armed, disarming it. */
    static synchronized boolean takeArmed(String sku) {
        return armedSkus.remove(sku);
    }

    /**
     * Records a purchase of sku as owned and returns it; a replaced subscription (oldSku) is no
     * longer owned.
     */
    static synchronized Purchase buy(String packageName, String sku, String type, String developerPayload, String oldSku) {
        long now = System.currentTimeMillis();
        orderSeq++;
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA.STUB-" + now + "-" + orderSeq);
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", now);
            json.put("purchaseState", 0);
            json.put("purchaseToken", "token." + sku + "." + now);
            json.put("developerPayload", developerPayload);
            if (BillingClient.SkuType.SUBS.equals(type)) {
                json.put("autoRenewing", true);
            }
            // The signature is plain text, not a signature of the JSON as the store gives, so it
            // cannot be verified.
            Purchase purchase = new Purchase(json.toString(), "stub-signature." + sku + "." + now);
            if (oldSku != null) {
                owned.remove(key(type, oldSku));
            }
            owned.put(key(type, sku), purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Removes the owned purchase with purchaseToken; false when none has it. */
    static synchronized boolean consume(String purchaseToken) {
        for (Map.Entry<String, Purchase> entry : owned.entrySet()) {
            if (entry.getValue().getPurchaseToken().equals(purchaseToken)) {
                owned.remove(entry.getKey());
                return true;
            }
        }
        return false;
    }
}
