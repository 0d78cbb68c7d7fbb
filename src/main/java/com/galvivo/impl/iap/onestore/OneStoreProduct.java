/*
 * Copies the four fields of a OneStore response product and writes them out as a JSON object with
 * the keys id, name, type and price.
 */
package com.galvivo.impl.iap.onestore;

import com.skplanet.dodo.pdu.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product of a OneStore purchase response, written into IAPV4ReceiptOneStore as JSON.
 */
public class OneStoreProduct {

    public String id;
    public String name;
    public String type;
    public double price;

    public OneStoreProduct(Response.Product product) {
        this.id = product.id;
        this.name = product.name;
        this.type = product.type;
        this.price = product.price;
    }

    /**
     * org.json's put with a null value removes the key, so a null name or type is missing from the
     * result rather than being JSON null.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("type", type);
        // Throws JSONException if price is NaN or infinite.
        json.put("price", price);
        return json;
    }
}
