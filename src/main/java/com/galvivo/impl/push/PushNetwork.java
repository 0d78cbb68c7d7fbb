package com.galvivo.impl.push;

import android.os.Bundle;

import com.galvivo.Configuration;
import com.galvivo.Push;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the push server: sender ids, token registration, remote push agreement and push
 * open confirmation. Answers come back through the given HttpRequestListener.
 *
 * The sender ids and the push open confirmation go to the PUSH server, token registration and the
 * agreement to PUSH_NEW. Every request is a JSON POST carrying appid, did and the signed-in vid
 * (null before sign-in).
 */
public class PushNetwork {

    /**
     * A single instance is created when the class loads.
     */
    private static final PushNetwork pushNetwork = new PushNetwork();

    private PushNetwork() {}

    public static PushNetwork getInstance() {
        return pushNetwork;
    }

    /**
     * Asks the server for the FCM sender ids of this app.
     */
    public void sender(HttpClient.HttpRequestListener listener) {
        request(UrlManager.UrlKeys.PUSH, "/sender", base(), listener);
    }

    /**
     * Registers the push token of the given type.
     */
    public void token_reg(HttpClient.HttpRequestListener listener, ThirdPartyPush.Type type) {
        JSONObject body = base();
        try {
            body.put("type", tokenType(type));
            // nullable sends a missing value as JSON null instead of leaving the member out.
            body.put("token", nullable(PushManager.getInstance(Configuration.getContext()).getRegisterdId(type)));
            body.put("language", nullable(Android.getLanguage()));
            body.put("country", nullable(Android.getCountry()));
        } catch (JSONException e) {
            LoggerImpl.wB(Push.TAG, "[PushNetwork] token_reg : " + e.toString());
        }
        request(UrlManager.UrlKeys.PUSH_NEW, "/token/reg", body, listener);
    }

    /**
     * Reads the remote push agreement of the signed-in account.
     */
    public void agree_v2_get(HttpClient.HttpRequestListener listener) {
        request(UrlManager.UrlKeys.PUSH_NEW, "/agree/get", base(), listener);
    }

    /**
     * Stores the remote push agreement of the signed-in account. A null flag is sent as not
     * agreed.
     */
    public void agree_v2_set(Push.RemotePush remotePush, HttpClient.HttpRequestListener listener) {
        JSONObject body = base();
        try {
            // Boolean.TRUE.equals maps null to 0, the same as false.
            body.put("agreement_notice", Boolean.TRUE.equals(remotePush.isAgreeNotice) ? 1 : 0);
            body.put("agreement_night", Boolean.TRUE.equals(remotePush.isAgreeNight) ? 1 : 0);
        } catch (JSONException e) {
            LoggerImpl.wB(Push.TAG, "[PushNetwork] agree_v2_set : " + e.toString());
        }
        request(UrlManager.UrlKeys.PUSH_NEW, "/agree/set", body, listener);
    }

    /**
     * Confirms to the server that the push carried in bundle was opened.
     */
    public void confirm(Bundle bundle, HttpClient.HttpRequestListener listener) {
        JSONObject body = base();
        try {
            // bulk_id is among the push extras that setPushType copies to the launch Intent; a
            // missing one is sent as JSON null.
            body.put("bulk_id", nullable(bundle.getString("bulk_id")));
        } catch (JSONException e) {
            LoggerImpl.wB(Push.TAG, "[PushNetwork] confirm : " + e.toString());
        }
        request(UrlManager.UrlKeys.PUSH, "/confirm", body, listener);
    }

    private static JSONObject base() {
        if (!Property.getInstance().isLoaded()) {
            // This can run before anything has loaded Property in this process.
            Property.getInstance().loadProperties(Configuration.getContext());
        }
        JSONObject body = new JSONObject();
        try {
            body.put("appid", nullable(ConfigurationImpl.getInstance().getAppId()));
            body.put("did", nullable(Property.getInstance().getValue("authv4.did")));
            body.put("vid", nullable(AuthV4Impl.getAccountV4().vid));
        } catch (JSONException e) {
            LoggerImpl.wB(Push.TAG, "[PushNetwork] " + e.toString());
        }
        return body;
    }

    private static void request(UrlManager.UrlKeys key, String path, JSONObject body, HttpClient.HttpRequestListener listener) {
        // Unlike the promotion requests, no content type or Authorization header is set here.
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(key) + path);
        httpClient.requestHttp(body, listener);
    }

    private static String tokenType(ThirdPartyPush.Type type) {
        switch (type) {
            case AmazonPush:
                return "amazon";
            case JPush:
                return "jpush";
            // Every type other than AmazonPush and JPush is registered as "fcm".
            default:
                return "fcm";
        }
    }

    /**
     * JSONObject.NULL keeps the member present with a null value; a plain null passed to put would
     * remove it.
     */
    private static Object nullable(String value) {
        return value != null ? value : JSONObject.NULL;
    }

    /**
     * Error answer of the push server (response code other than 200): {"reason": "..."}.
     */
    public static class ResponseError {
        public String reason;

        public ResponseError(String content) {
            try {
                // Content that is not JSON, or has no "reason" member, is kept whole as the
                // reason.
                reason = new JSONObject(content).optString("reason", content);
            } catch (Exception e) {
                reason = content;
            }
        }

        @Override
        public String toString() {
            return "ResponseError { reason = " + reason + " }";
        }
    }

    /**
     * Answer of {@link #sender}: the server's sender ids, {"sender_ids": ["..."]}.
     */
    public static class ResponseSender {
        public String[] senderIds = new String[0];

        public ResponseSender(String content) {
            try {
                JSONArray ids = new JSONObject(content).optJSONArray("sender_ids");
                if (ids != null) {
                    // A missing sender_ids or unparsable content leaves the empty array. Entries
                    // that are not strings become their string form.
                    senderIds = new String[ids.length()];
                    for (int i = 0; i < ids.length(); i++) {
                        senderIds[i] = ids.optString(i);
                    }
                }
            } catch (Exception e) {
                LoggerImpl.wB(Push.TAG, "[PushNetwork] ResponseSender : " + e.toString());
            }
        }

        @Override
        public String toString() {
            return "ResponseSender { senderIds = " + java.util.Arrays.toString(senderIds) + " }";
        }
    }

    /**
     * Answer of {@link #agree_v2_get}: 1 means agreed, {"agreement_notice": 1, "agreement_night": 0}.
     */
    public static class ResponseAgreeV1Get {
        public int agreementNotice;
        public int agreementNight;

        public ResponseAgreeV1Get(String content) {
            try {
                JSONObject json = new JSONObject(content);
                // Missing members read as 0, meaning not agreed.
                agreementNotice = json.optInt("agreement_notice");
                agreementNight = json.optInt("agreement_night");
            } catch (Exception e) {
                LoggerImpl.wB(Push.TAG, "[PushNetwork] ResponseAgreeV1Get : " + e.toString());
            }
        }

        @Override
        public String toString() {
            return "ResponseAgreeV1Get { agreementNotice = " + agreementNotice + ", agreementNight = " + agreementNight + " }";
        }
    }
}
