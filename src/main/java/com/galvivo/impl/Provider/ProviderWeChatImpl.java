/*
 * Connects the SDK's AuthV4 provider layer to WeChat sign-in through a singleton whose state lives
 * in static fields. login stores a single pending listener, generates a random state value and
 * sends a SendAuth request. The WeChat app answers later through an Intent, which the host
 * activity passes to onActivityCreated or onActivityNewIntent; these route it to the shared event
 * handler. That handler checks the returned state against the stored one, exchanges the code for
 * an access token over HTTP, and accessTokenListener then completes the pending login on the main
 * thread. uploadProfile later reuses that token to fetch the user's profile and sends its nickname
 * and avatar URL through ProfileNetwork.
 */
package com.galvivo.impl.Provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.DataModel;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.authv4.ProfileNetwork;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Every field of this class is static, so the static entry points below share the same state as
 * the single instance that getInstance creates.
 */
public class ProviderWeChatImpl extends ProviderImpl {
    private static String mWechatAppId;
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ProviderWeChatImpl providerWeChatImpl;
    private static IWXAPI iwxapi;
    private static IWXAPIEventHandler mIWXAPILoginHandler;
    /**
     * Random value sent with the current auth request. onResp accepts a successful response only
     * when its state equals this value, and then sets it to null, so a repeated delivery of the
     * same response is rejected.
     */
    private static volatile String mLoginState;
    private static final SecureRandom stateRandom = new SecureRandom();
    /**
     * Created on the first accepted auth response and filled by the code exchange; logout empties
     * it and sets it to null.
     */
    private static AccessToken mAccessToken;
    /**
     * The one login waiting for a result; null means no login is in progress.
     */
    private static ProviderLoginListener providerLoginListener;
    private static ProviderLogoutListener providerLogoutListener;
    /**
     * Replaced by a new object on every uploadProfile call, and read again on the main thread once
     * the profile request succeeds.
     */
    public static UserInfo myInfo;
    /**
     * Assigned by the constructor and passed to every code exchange that onResp starts.
     */
    static AccessTokenListener accessTokenListener;

    /**
     * Referencing IWXAPI forces its class to load. A missing SDK surfaces as NoClassDefFoundError,
     * an Error and not an Exception, so the catch names it too.
     */
    public static boolean checkLibrary() {
        try {
            IWXAPI.class.getName();
            return true;
        } catch (Exception | NoClassDefFoundError e) {
            return false;
        }
    }

    /**
     * Returns null when the SDK classes cannot be loaded or no IWXAPI can be obtained, so callers
     * must handle null. Otherwise double-checked locking creates the single instance once.
     */
    public static ProviderWeChatImpl getInstance() {
        if (!checkLibrary()) {
            return null;
        }

        if (getIWXAPI() == null)
            return null;

        if (providerWeChatImpl == null) {
            synchronized (ProviderWeChatImpl.class) {
                if (providerWeChatImpl == null) {
                    providerWeChatImpl = new ProviderWeChatImpl();
                }
            }
        }

        return providerWeChatImpl;
    }

    private ProviderWeChatImpl() {
        super(AuthV4.ProviderType.WECHAT);
        mWechatAppId = Configuration.getWechatAppId();

        // Only onGetAccessToken does work in this listener: on success it copies the openid into
        // providerInfo and marks the provider logged in before it reports to the pending login.
        accessTokenListener = new AccessTokenListener() {
            @Override
            public void onRefreshAccessToken(ResultAPI result) {

            }

            @Override
            public void onGetAccessToken(ResultAPI result) {
                if (providerLoginListener != null) {
                    if (result.isSuccess()) {
                        providerInfo.providerUserId = mAccessToken.mOpenId;
                        providerInfo.providerAppId = Configuration.getWechatAppId();
                        isLoggedIn = true;
                        toMainThread(new ResultAPI(), providerLoginListener);
                    } else {
                        toMainThread(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailLogin, ""), providerLoginListener);
                    }

                    // Clearing the listener ends the pending login, so the next login call is
                    // accepted again.
                    setProviderLoginListener(null);
                }
            }
        };


        // registerApp runs whatever the context type is; the Activity only decides whether a toast
        // can be shown and which log line is written.
        Context context = Configuration.getContext();
        Activity activity = (context instanceof Activity) ? (Activity) context : null;

        boolean result = false;
        IWXAPI api = getIWXAPI();
        if (api != null) {
            result = api.registerApp(mWechatAppId);
        }

        String log;
        if (activity != null) {
            log = "[ProviderWeChatImpl()] try to register.";
            if (Configuration.getUseLog()) {
                Toast.makeText(activity, "registerApp = " + result, Toast.LENGTH_SHORT).show();
            }
        } else {
            log = "[ProviderWeChatImpl()] can not register. activity is null.";
        }
        LoggerImpl.iB("WeChatImpl", log);
    }

    /**
     * Accepts a new listener only when none is pending; passing null always clears it. For
     * example, a second login before the first one finishes gets false here and the first listener
     * is kept.
     */
    private static boolean setProviderLoginListener(ProviderLoginListener listener) {
        if (listener == null || providerLoginListener == null) {
            providerLoginListener = listener;
            return true;
        } else
            return false;
    }

    /**
     * Same one-at-a-time rule as setProviderLoginListener, applied to logout.
     */
    private static boolean setProviderLogoutListener(ProviderLogoutListener listener) {
        if (listener == null || providerLogoutListener == null) {
            providerLogoutListener = listener;
            return true;
        } else
            return false;
    }

    @Override
    protected void login(final ProviderLoginListener listener) {
        // A second login while one is pending is rejected with -3 and the in-progress code, and
        // the pending listener stays untouched.
        if (!setProviderLoginListener(listener)) {
            toMainThread(new ResultAPI(-3, ResultAPI.Code.AuthV4WechatInProgress, ""), listener);
            return;
        }

        final SendAuth.Req req = new SendAuth.Req();
        // The userinfo scope is what lets the resulting token be used later for the profile
        // request in UserInfo.getUserInfo.
        req.scope = "snsapi_userinfo";
        // 130 random bits written in base 32 give at most 26 characters (130 / 5 = 26). The value
        // is stored before sending, so the response can be matched against it.
        mLoginState = new BigInteger(130, stateRandom).toString(32);
        req.state = mLoginState;


        Context context = Configuration.getContext();

        boolean result = false;
        IWXAPI api = getIWXAPI();
        if (api != null) {
            result = api.sendReq(req);
        }
        // When sendReq returns false, no reply will arrive from the WeChat app. The failure is
        // therefore reported here with the most specific reason found, and the pending listener is
        // released.
        if (!result) {
            if (!iwxapi.isWXAppInstalled()) {
                toMainThread(new ResultAPI(-2, ResultAPI.Code.AuthV4WechatNotSupportedRequest, "WX App is not installed"), listener);
            } else if (!iwxapi.isWXAppSupportAPI()) {
                toMainThread(new ResultAPI(-2, ResultAPI.Code.AuthV4WechatNotSupportedRequest, "Request is not supported by this version of WX App"), listener);
            } else {
                toMainThread(new ResultAPI(-2, ResultAPI.Code.AuthV4WechatResponseError, "not supported (Unknown reason)"), listener);
            }

            setProviderLoginListener(null);
        }

        // Toast.makeText needs a Context. It is given the configured context, which need not be
        // an Activity.
        if (Configuration.getUseLog()) {
            Toast.makeText(context, "sendReq(req) result = " + result, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void logout(ProviderLogoutListener listener) {
        // Clears the provider ids and discards the token, then reports success through the stored
        // listener and releases it.
        if (!setProviderLogoutListener(listener)) {
            toMainThread(new ResultAPI(-3, ResultAPI.Code.AuthV4WechatInProgress, ""), listener);
            return;
        }

        LoggerImpl.wB(AuthV4.TAG, "[Logout] WeChat is not supported provider.");
        providerInfo.providerUserId = null;
        providerInfo.providerAppId = null;


        // Emptying the fields before dropping the reference means any code still holding this
        // object, such as a running profile request, sees null values and not the old token.
        if (mAccessToken != null) {
            mAccessToken.resetAllMembers();
            mAccessToken = null;
        }

        toMainThread(new ResultAPI(), providerLogoutListener);
        setProviderLogoutListener(null);
    }

    @Override
    protected void logout(ProviderLogoutListener listener, boolean isSecondary) {

    }

    @Override
    protected void uploadProfile() {
        // Same upload without a completion listener.
        uploadProfile(null);
    }

    @Override
    public String getUserToken() {
        // Gives an empty string, not null, when no token has been obtained.
        String userToken = "";

        if (mAccessToken != null) {
            userToken = mAccessToken.mAccessToken;
        }

        return userToken;
    }

    @Override
    protected void uploadProfile(final ProviderUploadProfileListener listener) {
        // The result fields are written into this object by the request and read back from myInfo
        // on the main thread after success.
        myInfo = new UserInfo();
        myInfo.getUserInfo(mAccessToken, new UserInfoListener() {
            @Override
            public void onGetUserInfo(ResultAPI result) {

                // A failed profile fetch is reported directly from the callback; only the success
                // path is posted to the main thread.
                if (result.isFailure()) {
                    if (listener != null)
                        listener.onProviderUploadProfileListener(new ResultAPI(ResultAPI.Code.AuthV4WechatResponseFailLogin, ""));
                } else {
                    // Reading the profile fields and starting the upload both happen on the main
                    // thread.
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            final String headImgUrl = myInfo.mHeadimgurl;
                            final String nickname = myInfo.mNickname;

                            ProfileNetwork.getInstance().upload(AuthV4.ProviderType.WECHAT, headImgUrl, nickname, new HttpClient.HttpRequestListener() {
                                @Override
                                public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                                    // Any upload failure is replaced by a single network-error
                                    // code, while a success passes the server's result through
                                    // unchanged.
                                    if (result.isFailure()) {
                                        result = new ResultAPI(ResultAPI.Code.AuthV4WechatNetworkErrorLogin, "");
                                        LoggerImpl.dB(null, "[Provider Wechat] uploadProfile: " + result);
                                        if (listener != null)
                                            listener.onProviderUploadProfileListener(result);
                                    } else {
                                        LoggerImpl.dB(null, "[Provider Wechat] uploadProfile: " + result);
                                        if (listener != null)
                                            listener.onProviderUploadProfileListener(result);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void getFriends(final ProviderFriendsListener listener) {
        // Always answers with the not-supported code and a null friend list, posted to the main
        // thread, and only when a listener is given.
        LoggerImpl.wB(AuthV4.TAG, "[getFriends] WeChat is not supported provider.");
        if (listener != null) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProviderFriendsListener(new ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getFriends] WeChat is not supported provider."), null);
                }
            });
        }
    }

    /**
     * Holds one OAuth token response and makes the HTTP calls that obtain, verify and refresh it;
     * its fields are filled only through updateMembers.
     */
    static class AccessToken extends DataModel {
        private String mAccessToken;
        private int mExpiresIn;
        private String mRefreshToken;
        private String mOpenId;
        private String mScope;
        private String mUnionId;

        private boolean mValidity = false;

        /**
         * Every key except unionid is required, and a missing one throws, after which the fields
         * are cleared again so a half-filled token is never kept. unionid is read with optString,
         * so a missing key gives an empty string and is not an error.
         */
        private boolean updateMembers(JSONObject jsonObject) {
            resetAllMembers();

            try {
                mAccessToken = jsonObject.getString("access_token");
                mExpiresIn = jsonObject.getInt("expires_in");
                mRefreshToken = jsonObject.getString("refresh_token");
                mOpenId = jsonObject.getString("openid");
                mScope = jsonObject.getString("scope");
                mUnionId = jsonObject.optString("unionid");
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            resetAllMembers();

            return false;
        }

        private void resetAllMembers() {
            mAccessToken = null;
            mExpiresIn = 0;
            mRefreshToken = null;
            mOpenId = null;
            mScope = null;
            mUnionId = null;

            mValidity = false;
        }

        /**
         * Exchanges the one-time authorization code from the auth response for a token. Each
         * outcome calls onGetAccessToken exactly once: success only when the body parses and
         * updateMembers succeeds, -99 with the fail-login code for empty or unparsable content,
         * and the network-error code when the request itself fails.
         */
        private void getAccessToken(String code, final AccessTokenListener listener) {
            HttpClient http = new HttpClient("https://api.weixin.qq.com/sns/oauth2/access_token", HttpClient.HttpMethodType.GET);
            http.addParam("appid", Configuration.getWechatAppId());
            http.addParam("secret", Configuration.getWechatAppSecret());
            http.addParam("code", code);
            http.addParam("grant_type", "authorization_code");
            http.requestHttp("", new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                    if (result.isSuccess()) {
                        String content = response.content;

                        if (content != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(content);
                                if (updateMembers(jsonObject)) {
                                    listener.onGetAccessToken(new ResultAPI());
                                } else {
                                    listener.onGetAccessToken(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailLogin, ""));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onGetAccessToken(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailLogin, ""));
                            }
                        } else {
                            listener.onGetAccessToken(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailLogin, ""));
                        }
                    } else {
                        listener.onGetAccessToken(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatNetworkErrorLogin, ""));
                    }
                }
            });
        }

        /**
         * Runs on a new thread because verifyAccessToken reads the response directly from
         * requestHttp with a null listener. A token that passes the check yields a success result
         * without any refresh.
         */
        private void refreshAccessTokenIfRequired(final AccessTokenListener listener) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!verifyAccessToken()) {
                        refreshAccessToken(listener);
                    } else {
                        listener.onRefreshAccessToken(new ResultAPI(ResultAPI.Code.Success, "You don't need to update access_token"));
                    }
                }
            })).start();
        }

        /**
         * Sends the stored refresh token and writes the reply into the shared
         * ProviderWeChatImpl.mAccessToken. Failures use the user-info codes, because this step
         * only runs while fetching the profile.
         */
        private void refreshAccessToken(final AccessTokenListener listener) {
            HttpClient http = new HttpClient("https://api.weixin.qq.com/sns/oauth2/refresh_token", HttpClient.HttpMethodType.GET);
            http.addParam("appid", Configuration.getWechatAppId());
            http.addParam("grant_type", "refresh_token");
            http.addParam("refresh_token", mRefreshToken);
            http.requestHttp("", new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                    if (result.isSuccess()) {
                        String content = response.content;

                        if (content != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(content);
                                if (ProviderWeChatImpl.mAccessToken.updateMembers(jsonObject)) {
                                    listener.onRefreshAccessToken(new ResultAPI());
                                } else {
                                    listener.onRefreshAccessToken(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, ""));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onRefreshAccessToken(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, ""));
                            }
                        } else {
                            listener.onRefreshAccessToken(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, ""));
                        }
                    } else {
                        listener.onRefreshAccessToken(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatNetworkErrorUserInfo, ""));
                    }
                }
            });
        }

        /**
         * True only when the request succeeds and the body has errcode 0 and errmsg "ok". Missing
         * content, a parse error or any other code gives false, which makes
         * refreshAccessTokenIfRequired refresh the token.
         */
        private boolean verifyAccessToken() {
            HttpClient http = new HttpClient("https://api.weixin.qq.com/sns/auth", HttpClient.HttpMethodType.GET);
            http.addParam("access_token", mAccessToken);
            http.addParam("openid", mOpenId);
            HttpClient.HttpClientResponse response = http.requestHttp("", null);
            if (response.resultApi.isSuccess()) {
                String content = response.content;
                if (content != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        int errcode = jsonObject.getInt("errcode");
                        String errmsg = jsonObject.getString("errmsg");
                        if (errcode == 0 && errmsg != null && errmsg.equals("ok")) {
                            return true;
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            return false;
        }
    }

    /**
     * Profile fields parsed from the userinfo response; only mOpenID and mUnionID are visible
     * outside the package.
     */
    public static class UserInfo extends DataModel {
        public String mOpenID;
        String mNickname;
        int mSex = 0;
        String mProvince;
        String mCity;
        String mCountry;
        String mHeadimgurl;
        JSONArray mPrivileges;
        public String mUnionID;

        UserInfo() {
        }

        /**
         * Unlike AccessToken, every key here is required, including privilege and unionid; one
         * missing key clears all fields and returns false.
         */
        private boolean updateUserInfo(JSONObject jsonObject) {
            try {
                resetAllMembers();
                mOpenID = jsonObject.getString("openid");
                mNickname = jsonObject.getString("nickname");
                mSex = jsonObject.getInt("sex");
                mProvince = jsonObject.getString("province");
                mCity = jsonObject.getString("city");
                mCountry = jsonObject.getString("country");
                mHeadimgurl = jsonObject.getString("headimgurl");
                mPrivileges = jsonObject.getJSONArray("privilege");
                mUnionID = jsonObject.getString("unionid");

                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            resetAllMembers();

            return false;
        }

        private void resetAllMembers() {
            mOpenID = null;
            mNickname = null;
            mSex = 0;
            mProvince = null;
            mCity = null;
            mCountry = null;
            mHeadimgurl = null;
            mPrivileges = null;
            mUnionID = null;
        }

        /**
         * Makes sure the token is usable first, then requests the profile with its access token
         * and openid. Each path ends in exactly one onGetUserInfo call, and a failed refresh is
         * reported as a user-info failure without sending the profile request.
         */
        private void getUserInfo(final AccessToken accessToken, final UserInfoListener listener) {
            accessToken.refreshAccessTokenIfRequired(new AccessTokenListener() {
                @Override
                public void onRefreshAccessToken(ResultAPI result) {
                    if (result.isSuccess()) {
                        HttpClient http = new HttpClient("https://api.weixin.qq.com/sns/userinfo", HttpClient.HttpMethodType.GET);
                        http.addParam("access_token", accessToken.mAccessToken);
                        http.addParam("openid", accessToken.mOpenId);
                        http.requestHttp("", new HttpClient.HttpRequestListener() {
                            @Override
                            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                                if (result.isSuccess()) {
                                    String content = response.content;
                                    if (content != null) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(content);
                                            if (updateUserInfo(jsonObject)) {
                                                listener.onGetUserInfo(new ResultAPI());
                                            } else {
                                                listener.onGetUserInfo(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, ""));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            listener.onGetUserInfo(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, ""));
                                        }
                                    } else {
                                        listener.onGetUserInfo(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, ""));
                                    }
                                } else {
                                    listener.onGetUserInfo(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatNetworkErrorUserInfo, ""));
                                }
                            }
                        });
                    } else {
                        listener.onGetUserInfo(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, ""));
                    }
                }

                @Override
                public void onGetAccessToken(ResultAPI result) {

                }
            });
        }
    }

    /**
     * onGetAccessToken answers the code exchange and onRefreshAccessToken answers the
     * verify-or-refresh step. Each implementation in this class acts on only one of the two.
     */
    interface AccessTokenListener {
        void onRefreshAccessToken(ResultAPI result);

        void onGetAccessToken(ResultAPI result);
    }

    interface UserInfoListener {
        void onGetUserInfo(ResultAPI result);
    }


    /**
     * The host activity must forward new intents here so the WeChat reply reaches the login
     * handler; the result of handleIntent is only logged.
     */
    public static void onActivityNewIntent(Intent intent) {
        LoggerImpl.iB("WeChat", "WeChatImpl : onActivityNewIntent");
        if (!checkLibrary()) {
            return;
        }

        IWXAPI api = getIWXAPI();
        boolean result = false;
        if (api != null) {
            result = api.handleIntent(intent, getIWXAPIEVentHandler());
        }
        LoggerImpl.iB("WeChat", "iwxapi.handleIntent : " + result);
    }

    /**
     * Handles the intent that launched the activity, for when the WeChat reply starts a new
     * activity instead of arriving as a new intent.
     */
    public static void onActivityCreated(Activity activity) {
        LoggerImpl.iB("WeChat", "WeChatImpl : onActivityCreated");
        if (!checkLibrary()) {
            return;
        }

        Intent intent = activity.getIntent();
        IWXAPI api = getIWXAPI();
        boolean result = false;
        if (api != null) {
            result = api.handleIntent(intent, getIWXAPIEVentHandler());
        }
        LoggerImpl.iB("WeChat", "iwxapi.handleIntent : " + result);
    }

    /**
     * Created on the first call from the configured context and app id and reused afterwards; the
     * false argument turns off the SDK's signature check.
     */
    public static IWXAPI getIWXAPI() {
        if (!checkLibrary()) {
            return null;
        }
        if (iwxapi == null)
            iwxapi = WXAPIFactory.createWXAPI(Configuration.getContext(), Configuration.getWechatAppId(), false);

        return iwxapi;
    }

    public static IWXAPIEventHandler getIWXAPIEVentHandler() {
        if (!checkLibrary()) {
            return null;
        }

        // Built once and shared by both intent entry points, so every reply goes through the same
        // state check.
        if (mIWXAPILoginHandler == null)
            mIWXAPILoginHandler = new IWXAPIEventHandler() {
                @Override
                public void onReq(BaseReq baseReq) {

                }

                @Override
                public void onResp(BaseResp resp) {
                    // Only SendAuth responses belong to the login flow; any other response type
                    // fails the pending login.
                    if (resp instanceof SendAuth.Resp) {
                        SendAuth.Resp sendResp = (SendAuth.Resp) resp;
                        final String code = sendResp.code;
                        final String state = sendResp.state;

                        switch (sendResp.errCode) {
                            // A cancel by the user fails the pending login with a "User Canceled"
                            // message.
                            case BaseResp.ErrCode.ERR_USER_CANCEL:
                                if (providerLoginListener != null) {
                                    toMainThread(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailLogin, "User Canceled"), providerLoginListener);
                                    setProviderLoginListener(null);
                                }
                                break;
                            case BaseResp.ErrCode.ERR_OK:
                                final String expectedState = mLoginState;
                                // The state must match the value generated by login. A missing or
                                // different state, or a second delivery after mLoginState was
                                // cleared, fails the login instead of exchanging the code.
                                if (state != null && expectedState != null && state.equals(expectedState)) {
                                    mLoginState = null;
                                    if (mAccessToken == null) {
                                        mAccessToken = new AccessToken();
                                    }
                                    // The exchange runs asynchronously, and the pending listener
                                    // stays set until accessTokenListener reports the result.
                                    mAccessToken.getAccessToken(code, accessTokenListener);
                                } else {
                                    if (providerLoginListener != null) {
                                        toMainThread(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailLogin, "Response's state error"), providerLoginListener);
                                        setProviderLoginListener(null);
                                    }
                                }
                                break;
                            // Any other SDK error code fails the pending login with an empty
                            // message.
                            default:
                                if (providerLoginListener != null) {
                                    toMainThread(new ResultAPI(-99, ResultAPI.Code.AuthV4WechatResponseFailLogin, ""), providerLoginListener);
                                    setProviderLoginListener(null);
                                }
                        }
                    } else {
                        if (providerLoginListener != null) {
                            toMainThread(new ResultAPI(ResultAPI.Code.AuthV4WechatNotSupportedRequest, "Response is Not a member of SendAuth."), providerLoginListener);
                            setProviderLoginListener(null);
                        }
                    }
                }
            };

        return mIWXAPILoginHandler;
    }


}
