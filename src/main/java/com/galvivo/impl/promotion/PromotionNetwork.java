package com.galvivo.impl.promotion;

import android.text.TextUtils;

import com.galvivo.AuthV4;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * Requests to the promotion server and their answers.
 * <p>
 * Every request is a JSON POST carrying the app, the signed-in player (its token in the
 * Authorization header) and the additional info the game set; the listener is answered on the
 * HttpClient thread. Servers: NEW_PROMOTION (views, view info), PROMOTION (badges), PROMOTION_OFFERWALL,
 * PROMOTION_ACQUISITION (app invitation) and USER_ENGAGEMENT_COUPON.
 */
public class PromotionNetwork {

    /**
     * Builds the common request body. Returns null when no player is signed in.
     */
    private static JSONObject createBody(String additionalInfo) {
        // The player is read first: with no signed-in player there is no body, and request() then
        // answers sign-in-first without sending anything.
        AuthV4.PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();
        if (playerInfo == null) {
            return null;
        }
        JSONObject body = new JSONObject();
        try {
            ConfigurationImpl configuration = ConfigurationImpl.getInstance();
            body.put("appid", configuration.getAppId());
            body.put("player_id", playerInfo.playerId);
            body.put("did", playerInfo.did);
            body.put("language", configuration.getHiveLanguage());
            body.put("os", "A");
            // A null or empty additionalInfo leaves the member out of the body instead of sending
            // "".
            if (!TextUtils.isEmpty(additionalInfo)) {
                body.put("additional_info", additionalInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }

    /**
     * Sends body to the server of urlKey + path. Without a signed-in player nothing is sent and
     * the listener gets a response whose result asks to sign in first.
     */
    private static void request(UrlManager.UrlKeys urlKey, String path, JSONObject body, HttpClient.HttpRequestListener listener) {
        AuthV4.PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();
        // Both are checked because body is null whenever createBody found no player, and the
        // player's token is needed for the header below.
        if (body == null || playerInfo == null) {
            HttpClient.HttpClientResponse response = new HttpClient.HttpClientResponse();
            // This response carries no content; Response keeps this AuthV4SigninFirst result
            // instead of turning it into a network error.
            response.resultApi = new ResultAPI(ResultAPI.Code.AuthV4SigninFirst, "sign in first");
            // In this case the listener is called at once on the caller's thread, not on the
            // HttpClient thread.
            listener.onHttpRequest(response.resultApi, response);
            return;
        }
        String url = UrlManager.getInstance().getUrl(urlKey) + path;
        LoggerImpl.iB(Promotion.TAG, "request " + url + " " + body);
        HttpClient httpClient = new HttpClient(url);
        httpClient.setContentTypeHeader(HttpClient.HttpContentType.JSON.getValue());
        // The player token is the whole header value, with no scheme in front of it.
        httpClient.addHeader("Authorization", playerInfo.playerToken);
        httpClient.requestHttp(body, listener);
    }

    /**
     * Asks what a promotion view of the given webview type (and contents key) shows.
     */
    public static void init(UrlManager.UrlKeys urlKey, String webviewType, String key, String additionalInfo, HttpClient.HttpRequestListener listener) {
        JSONObject body = createBody(additionalInfo);
        try {
            if (body != null) {
                body.put("type", webviewType);
                // A null key is sent as "" so that the member is always present; org.json's put
                // with a null value removes the member instead.
                body.put("key", key != null ? key : "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        request(urlKey, "/init", body, listener);
    }

    public static void offerwallState(String additionalInfo, HttpClient.HttpRequestListener listener) {
        request(UrlManager.UrlKeys.PROMOTION_OFFERWALL, "/state", createBody(additionalInfo), listener);
    }

    /**
     * Same body as init, but always sent to NEW_PROMOTION at /viewinfo.
     */
    public static void viewInfo(String webviewType, String key, String additionalInfo, HttpClient.HttpRequestListener listener) {
        JSONObject body = createBody(additionalInfo);
        try {
            if (body != null) {
                body.put("type", webviewType);
                body.put("key", key != null ? key : "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        request(UrlManager.UrlKeys.NEW_PROMOTION, "/viewinfo", body, listener);
    }

    /**
     * Sends, per badge target, the time its view was last requested (0 when never); the server
     * answers the badges newer than that.
     */
    public static void badge(Map<String, Long> timeRequested, String additionalInfo, HttpClient.HttpRequestListener listener) {
        JSONObject body = createBody(additionalInfo);
        try {
            if (body != null) {
                // The map's entries are copied into a JSON object keyed by target value. A target
                // whose view was never requested carries 0.
                body.put("time_requested", new JSONObject(timeRequested));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        request(UrlManager.UrlKeys.PROMOTION, "/badge", body, listener);
    }

    public static void appInvitation(String additionalInfo, HttpClient.HttpRequestListener listener) {
        request(UrlManager.UrlKeys.PROMOTION_ACQUISITION, "/invitation", createBody(additionalInfo), listener);
    }

    /**
     * Redeems the coupon of an engagement URI. params are the URI's query parameters.
     */
    public static void coupon(JSONObject params, String additionalInfo, HttpClient.HttpRequestListener listener) {
        JSONObject body = createBody(additionalInfo);
        try {
            if (body != null) {
                body.put("params", params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The empty path sends the coupon request to the bare USER_ENGAGEMENT_COUPON URL.
        request(UrlManager.UrlKeys.USER_ENGAGEMENT_COUPON, "", body, listener);
    }

    /**
     * Common answer: the JSON body and its result. A body without result_code 0 is a failure
     * carrying the server's message.
     */
    public static class Response {
        public String originalJsonString;
        public JSONObject jsonObject;
        public ResultAPI result;

        public Response(HttpClient.HttpClientResponse httpClientResponse) {
            // A null or unsuccessful transport response leaves jsonObject null. Only the
            // sign-in-first result is passed on; every other failure becomes CommonNetworkError.
            // Subclasses must check result before reading jsonObject.
            if (httpClientResponse == null || !httpClientResponse.resultApi.isSuccess()) {
                result = httpClientResponse != null && httpClientResponse.resultApi.code == ResultAPI.Code.AuthV4SigninFirst
                        ? httpClientResponse.resultApi
                        : new ResultAPI(ResultAPI.Code.CommonNetworkError, "request network failed");
                return;
            }
            parse(httpClientResponse.content);
        }

        /**
         * Rebuilds an answer from text kept in originalJsonString, with the same result rules.
         */
        public Response(String content) {
            parse(content);
        }

        private void parse(String content) {
            // The text is kept before parsing, so unparsable content is still available.
            originalJsonString = content;
            try {
                jsonObject = new JSONObject(content);
                // getInt throws when result_code is missing or not numeric, and the catch turns
                // that into CommonUnknown. jsonObject is already set by then: "{}" gives a parsed
                // jsonObject with a failed result.
                int resultCode = jsonObject.getInt("result_code");
                if (resultCode == 0) {
                    result = new ResultAPI();
                } else {
                    // Any nonzero code is a failure. For example, 3 with result_msg "x" gives
                    // "server result_code 3: x"; a missing result_msg gives an empty message tail.
                    result = new ResultAPI(ResultAPI.Code.CommonInvalidParameter, "server result_code " + resultCode + ": " + jsonObject.optString("result_msg"));
                }
            } catch (Exception e) {
                result = new ResultAPI(ResultAPI.Code.CommonUnknown, "bad response content");
            }
        }
    }

    /**
     * Answer of the promotion init request: what the promotion dialog shows. It travels to
     * HiveInternalActivity as text and is built again from it.
     */
    public static class ResponseInit extends Response {
        /** PromotionWebviewType value, e.g. "news", "custom_view", "offerwall", "exit" */
        public String type;
        public String key;
        /** page of the contents; posted with postData when that is not empty */
        public String url;
        public String postData;
        /** set for video contents: the video page the player shows */
        public String videoUrl;
        /** server time (ms) of the answer; stored as the time the badge target was requested */
        public long serverTime;

        public ResponseInit(HttpClient.HttpClientResponse httpClientResponse) {
            super(httpClientResponse);
            // read() runs after super has parsed the body. It fills the fields even when
            // result_code was not 0, as long as the content was JSON.
            read();
        }

        public ResponseInit(String content) {
            super(content);
            read();
        }

        private void read() {
            // jsonObject is null only when the transport failed or the content was not JSON; the
            // fields then stay null and serverTime stays 0.
            if (jsonObject == null) {
                return;
            }
            // optString gives "" for a missing member, so every field is non-null after a parsed
            // body.
            type = jsonObject.optString("type");
            key = jsonObject.optString("key");
            url = jsonObject.optString("url");
            postData = jsonObject.optString("post_data");
            videoUrl = jsonObject.optString("video_url");
            // A missing server_time reads as 0.
            serverTime = jsonObject.optLong("server_time");
        }
    }

    public static class ResponseOfferwallState extends Response {
        /**
         * UNKNOWN is kept when the transport or the result_code failed.
         */
        public Promotion.OfferwallState state = Promotion.OfferwallState.UNKNOWN;

        public ResponseOfferwallState(HttpClient.HttpClientResponse httpClientResponse) {
            super(httpClientResponse);
            if (result.isSuccess()) {
                // A missing "enabled" member reads as false, giving DISABLED.
                state = jsonObject.optBoolean("enabled") ? Promotion.OfferwallState.ENABLED : Promotion.OfferwallState.DISABLED;
            }
        }
    }

    public static class ResponseViewInfo extends Response {
        public ArrayList<Promotion.PromotionViewInfo> viewInfoList = new ArrayList<>();

        public ResponseViewInfo(HttpClient.HttpClientResponse httpClientResponse) {
            super(httpClientResponse);
            // jsonObject is non-null whenever result succeeded. A missing or non-array view_info
            // gives an empty list.
            JSONArray array = result.isSuccess() ? jsonObject.optJSONArray("view_info") : null;
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject info = array.optJSONObject(i);
                viewInfoList.add(new Promotion.PromotionViewInfo(info.optString("url"), info.optString("post_string")));
            }
        }
    }

    public static class ResponseBadge extends Response {
        public ArrayList<Promotion.PromotionBadge> badgeList = new ArrayList<>();

        public ResponseBadge(HttpClient.HttpClientResponse httpClientResponse) {
            super(httpClientResponse);
            JSONArray array = result.isSuccess() ? jsonObject.optJSONArray("badges") : null;
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject badge = array.optJSONObject(i);
                // The server's target string must equal a PromotionBadgeTarget value exactly. The
                // loop does not stop at a match, so the last matching constant wins.
                Promotion.PromotionBadgeTarget target = null;
                for (Promotion.PromotionBadgeTarget t : Promotion.PromotionBadgeTarget.values()) {
                    if (t.getValue().equals(badge.optString("target"))) {
                        target = t;
                    }
                }
                // Targets this SDK does not know are left out.
                if (target != null) {
                    badgeList.add(new Promotion.PromotionBadge(target, badge.optString("contents_key"), badge.optString("badge_type")));
                }
            }
        }
    }

    public static class ResponseAppInvitation extends Response {
        public Promotion.AppInvitationData appInvitationData;

        public ResponseAppInvitation(HttpClient.HttpClientResponse httpClientResponse) {
            super(httpClientResponse);
            if (result.isSuccess()) {
                try {
                    // The invitation data is built from the whole answer text. If its constructor
                    // throws, the success becomes CommonUnknown and appInvitationData stays null.
                    appInvitationData = new Promotion.AppInvitationData(originalJsonString);
                } catch (Exception e) {
                    result = new ResultAPI(ResultAPI.Code.CommonUnknown, "bad invitation data: " + e);
                }
            }
        }
    }
}
