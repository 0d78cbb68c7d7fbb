/* Stand-in for the VK SDK's VKResponse: the JSON answer of an API method. */
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public JSONObject json;

    VKResponse(JSONObject json) {
        this.json = json;
    }
}
