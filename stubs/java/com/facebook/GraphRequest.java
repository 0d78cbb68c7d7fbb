/*
 * Stand-in for the Facebook SDK's GraphRequest: "me" and "my friends" of the signed-in local
 * account, answered on the main thread without any network. The profile is made from the account
 * name (id "facebook-<name>"); the friends are the names in the system property
 * stub.facebook.friends (comma separated). Without a valid token the answer carries an error.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback objectCallback;
    private final GraphJSONArrayCallback arrayCallback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback objectCallback, GraphJSONArrayCallback arrayCallback) {
        this.accessToken = accessToken;
        this.objectCallback = objectCallback;
        this.arrayCallback = arrayCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, null, callback);
    }

    /**
     * Each profile is built from the name alone, with a placeholder email and picture URL, rather
     * than fetched from the Graph API.
     */
    static JSONObject user(String name) throws Exception {
        return new JSONObject().put("id", "facebook-" + name).put("name", name)
                .put("email", name + "@facebook.invalid")
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", "https://graph.invalid/facebook-" + name + ".png")));
    }

    /**
     * Unlike the SDK's executeAsync, which returns a GraphRequestAsyncTask and sends the request
     * over the network, this returns nothing and answers from local data on the main looper.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken current = AccessToken.getCurrentAccessToken();
                boolean valid = accessToken != null && current != null && TextUtils.equals(current.getToken(), accessToken.getToken());
                GraphResponse response = new GraphResponse(valid ? null : new FacebookException("invalid access token"));
                try {
                    if (objectCallback != null) {
                        objectCallback.onCompleted(valid ? user(accessToken.getUserId().substring("facebook-".length())) : null, response);
                    } else {
                        JSONArray friends = null;
                        if (valid) {
                            friends = new JSONArray();
                            String names = System.getProperty("stub.facebook.friends");
                            if (!TextUtils.isEmpty(names)) {
                                for (String name : names.split(",")) {
                                    friends.put(user(name.trim()));
                                }
                            }
                        }
                        arrayCallback.onCompleted(friends, response);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
