/*
 * Stand-in for the VK SDK's VKRequest. No network: the answer is computed from the signed-in local
 * account and posted to the listener on the main thread, as the real SDK does.
 *  - users.get:   {"response":[{"id":"vk-<name>","first_name":"<name>","nickname":"<name>","photo_100":...}]}
 *  - friends.get: {"response":{"count":n,"items":[{"id":..},..]}}, the ids taken from the
 *                 comma-separated numbers in the system property stub.vk.friends (empty if unset).
 * Without a signed-in account the listener gets onError with VK_API_ERROR. Before the answer the
 * listener gets one download onProgress for its whole length, as the real SDK reports loading.
 */
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vk.sdk.VKAccessToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKRequest {
    public enum VKProgressType {
        Download,
        Upload
    }

    public static abstract class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        /**
         * Never called here; the SDK calls it when an attempt fails and is retried.
         */
        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }

        public void onError(VKError error) {
        }

        public void onProgress(VKProgressType progressType, long bytesLoaded, long bytesTotal) {
        }
    }

    private final String methodName;

    /**
     * The parameters are ignored here, so the fields asked for never change the answer, unlike the
     * SDK.
     */
    public VKRequest(String methodName, VKParameters parameters) {
        this.methodName = methodName;
    }

    public void executeWithListener(final VKRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                VKAccessToken token = VKAccessToken.currentToken();
                if (token == null) {
                    VKError error = new VKError(VKError.VK_API_ERROR);
                    error.errorMessage = "User authorization failed";
                    listener.onError(error);
                    return;
                }
                try {
                    JSONObject json = answer(token);
                    long length = json.toString().length();
                    listener.onProgress(VKProgressType.Download, length, length);
                    listener.onComplete(new VKResponse(json));
                } catch (JSONException e) {
                    VKError error = new VKError(VKError.VK_JSON_FAILED);
                    error.errorMessage = e.toString();
                    listener.onError(error);
                }
            }
        });
    }

    private JSONObject answer(VKAccessToken token) throws JSONException {
        if ("users.get".equals(methodName)) {
            String name = token.userId.substring("vk-".length());
            JSONObject user = new JSONObject();
            user.put("id", token.userId);
            user.put("first_name", name);
            user.put("nickname", name);
            user.put("photo_100", "https://photos.invalid/" + token.userId + ".png");
            return new JSONObject().put("response", new JSONArray().put(user));
        }

        // friends.get
        JSONArray items = new JSONArray();
        String friends = System.getProperty("stub.vk.friends");
        if (!TextUtils.isEmpty(friends)) {
            for (String id : friends.split(",")) {
                items.put(new JSONObject().put("id", Integer.parseInt(id.trim())));
            }
        }
        JSONObject response = new JSONObject();
        response.put("count", items.length());
        response.put("items", items);
        return new JSONObject().put("response", response);
    }
}
