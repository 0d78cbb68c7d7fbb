/*
 * Connects the AuthV4 provider layer to the Tencent QQ SDK for login, logout, profile upload and
 * token lookup. getInstance builds one shared instance; its constructor reads the QQ app id,
 * creates the Tencent client and a single IUiListener that turns login callbacks into ResultAPI
 * values. login stores the caller's listener in a static field, and the SDK answer reaches
 * loginListener through onResult, so results go to whichever caller logged in last. login, logout
 * and uploadProfile first check that the Tencent client exists and answer AuthV4QQNotInitialized
 * otherwise. uploadProfile fetches the QQ user info and passes its picture URL and nickname to
 * ProfileNetwork.
 */
package com.galvivo.impl.Provider;

import android.content.Intent;
import android.text.TextUtils;

import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.authv4.ProfileNetwork;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderQQImpl extends ProviderImpl {
    /**
     * Single shared instance, published through double-checked locking in getInstance; volatile so
     * other threads see a fully built object.
     */
    private static volatile ProviderQQImpl providerQQImpl;

    // Listener of the pending login request
    public static ProviderLoginListener listener;

    /**
     * Access token from the last completed login, read by getUserToken and cleared on logout;
     * static, so it is shared by the whole process.
     */
    private static String mAccessToken;

    /**
     * Read from Configuration in the constructor and reset to null when the Tencent client could
     * not be created.
     */
    public static String mQQAppId;
    /**
     * Tencent client shared by all calls; null means the SDK is not initialized, which is exactly
     * what isQQSdkInitialized tests.
     */
    public static Tencent mTencent;
    public static UserInfo mUserInfo;

    /**
     * Created together with the Tencent client and used both by login and by the SDK result
     * dispatch in onResult; it stays null when no client is created in the constructor.
     */
    IUiListener loginListener = null;

    /**
     * Returns null when the Tencent SDK class cannot be loaded, so callers must handle a missing
     * provider; otherwise creates the single instance on first use.
     */
    public static ProviderQQImpl getInstance() {
        try {
            // The lookup throws when the SDK is not on the classpath; the catch turns that into a
            // null result instead of a crash.
            Class.forName("com.tencent.tauth.Tencent");
        } catch (Exception e) {
            return null;
        }

        // The second null check inside the lock keeps two threads that both saw null from building
        // two instances.
        if (providerQQImpl == null) {
            synchronized(ProviderQQImpl.class) {
                if (providerQQImpl == null) {
                    providerQQImpl = new ProviderQQImpl();
                }
            }
        }

        return providerQQImpl;
    }

    private ProviderQQImpl() {
        // create provider
        super(AuthV4.ProviderType.QQ);

        // qqAppId must be configured before the first getInstance call, because the singleton is
        // still created when it is empty and is never rebuilt.
        mQQAppId = Configuration.getQQAppId();
        if (TextUtils.isEmpty(mQQAppId)) {
            LoggerImpl.iB(null, "[Provider QQ] Can not get QQAppId. must set qqAppId Attribute in hive_config.xml");
            return;
        }

        // When mTencent was already set, this whole block is skipped and loginListener is left
        // null.
        if (mTencent == null) {
            try {
                mTencent = Tencent.createInstance(mQQAppId, Configuration.getContext());
                loginListener = new IUiListener() {
                    @Override
                    public void onComplete(Object response) {
                        // Example: a response with ret 0, openid and access_token succeeds; ret 0
                        // without access_token throws and is reported as
                        // AuthV4QQInvalidResponseData.
                        boolean isSuccess = false;
                        String playerId = "";
                        try {
                            // "ret" is read first. If a later key is missing, the JSONException
                            // turns the result into a failure.
                            isSuccess = 0 == ((JSONObject)response).getInt("ret");
                            playerId = ((JSONObject) response).getString("openid"); //userId
                            mAccessToken = ((JSONObject) response).getString("access_token"); //userToken

                        } catch (JSONException e) {
                            e.printStackTrace();
                            isSuccess = false;
                        }

                        if (isSuccess) {
                            String providerResult = "[Provider QQ] login succeeded" + "\n" +
                                    "playerId: " + playerId;

                            LoggerImpl.dB(AuthV4.TAG, providerResult);

                            // providerInfo and isLoggedIn are updated before the result is posted,
                            // so the listener already sees the logged-in state.
                            providerInfo.providerUserId = playerId;
                            providerInfo.providerAppId = Configuration.getQQAppId();
                            isLoggedIn = true;

                            toMainThread(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, providerResult), listener);
                        } else {
                            LoggerImpl.dB(AuthV4.TAG, "[Provider QQ] login " + "Failed");

                            // This branch leaves providerInfo and isLoggedIn as they were, while
                            // onError and onCancel clear them.
                            toMainThread(new ResultAPI(-8, ResultAPI.Code.AuthV4QQInvalidResponseData, "[Provider QQ] login " + "Failed"), listener);
                        }
                    }

                    @Override
                    public void onError(UiError uiError) {
                        // The SDK's errorMessage is appended to both the log line and the result
                        // message.
                        String providerResult = "[Provider QQ] login " + "Failed" + "\n" + uiError.errorMessage;
                        LoggerImpl.wB(AuthV4.TAG, providerResult);

                        providerInfo.providerUserId = null;
                        providerInfo.providerAppId = null;
                        isLoggedIn = false;

                        toMainThread(new ResultAPI(-8, ResultAPI.Code.AuthV4QQInvalidResponseData, providerResult), listener);
                    }

                    @Override
                    public void onCancel() {
                        providerInfo.providerUserId = null;
                        providerInfo.providerAppId = null;
                        isLoggedIn = false;

                        toMainThread(new ResultAPI(-6, ResultAPI.Code.AuthV4QQCancel, "Canceled."), listener);
                    }
                };

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Checked after the try so that a throw from createInstance, which leaves mTencent
            // null, is reported too; the app id is cleared with it.
            if (false == isQQSdkInitialized()) {
                toMainThread(new ResultAPI(-8, ResultAPI.Code.AuthV4QQNotInitialized, "Canceled."), listener);
                mQQAppId = null;
            }
        }
    }

    /**
     * Needs an initialized client; the not-initialized reply is sent synchronously and only if
     * listener is non-null, while other replies go through toMainThread.
     */
    @Override
    protected void login(ProviderLoginListener listener) {
        LoggerImpl.dB(AuthV4.TAG, "[Provider QQ] Login");

        if (false == isQQSdkInitialized()) {
            if (listener != null) {
                listener.onProviderLoginListener(new ResultAPI(ResultAPI.Code.AuthV4QQNotInitialized, ""));
            }
            return;
        }
        // This assigns the static field, so a second login before the first finishes moves the
        // pending callback to the newer listener.
        this.listener = listener;

        // When the session is already valid, no SDK call is made and the listener is answered
        // with success for the logged-in user.
        if (!mTencent.isSessionValid()) {
            // The most recent activity from HiveActivity hosts the SDK UI and the get_user_info
            // scope is requested; the outcome arrives later in loginListener once onResult
            // forwards the activity result.
            mTencent.login(HiveActivity.getRecentActivity(), "get_user_info" , loginListener);
        } else {
            toMainThread(new ResultAPI(), listener);
        }
    }

    /**
     * Ends the SDK session and clears providerInfo, the logged-in flag and the token before
     * reporting success; with no valid session nothing changes and AuthV4QQResponseFailLogout is
     * reported.
     */
    @Override
    protected void logout(final ProviderLogoutListener listener) {
        LoggerImpl.dB(AuthV4.TAG, "[Provider QQ] logout");

        if (false == isQQSdkInitialized()) {
            if (listener != null) {
                listener.onProviderLogoutListener(new ResultAPI(ResultAPI.Code.AuthV4QQNotInitialized, ""));
            }
            return;
        }

        // isSessionValid picks the branch, so a client that exists but has no session yields a
        // failure rather than a success.
        if (mTencent.isSessionValid()) {
            mTencent.logout(Configuration.getContext());

            providerInfo.providerUserId = null;
            providerInfo.providerAppId = null;
            isLoggedIn = false;
            mAccessToken = null;

            // Posting to mainThreadHandler defers the reply until after logout has returned;
            // toMainThread then delivers it to the listener.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.dB(AuthV4.TAG, "[Provider QQ] logout success.");
                    toMainThread(new ResultAPI(), listener);
                }
            });
        }
        else {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.dB(AuthV4.TAG, "[Provider QQ] NOT logged in.");
                    toMainThread(new ResultAPI(-8, ResultAPI.Code.AuthV4QQResponseFailLogout, "[Provider QQ] NOT logged in."), listener);
                }
            });
        }
    }

    @Override
    protected void logout(ProviderLogoutListener listener, boolean syncServer) {

    }

    /**
     * Must be called from the host activity's result callback for a QQ login to finish, since this
     * is how loginListener receives the SDK response. Every request code, matched or not, is still
     * passed on to the base class afterwards.
     */
    @Override
    protected void onResult(int requestCode, int resultCode, Intent data) {
        // Only results of the QQ login / API requests go to the login listener
        if (requestCode == 11101 || requestCode == 10102) {
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        }

        super.onResult(requestCode, resultCode, data);
    }

    /**
     * Runs the upload with no listener, so its outcome is only logged or dropped.
     */
    @Override
    protected void uploadProfile() {
        uploadProfile(null);
    }


    /**
     * Builds a UserInfo from the client's current QQ token and requests the profile; each SDK
     * callback is moved to the main thread before the listener is called. Only ret 0 together with
     * a figureurl key leads to an upload; every other outcome answers the listener with a failure
     * code.
     */
    @Override
    protected void uploadProfile(final ProviderUploadProfileListener listener) {
        if (false == isQQSdkInitialized()) {
            if (listener != null) {
                listener.onProviderUploadProfileListener(new ResultAPI(ResultAPI.Code.AuthV4QQNotInitialized, ""));
            }
            return;
        }

        // Relies on the token from an earlier login; mUserInfo is static and replaced on each
        // call.
        mUserInfo = new UserInfo(Configuration.getContext(), mTencent.getQQToken());
        if (mUserInfo == null) {
            if (listener != null) {
                listener.onProviderUploadProfileListener(new ResultAPI(-8, ResultAPI.Code.AuthV4QQResponseFailUploadProfile, "[ProviderQQ] UserInfo is null"));
            }
        }
        mUserInfo.getUserInfo(new IUiListener() {
            @Override
            public void onComplete(final Object response) {
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If "ret" cannot be read, the listener is told once here and nothing
                        // more is done.
                        boolean hasProfile = false;
                        try {
                            hasProfile = 0 == ((JSONObject)response).getInt("ret");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            String result = "[ProviderQQ] Failed to upload profile. " + e.toString();

                            if (listener != null) {
                                listener.onProviderUploadProfileListener(new ResultAPI(-8, ResultAPI.Code.AuthV4QQResponseFailUploadProfile, result));
                            }
                            return;
                        }

                        // figureurl is only tested for presence; the values sent are
                        // figureurl_qq_2 and nickname, and if either is missing the JSONException
                        // below reports failure instead.
                        if (hasProfile && ((JSONObject)response).has("figureurl")) {
                            try {
                                ProfileNetwork.getInstance().upload(
                                        AuthV4.ProviderType.QQ,
                                        ((JSONObject)response).getString("figureurl_qq_2"),
                                        ((JSONObject)response).getString("nickname"),
                                        new HttpClient.HttpRequestListener() {
                                            @Override
                                            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                                                // A failed HTTP request is reported as a new
                                                // AuthV4QQNetworkErrorUploadProfile result with an
                                                // empty message; a success passes the server's
                                                // ResultAPI through unchanged.
                                                if (resultApi.isFailure()) {
                                                    // Network error handling.
                                                    ResultAPI result = new ResultAPI(-98, ResultAPI.Code.AuthV4QQNetworkErrorUploadProfile, "");
                                                    LoggerImpl.dB(null, "[Provider Facebook] uploadProfile: " + result);

                                                    if (listener != null) {
                                                        listener.onProviderUploadProfileListener(result);
                                                    }
                                                } else {
                                                    LoggerImpl.dB(null, "[Provider QQ] uploadProfile: " + resultApi);

                                                    if (listener != null) {
                                                        listener.onProviderUploadProfileListener(resultApi);
                                                    }
                                                }
                                            }
                                        }
                                );
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (listener != null) {
                                    listener.onProviderUploadProfileListener(new ResultAPI(-8, ResultAPI.Code.AuthV4QQResponseFailUploadProfile, e.toString()));
                                }
                            }
                        } else {
                            // Reached when ret is non-zero or figureurl is absent, for example ret
                            // 0 without figureurl; the response's msg becomes the error text, or
                            // the parse error when msg is missing.
                            String error;
                            try {
                                error = ((JSONObject)response).getString("msg");
                            } catch (JSONException e) {
                                error = e.toString();
                            }

                            if (listener != null) {
                                listener.onProviderUploadProfileListener(new ResultAPI(-8, ResultAPI.Code.AuthV4QQResponseFailUploadProfile, error));
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(final UiError uiError) {
                // SDK errors are reported as AuthV4QQNetworkErrorUploadProfile carrying
                // uiError.errorMessage.
                LoggerImpl.wB(null, "[Provider QQ] uploadProfile failed.");

                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (listener != null) {
                            listener.onProviderUploadProfileListener(new ResultAPI(-8, ResultAPI.Code.AuthV4QQNetworkErrorUploadProfile, uiError.errorMessage));
                        }
                    }
                });
            }

            @Override
            public void onCancel() {
                LoggerImpl.wB(null, "[Provider QQ] uploadProfile cancled.");

                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onProviderUploadProfileListener(new ResultAPI(-8, ResultAPI.Code.AuthV4QQCancelUploadProfile, "[Provider QQ] uploadProfile cancled."));
                        }
                    }
                });

            }
        });
    }

    /**
     * Answers every call with AuthV4ProviderNotSupportGetFriends and a null friend list, posted to
     * the main thread; a null listener gets nothing.
     */
    @Override
    protected void getFriends(final ProviderFriendsListener listener) {
        LoggerImpl.wB(AuthV4.TAG, "[getFriends] QQ is not supported provider.");

        if (listener != null) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProviderFriendsListener(new ResultAPI(-2, ResultAPI.Code.AuthV4ProviderNotSupportGetFriends, "[getFriends] QQ is not supported provider."), null);
                }
            });
        }
    }

    /**
     * Holds the last access_token from a completed login callback, or null before any and after
     * logout.
     */
    @Override
    public String getUserToken() {
        return mAccessToken;
    }

    /**
     * Only tests that the client object exists; the app id and the session are not checked.
     */
    private static boolean isQQSdkInitialized() {
        return mTencent != null;
    }
}
