package com.galvivo.impl.iapv4;

import org.json.JSONObject;

/**
 * Network side of IAP v4: requests to the IAP server and the helpers that build their JSON
 * bodies.
 */
public class IAPV4Network {

    /**
     * Value to put into a JSON body: a null value is sent as JSON null instead of dropping the key.
     */
    public static Object checkNull(String value) {
        return value != null ? value : JSONObject.NULL;
    }
}
