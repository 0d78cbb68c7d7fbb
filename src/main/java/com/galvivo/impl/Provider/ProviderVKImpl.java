/*
 * Connects the VK Android SDK to the provider framework through a lazily created singleton that
 * initializes the SDK from the configured app id, tracks token changes, and serves login, logout,
 * profile upload and friend listing. Login first asks wakeUpSession for the session state on the
 * Activity held by Configuration; a LoggedOut state opens the SDK's login screen, and that outcome
 * arrives later through onResult, which the host Activity's onActivityResult must forward. The
 * static providerLoginListener doubles as the in-progress flag: login and logout refuse to start
 * while it is set, and each finishing path reports and then clears it. Token, user id and app id
 * live in static fields and providerInfo, written by the tracker, wakeUpSession, onResult and
 * logout. SDK callbacks answer listeners through toMainThread or mainThreadHandler.
 */
package com.galvivo.impl.Provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.authv4.ProfileNetwork;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.util.VKUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance is created per process, through getInstance; all state fields are static, so
 * the tracker, SDK callbacks and the instance read and write the same values.
 */
public class ProviderVKImpl extends ProviderImpl {
    /**
     * Declared volatile so the double-checked locking in getInstance never hands another thread a
     * reference to an instance whose construction is still in progress.
     */
    private static volatile ProviderVKImpl providerVKImpl = null;
    /**
     * Non-null only when customInitialize succeeded; isVKSdkInitialized tests this, and login,
     * logout and getFriends refuse to run while it is null.
     */
    private static VKSdk vksdk;
    /**
     * Latest VK access token, returned by getUserToken; it becomes null when the tracker sees the
     * token removed or when logout succeeds.
     */
    private static String mAccessToken;
    /**
     * Assigned only after a successful SDK initialization, so it stays null when the configured
     * app id was missing or not numeric.
     */
    private static String mVKAppId;

    /**
     * Non-null while a login is pending. onResult reports to this field because the SDK's
     * activity-result callback carries no listener of its own, so it must stay set until the login
     * screen returns.
     */
    private static ProviderLoginListener providerLoginListener;
    /**
     * Non-null from the moment a logout is accepted until its posted completion runs, which makes
     * a second logout answer AuthV4VKInProgress.
     */
    private static ProviderLogoutListener providerLogoutListener;

    /**
     * Probes the classpath with Class.forName; any Exception from the lookup, such as
     * ClassNotFoundException, turns the result into false.
     */
    public static boolean checkLibrary() {
        boolean result = true;

        try {
            Class.forName("com.vk.sdk.VKSdk");
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Returns null when the SDK classes are absent, so every caller has to null-check the result
     * before use.
     */
    public static ProviderVKImpl getInstance() {
        // vk jar file 이 없는 사용자들을 위한 처리
        if (!checkLibrary()) return null;

        // The first check skips the lock once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from each constructing an instance.
        if (providerVKImpl == null) {
            synchronized (ProviderVKImpl.class) {
                if (providerVKImpl == null) {
                    providerVKImpl = new ProviderVKImpl();
                }
            }
        }

        return providerVKImpl;
    }

    /**
     * The token tracker is started before the SDK is initialized, so it is registered even when
     * initialization fails and vksdk stays null.
     */
    private ProviderVKImpl() {
        super(AuthV4.ProviderType.VK);

        VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
            @Override
            public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
                LoggerImpl.iB("VK", "onVKAccessTokenChanged");

                // A null new token means there is no valid token, so the token, user id and app id
                // are cleared together and getUserToken returns null.
                if (newToken == null) {
                    LoggerImpl.iB("VK", "onVKAccessTokenChanged : newToken not null");

                    // VKAccessToken is invalid
                    mAccessToken = null;
                    providerInfo.providerUserId = null;
                    providerInfo.providerAppId = null;
                } else {
                    //VKAccessToken is valid
                    mAccessToken = newToken.accessToken;
                    // A valid token copies its user id and the configured app id into
                    // providerInfo, the same three values that wakeUpSession and onResult store on
                    // success.
                    providerInfo.providerUserId = newToken.userId;
                    providerInfo.providerAppId = Configuration.getVKAppId();
                }
            }
        };
        // VKAccessTokenTracker 를 모니터링 시작한다.
        vkAccessTokenTracker.startTracking();

        // VK App Id 가 없거나 숫자가 아닌 경우에는 초기화되지 않고 통과된다.
        try {
            // Integer.valueOf throws for input such as "abc" or null, which the catch swallows; a
            // value like "12345" becomes 12345 and is handed to customInitialize.
            int intVKAppId = Integer.valueOf(Configuration.getVKAppId());
            vksdk = VKSdk.customInitialize(Configuration.getContext(), intVKAppId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Ties mVKAppId to the outcome of initialization: the configured id is recorded only when
        // vksdk was set.
        if (isVKSdkInitialized()) {
            mVKAppId = Configuration.getVKAppId();
        }
    }

    /**
     * Writes the static field through the instance; passing null is how each finishing path ends
     * the in-progress state.
     */
    private void setProviderLoginListener(final ProviderImpl.ProviderLoginListener providerLoginListener) {
        this.providerLoginListener = providerLoginListener;
    }

    private void setProviderLogoutListener(final ProviderImpl.ProviderLogoutListener providerLogoutListener) {
        this.providerLogoutListener = providerLogoutListener;
    }


    /**
     * Guards run in order: initialization first (-7, AuthV4VKNotInitialized), then a pending login
     * (-3, AuthV4VKInProgress); only after both pass is the listener stored and the SDK called.
     */
    @Override
    protected void login(final ProviderLoginListener listener) {
        if (!isVKSdkInitialized()) {
            toMainThread(
                    new ResultAPI(
                            -7,
                            ResultAPI.Code.AuthV4VKNotInitialized,
                            ""
                    ),
                    listener
            );

            return;
        }

        // A second login while the first is pending is refused and the first listener is left in
        // place, so the first caller still receives the eventual result.
        if (providerLoginListener != null) {
            toMainThread(
                    new ResultAPI(
                            -3,
                            ResultAPI.Code.AuthV4VKInProgress,
                            ""
                    ),
                    listener
            );

            return;
        }

        // Stored before any SDK call so that onResult, which runs after the login screen closes,
        // can find the caller to report to.
        setProviderLoginListener(listener);

        Context context = Configuration.getContext();
        // wakeUpSession and VKSdk.login need an Activity; with any other Context the login fails
        // at once and the listener is cleared, so later logins and logouts are not blocked.
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            // wakeUpSession reports the saved session state asynchronously; each state either
            // finishes the login here or hands it on to the login screen.
            VKSdk.wakeUpSession(activity, new VKCallback<VKSdk.LoginState>() {
                @Override
                public void onResult(VKSdk.LoginState res) {
                    switch (res) {
                        // Unknown state ends the login as a failure and clears the listener so new
                        // logins are accepted.
                        case Unknown:
                            LoggerImpl.iB("VK", "wakeUpSession's onResult : Unknown");

                            toMainThread(
                                    new ResultAPI(
                                            ResultAPI.Code.AuthV4VKResponseFailLogin,
                                            "wakeUpSession's onResult : Unknown"
                                    ),
                                    listener
                            );

                            setProviderLoginListener(null);
                            break;
                        case LoggedOut:
                            LoggerImpl.iB("VK", "wakeUpSession's onResult : LoggedOut");

                            // Opens the VK login screen with the friends, wall, email and offline
                            // scopes. The listener is deliberately left set: the outcome comes
                            // back through onResult, and clearing it here would leave that
                            // callback nobody to report to.
                            VKSdk.login(activity, "friends", "wall", "email", "offline");
                            break;
                        case LoggedIn:
                            LoggerImpl.iB("VK", "wakeUpSession's onResult : LoggedIn");

                            ResultAPI result;

                            // A restored session is reused without showing the login screen, but
                            // only when the current token and its token string are both present;
                            // otherwise the caller gets -8, AuthV4VKTokenResponseError.
                            VKAccessToken vkAccessToken = VKAccessToken.currentToken();
                            if (vkAccessToken != null && vkAccessToken.accessToken != null) {
                                mAccessToken = vkAccessToken.accessToken;
                                providerInfo.providerUserId = vkAccessToken.userId;
                                providerInfo.providerAppId = Configuration.getVKAppId();

                                result = new ResultAPI();
                            } else {
                                result = new ResultAPI(
                                        -8,
                                        ResultAPI.Code.AuthV4VKTokenResponseError,
                                        "wakeUpSession's onResult : LoggedIn. but AccessToken is invalid."
                                );
                            }

                            toMainThread(result, listener);
                            setProviderLoginListener(null);
                            break;
                        // Pending reports nothing and keeps the listener set, so until some later
                        // path clears it, further logins and logouts are answered with
                        // AuthV4VKInProgress.
                        case Pending:
                            LoggerImpl.iB("VK", "wakeUpSession's onResult : Pending");
                            break;
                        default:
                            LoggerImpl.iB("VK", "wakeUpSession's onResult : default");

                            toMainThread(
                                    new ResultAPI(
                                            ResultAPI.Code.AuthV4VKResponseFailLogin,
                                            "wakeUpSession's onResult : default"
                                    ),
                                    listener
                            );

                            setProviderLoginListener(null);
                            break;
                    }
                }

                @Override
                public void onError(VKError error) {
                    LoggerImpl.iB("VK", "wakeUpSession's onError");

                    String message;
                    ResultAPI resultAPI;

                    switch (error.errorCode) {
                        case VKError.VK_API_ERROR:
                            message = "VK API ERROR";
                            resultAPI = new ResultAPI(
                                    -8,
                                    ResultAPI.Code.AuthV4VKResponseError,
                                    message
                            );
                            break;
                        case VKError.VK_REQUEST_NOT_PREPARED:
                            message = "VK REQUEST NOT PREPARED";
                            resultAPI = new ResultAPI(
                                    -8,
                                    ResultAPI.Code.AuthV4VKResponseError,
                                    message
                            );
                            break;
                        case VKError.VK_CANCELED:
                            message = "VK USER CANCELED";
                            resultAPI = new ResultAPI(
                                    -6,
                                    ResultAPI.Code.AuthV4VKCancel,
                                    message
                            );
                            break;
                        case VKError.VK_JSON_FAILED:
                            message = "VK JSON FAILED";
                            resultAPI = new ResultAPI(
                                    -8,
                                    ResultAPI.Code.AuthV4VKResponseError,
                                    message
                            );
                            break;
                        case VKError.VK_REQUEST_HTTP_FAILED:
                            message = "VK REQUEST HTTP FAILED";
                            resultAPI = new ResultAPI(
                                    -8,
                                    ResultAPI.Code.AuthV4VKResponseError,
                                    message
                            );
                            break;
                        default:
                            message = "VK Unknown Error. Might be http error.";
                            message += " errorCode : " + error.errorCode;
                            message += ", errorMessage : " + error.errorMessage;
                            message += ", errorReason : " + error.errorReason;

                            resultAPI = new ResultAPI(
                                    -8,
                                    ResultAPI.Code.AuthV4VKResponseError,
                                    message
                            );
                            break;
                    }

                    toMainThread(resultAPI, listener);
                    setProviderLoginListener(null);
                }
            });

            // Logs the first signing-certificate fingerprint that VKUtil computes for this app's
            // package name.
            String[] fingerprints = VKUtil.getCertificateFingerprint(Configuration.getContext(), Android.getPackageName(Configuration.getContext()));
            LoggerImpl.iB("VK", "fingerprints = " + fingerprints[0]);
        } else {
            toMainThread(
                    new ResultAPI(
                            ResultAPI.Code.AuthV4VKResponseFailLogin,
                            "[Provider VK] login needs an Activity context."
                    ),
                    listener
            );

            setProviderLoginListener(null);
        }
    }

    @Override
    protected void logout(ProviderLogoutListener listener, boolean needResetAuthListener) {
    }

    /**
     * Three guards come before any work: not initialized, a pending login, a pending logout. Both
     * conflict cases answer -3 with AuthV4VKInProgress, and the listener is only stored after all
     * three pass.
     */
    @Override
    protected void logout(final ProviderLogoutListener listener) {
        // 1. VK SDK 가 초기화되지 않았다면
        if (!isVKSdkInitialized()) {
            toMainThread(
                    new ResultAPI(
                            ResultAPI.Code.AuthV4VKNotInitialized,
                            ""
                    ),
                    listener
            );

            return;
        }

        // 2. 로그인 진행 중이라면
        if (providerLoginListener != null) {
            toMainThread(
                    new ResultAPI(
                            -3,
                            ResultAPI.Code.AuthV4VKInProgress,
                            ""
                    ),
                    listener
            );

            return;
        }

        // 3. 로그아웃 진행 중이라면
        if (providerLogoutListener != null) {
            toMainThread(
                    new ResultAPI(
                            -3,
                            ResultAPI.Code.AuthV4VKInProgress,
                            ""
                    ),
                    listener
            );

            return;
        }

        // 4. Before Logout.
        providerLogoutListener = listener;

        // 5. Set Listener.
        setProviderLogoutListener(listener);

        // 6. Logout 요청
        if (VKSdk.isLoggedIn()) {
            // Local identity is cleared right after the SDK logout, so getUserToken already
            // returns null before the listener hears of success.
            VKSdk.logout();
            providerInfo.providerUserId = null;
            providerInfo.providerAppId = null;
            isLoggedIn = false;
            mAccessToken = null;

            // Success is reported from a posted task that also clears the logout listener; a
            // logout call that arrives before this task runs still sees the listener and gets
            // AuthV4VKInProgress.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.dB(AuthV4.TAG, "[Provider VK] logout success.");
                    toMainThread(new ResultAPI(), listener);
                    setProviderLogoutListener(null);
                }
            });
        } else { // VK NOT login.
            // When no VK session exists the call fails with -8 and AuthV4VKResponseFailLogout,
            // also from a posted task, so the listener is never called before logout returns.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.dB(AuthV4.TAG, "[Provider VK] NOT logged in.");

                    toMainThread(
                            new ResultAPI(
                                    -8,
                                    ResultAPI.Code.AuthV4VKResponseFailLogout,
                                    "[Provider VK] NOT logged in."
                            ),
                            listener
                    );

                    setProviderLogoutListener(null);
                }
            });
        }
    }

    @Override
    protected void uploadProfile() {
        // Runs the same upload with no listener, so its success or failure goes unreported.
        uploadProfile(null);
    }

    @Override
    protected void uploadProfile(final ProviderUploadProfileListener listener) {
        VKParameters parameters = new VKParameters();
        parameters.put("fields", "photo_100, nickname");
        VKRequest vkRequest = VKApi.users().get(parameters);
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // JSON parsing happens on the main thread after the response arrives; a
                        // parse error is reported to the listener and nothing is uploaded.
                        String photoUrl = null;
                        String nickname = null;
                        try {
                            // A missing "response" array, or a user entry without photo_100 or
                            // nickname, throws JSONException, so the listener gets
                            // AuthV4VKResponseFailUploadProfile and nothing is uploaded.
                            JSONArray array = response.json.getJSONArray("response");

                            int count = array.length();

                            // Each entry overwrites the two values, so with several users the last
                            // one wins; with an empty array the loop never runs and both values
                            // reach the upload as null.
                            for (int i = 0; i < count; i++) {
                                JSONObject user = array.getJSONObject(i);

                                photoUrl = user.getString("photo_100");
                                nickname = user.getString("nickname");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (listener != null)
                                listener.onProviderUploadProfileListener(new ResultAPI(ResultAPI.Code.AuthV4VKResponseFailUploadProfile, e.toString()));
                            return;
                        }

                        // Turns the HTTP outcome into the listener's result: success becomes an
                        // empty ResultAPI, and any failure becomes -98 with
                        // AuthV4VKNetworkErrorUploadProfile.
                        HttpClient.HttpRequestListener httpRequestListener = new HttpClient.HttpRequestListener() {
                            @Override
                            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse httpClientResponse) {
                                if (result.isSuccess()) {
                                    if (listener != null) listener.onProviderUploadProfileListener(new ResultAPI());
                                } else {
                                    if (listener != null)
                                        listener.onProviderUploadProfileListener(
                                                new ResultAPI(
                                                        -98,
                                                        ResultAPI.Code.AuthV4VKNetworkErrorUploadProfile,
                                                        "[Provider VK] uploadProfile Failed."
                                                )
                                        );
                                }
                            }
                        };

                        ProfileNetwork.getInstance().upload(AuthV4.ProviderType.VK, photoUrl, nickname, httpRequestListener);
                    }
                });
            }

            // Reported as -99, apart from onError's -6, so callers can tell a failed request
            // attempt from an error the SDK returned.
            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                super.attemptFailed(request, attemptNumber, totalAttempts);

                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onProviderUploadProfileListener(
                                    new ResultAPI(
                                            -99,
                                            ResultAPI.Code.AuthV4VKResponseFailUploadProfile,
                                            "[Provider VK] attemptFailed"
                                    )
                            );
                    }
                });
            }

            @Override
            public void onError(final VKError error) {
                super.onError(error);

                // The message is built before posting so the main-thread task captures a final
                // string instead of the error object.
                final String errorMessage = "[Provider VK] errorCode : " + error.errorCode
                        + ", errorMessage : " + error.errorMessage
                        + ", errorReason : " + error.errorReason;

                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onProviderUploadProfileListener(
                                    new ResultAPI(
                                            -6,
                                            ResultAPI.Code.AuthV4VKResponseFailUploadProfile,
                                            errorMessage
                                    )
                            );
                    }
                });
            }

            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                super.onProgress(progressType, bytesLoaded, bytesTotal);

                // A progress report is not a result: the request is still in flight, and the
                // listener is answered once it completes or fails.
            }
        });
    }

    @Override
    protected void getFriends(final ProviderFriendsListener listener) {
        if (!isVKSdkInitialized()) {
            listener.onProviderFriendsListener(
                    new ResultAPI(
                            ResultAPI.Code.AuthV4VKNotInitialized,
                            ""
                    ),
                    null
            );

            return;
        }

        // Checks the SDK's own session state rather than mAccessToken, so a token the tracker has
        // not yet cleared does not count as a session.
        if (!VKSdk.isLoggedIn()) {
            listener.onProviderFriendsListener(
                    new ResultAPI(
                            ResultAPI.Code.AuthV4VKInvalidSession,
                            ""
                    ),
                    null
            );

            return;
        }

        LoggerImpl.wB(AuthV4.TAG, "[getFriends] VK is not supported provider.");

        // uid : "user id", lists : "array(String) of friend lists id"
        VKParameters parameters = new VKParameters();
        // Several profile fields are requested, but only each friend's id is read from the
        // response.
        parameters.put("fields", "uid, first_name, last_name, lists, contacts, education");
        parameters.put("count", "100931731455");

        VKRequest vkRequest = VKApi.friends().get(parameters);
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                // Final so the posted task can capture it; any failure to parse the response
                // leaves it empty.
                final List<String> uidList = new ArrayList<>();
                JSONArray items;
                JSONObject responseObject = null;
                int count = 0;
                // Starts as success; only failing to read the response object or its count turns
                // it into -8 with AuthV4VKResponseFailGetFriends. Failures after that point only
                // shorten the list.
                ResultAPI result = new ResultAPI();

                try {
                    responseObject = response.json.getJSONObject("response");
                    count = responseObject.getInt("count");
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = new ResultAPI(-8, ResultAPI.Code.AuthV4VKResponseFailGetFriends, e.toString());
                }

                // A missing response or count leaves count at 0, so the listener gets the
                // failure with an empty list.
                if (count > 0) {
                    items = null;
                    try {
                        // A missing items array leaves items null, so the listener gets success
                        // with an empty list; for example count 3 with no "items" key gives
                        // success and [].
                        items = responseObject.getJSONArray("items");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // length 가 count 와 맞는지 확인하고 제대로 된 데이터만 걸러서 쓴다.
                    if (items != null && items.length() == count) {
                        // Runs only when the array length equals count; a response reporting count
                        // 5 but holding 3 items yields success with an empty list, not a partial
                        // one.
                        for (int i = 0; i < count; i++) {
                            try {
                                Object id = items.get(i);

                                // An entry may be an object with an "id" field or a bare number:
                                // {"id": 42} and 42 both add "42".
                                if (id instanceof JSONObject) {
                                    uidList.add(String.valueOf(((JSONObject) id).getInt("id")));
                                } else if (id instanceof Integer) {
                                    uidList.add(String.valueOf((Integer) id));
                                } else {
                                    uidList.add(String.valueOf((Integer) id));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Copied into a final local because result is reassigned above and the Runnable
                // can only capture final values.
                final ResultAPI friendsResult = result;
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProviderFriendsListener(friendsResult, uidList);
                    }
                });
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                super.attemptFailed(request, attemptNumber, totalAttempts);

                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProviderFriendsListener(
                                new ResultAPI(
                                        -8,
                                        ResultAPI.Code.AuthV4VKResponseFailGetFriends,
                                        "[Provider VK friends.get] attemptFailed"
                                ),
                                new ArrayList<String>()
                        );
                    }
                });
            }

            @Override
            public void onError(final VKError error) {
                super.onError(error);

                final String errorMessage = "[Provider VK friends.get] errorCode : " + error.errorCode
                        + ", errorMessage : " + error.errorMessage
                        + ", errorReason : " + error.errorReason;

                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProviderFriendsListener(
                                new ResultAPI(
                                        -8,
                                        ResultAPI.Code.AuthV4VKResponseFailGetFriends,
                                        errorMessage
                                ),
                                new ArrayList<String>()
                        );
                    }
                });
            }

            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                super.onProgress(progressType, bytesLoaded, bytesTotal);

                // A progress report is not a result: the request is still in flight, and the
                // listener is answered once it completes or fails.
            }
        });
    }

    // Activity 의 onActivityResult 에서 연결된다.
    @Override
    protected void onResult(int requestCode, int resultCode, Intent data) {
        // VKSdk.onActivityResult returns whether it recognized the request; when it does, one of
        // these callbacks finishes the login stored in providerLoginListener by login.
        boolean handled = VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                // User passed Authorization
                LoggerImpl.iB("VK", "onActivityResult - onResult.");

                // A passed authorization stores the same three values as a restored session, then
                // reports success and clears the listener so new logins are accepted.
                mAccessToken = res.accessToken;
                providerInfo.providerUserId = res.userId;
                providerInfo.providerAppId = Configuration.getVKAppId();

                toMainThread(new ResultAPI(), providerLoginListener);
                setProviderLoginListener(null);
            }

            @Override
            public void onError(VKError error) {
                // User didn't pass Authorization
                LoggerImpl.iB("VK", "onActivityResult - onError. " + "error : " + error.toString());

                String message;
                ResultAPI resultAPI;

                // Uses the same mapping as wakeUpSession's onError: a cancel gives -6 with
                // AuthV4VKCancel, everything else -8 with AuthV4VKResponseError, and unlisted
                // codes carry code, message and reason.
                switch (error.errorCode) {
                    case VKError.VK_API_ERROR:
                        message = "VK API ERROR";
                        resultAPI = new ResultAPI(
                                -8,
                                ResultAPI.Code.AuthV4VKResponseError,
                                message
                        );
                        break;
                    case VKError.VK_REQUEST_NOT_PREPARED:
                        message = "VK REQUEST NOT PREPARED";
                        resultAPI = new ResultAPI(
                                -8,
                                ResultAPI.Code.AuthV4VKResponseError,
                                message
                        );
                        break;
                    case VKError.VK_CANCELED:
                        message = "VK USER CANCELED";
                        resultAPI = new ResultAPI(
                                -6,
                                ResultAPI.Code.AuthV4VKCancel,
                                message
                        );
                        break;
                    case VKError.VK_JSON_FAILED:
                        message = "VK JSON FAILED";
                        resultAPI = new ResultAPI(
                                -8,
                                ResultAPI.Code.AuthV4VKResponseError,
                                message
                        );
                        break;
                    case VKError.VK_REQUEST_HTTP_FAILED:
                        message = "VK REQUEST HTTP FAILED";
                        resultAPI = new ResultAPI(
                                -8,
                                ResultAPI.Code.AuthV4VKResponseError,
                                message
                        );
                        break;
                    default:
                        message = "VK Unknown Error. Might be http error.";
                        message += " errorCode : " + error.errorCode;
                        message += ", errorMessage : " + error.errorMessage;
                        message += ", errorReason : " + error.errorReason;

                        resultAPI = new ResultAPI(
                                -8,
                                ResultAPI.Code.AuthV4VKResponseError,
                                message
                        );
                        break;
                }

                toMainThread(resultAPI, providerLoginListener);
                setProviderLoginListener(null);
            }
        });

        if (!handled) {
            // VK SDK 가 처리하지 않은 결과는 상위 클래스로 넘긴다.
            super.onResult(requestCode, resultCode, data);
        }
    }

    /**
     * Initialization is judged only by whether customInitialize returned a value in the
     * constructor; nothing sets vksdk afterwards.
     */
    private static boolean isVKSdkInitialized() {
        return vksdk != null;
    }

    @Override
    public String getUserToken() {
        return mAccessToken;
    }
}
