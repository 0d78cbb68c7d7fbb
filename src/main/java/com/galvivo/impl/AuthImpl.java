/*
 * Keeps the Auth v1 session and runs every login path for the game. The public calls check that
 * initialize has run, then either POST a JSON request to the active-user server through
 * requestLogin, or store a one-shot listener field and open HiveInternalActivity with an action
 * that names the page, whose dialog answers through that field. A successful login goes through
 * onLogin, which updates the account and login type, writes them to Property and restores the
 * social cookies; logout and reset go through clearSession. The account, loginType, isInitialize,
 * isEmergencyMode and the listener fields are shared across calls. Every answer to the game is
 * posted to the main thread.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.HiveInternalActivity;
import com.galvivo.PermissionView;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.base.WebCookieManager;
import com.galvivo.impl.auth.LoginCenterSelectDialog;
import com.galvivo.impl.auth.MaintenanceDialog;
import com.galvivo.impl.authv4.AuthV4Network;
import com.galvivo.impl.social.HiveGraph;
import com.galvivo.impl.social.SocialDialog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Auth v1 hub behind the Auth facade: initialize, login (guest, account, login selection),
 * logout, the account, terms, maintenance and the permission view. It also holds the listeners
 * the dialogs of HiveInternalActivity answer to.
 *
 * The session (vid, uid, did, access token) is kept in Property under the auth.* keys, so the
 * next launch's initialize restores it; the social requests read auth.account_vid.
 */
public class AuthImpl {

    // Paths on the active-user server (UrlKeys.ACTIVEUSER): each answers the account
    // {errno, error, vid, uid, did, access_token}.
    /** A new account for this device. */
    static final String PATH_LOGIN_GUEST = "/login/guest";
    /** The stored account, checked with its access token. */
    static final String PATH_LOGIN_AUTO = "/login/auto";
    /** The account of a chosen vid (login selection, bindLogin). */
    static final String PATH_LOGIN_BIND = "/login/bind";
    /** The login-center page (UrlKeys.LOGINCENTER) that lists the accounts to choose from. */
    static final String PATH_LOGIN_CENTER_SELECT = "/select";

    /**
     * Property keys of the stored session. clearSession blanks the first three, but the did
     * survives a logout; only reset blanks it.
     */
    private static final String KEY_VID = "auth.account_vid";
    private static final String KEY_UID = "auth.account_uid";
    private static final String KEY_ACCESS_TOKEN = "auth.access_token";
    private static final String KEY_DID = "auth.did";

    /**
     * The instance is volatile so that with the double-checked locking below, another thread never
     * sees a half-built instance.
     */
    private static volatile AuthImpl instance = null;

    public static AuthImpl getInstance() {
        // The unlocked check skips the lock once the instance exists; the second check, inside the
        // lock, makes two racing first callers create only one instance.
        if (null == instance) {
            synchronized (AuthImpl.class) {
                if (null == instance) {
                    instance = new AuthImpl();
                }
            }
        }
        return instance;
    }

    private AuthImpl() {
    }

    // Listeners of the dialogs HiveInternalActivity opens for Auth v1.
    public SocialDialog.LoginHiveListener socialLoginHiveListener = null;
    /**
     * Each field is replaced when its flow starts and set back to null by its own callback, so a
     * second call before the first is answered takes over the slot from the first listener.
     */
    public SocialDialog.LogoutHiveListener socialLogoutHiveListener = null;
    public DialogInterface.OnDismissListener showTermsDialogListener = null;
    public LoginCenterSelectDialog.LoginCenterSelectDialogListener loginCenterSelectDialogListener = null;

    /**
     * isInitialize is set only by initialize and cleared only by reset; isEmergencyMode is set by
     * setEmergencyMode and cleared by clearSession and reset.
     */
    private boolean isInitialize = false;
    private boolean isEmergencyMode = false;
    /**
     * loginType is null until initialize runs and again after reset, while clearSession sets it to
     * GUEST.
     */
    private Auth.LoginType loginType = null;
    private Auth.Account account = null;

    /*
     * Life-Cycle (HiveActivity)
     */
    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Facebook's login activity answers here; nothing else hands it to SocialFacebookImpl.
        SocialFacebookImpl.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    /*
     * API
     */
    public boolean getIsInitialize() {
        return isInitialize;
    }

    /**
     * Restores the stored session (if any), starts analytics and push, and answers with the
     * restored state: authorized with login type AUTO when a session is stored, else GUEST.
     */
    public void initialize(final Auth.AuthInitializeListener listener, Map<String, Object> extraParams) {
        // clearSession stores empty strings rather than removing keys, so the isEmpty checks below
        // treat a logged-out store as holding no session.
        Property property = Property.getInstance();
        String vid = property.getValue(KEY_VID);
        String accessToken = property.getValue(KEY_ACCESS_TOKEN);
        String did = property.getValue(KEY_DID);

        // Both the vid and the token are needed; for example, after a logout the vid is "", so
        // account stays null, loginType is GUEST and a later AUTO login is refused. The uid is not
        // checked.
        boolean isAuthorized = !TextUtils.isEmpty(vid) && !TextUtils.isEmpty(accessToken);
        account = isAuthorized ? new Auth.Account(vid, property.getValue(KEY_UID), did, accessToken) : null;
        loginType = isAuthorized ? Auth.LoginType.AUTO : Auth.LoginType.GUEST;
        // This is set synchronously, before the posted answer, so a login call made right after
        // initialize returns already passes the check.
        isInitialize = true;
        if (isAuthorized) {
            // This is the same cookie step onLogin takes, so a restored session and a fresh login
            // leave the same social cookies.
            HiveGraph.restoreCookie();
        }

        final Auth.AuthInitResult initResult = new Auth.AuthInitResult(isAuthorized, loginType, did, false, null, null);
        // Analytics and push are started on the main thread before the listener hears back, and
        // again on each later initialize call.
        toMain(new Runnable() {
            @Override
            public void run() {
                AnalyticsImpl.getInstance().initialize();
                AnalyticsImpl.getInstance().initializeTrackers();
                PushImpl.getInstance().initialize(null);
                if (listener != null) {
                    listener.onAuthInitialize(new ResultAPI(), initResult);
                }
            }
        });
    }

    public Auth.LoginType getLoginType() {
        return loginType;
    }

    /**
     * GUEST and AUTO ask the active-user server; ACCOUNT opens the Hive login page
     * (SocialHiveLogin); SELECT opens the login center with this device's recent accounts.
     */
    public void login(final Auth.LoginType loginType, final Auth.AuthLoginListener listener) {
        // Every public entry that requires initialize answers AuthV4NotInitialized the same way,
        // posted to the main thread rather than returned.
        if (!isInitialize) {
            answerLogin(listener, notInitialized(), loginType, null, null);
            return;
        }

        switch (loginType) {
            case GUEST:
                // A guest login sends only appid and did, so the server keys the new account to
                // this device's did.
                requestLogin(PATH_LOGIN_GUEST, sessionRequest(null), Auth.LoginType.GUEST, listener);
                break;

            case AUTO:
                // AUTO needs an account that initialize restored or an earlier login in this run
                // set.
                if (account == null) {
                    answerLogin(listener, new ResultAPI(ResultAPI.Code.CommonInvalidParameter, "no stored account for AUTO login."), loginType, null, null);
                } else if (isEmergencyMode) {
                    // The servers are not asked: the stored account is used as it is.
                    onLogin(Auth.LoginType.AUTO, account, listener);
                } else {
                    // This sends the stored vid and access token as well, for the server to check.
                    requestLogin(PATH_LOGIN_AUTO, sessionRequest(account), Auth.LoginType.AUTO, listener);
                }
                break;

            case ACCOUNT:
                // The field is set before the page opens so the page has somewhere to answer; a
                // failure is passed on with its own result and no account, and the session is left
                // as it was.
                socialLoginHiveListener = new SocialDialog.LoginHiveListener() {
                    @Override
                    public void onLoginHive(ResultAPI result, JSONObject loginData) {
                        socialLoginHiveListener = null;
                        if (!result.isSuccess() || loginData == null) {
                            answerLogin(listener, result, Auth.LoginType.ACCOUNT, null, null);
                            return;
                        }
                        onLogin(Auth.LoginType.ACCOUNT, accountOf(loginData), listener);
                    }
                };
                startInternalActivity("SocialHiveLogin", null);
                break;

            case SELECT:
                // With no current or select data, the page lists this device's recent accounts.
                showLoginCenter(null, null, listener);
                break;
        }
    }

    /**
     * The login center with the two accounts the game gives (the current one and the one to
     * switch to); the chosen one logs in.
     */
    public void showLoginSelection(Map<String, Object> customPages, Map<String, Object> extraParams, Auth.AuthLoginListener listener) {
        if (!isInitialize) {
            answerLogin(listener, notInitialized(), Auth.LoginType.SELECT, null, null);
            return;
        }
        showLoginCenter(customPages, extraParams, listener);
    }

    /**
     * Logs in as the given vid (one the game got from a login selection).
     */
    public void bindLogin(String authToken, Auth.AuthLoginListener listener) {
        if (!isInitialize) {
            // The token is sent as the vid of a bind request, and the answer is reported as a
            // SELECT login.
            answerLogin(listener, notInitialized(), Auth.LoginType.SELECT, null, null);
            return;
        }
        requestLogin(PATH_LOGIN_BIND, bindRequest(authToken), Auth.LoginType.SELECT, listener);
    }

    /**
     * The Hive logout page (SocialHiveLogout), then the stored session is cleared.
     */
    public void logout(final Auth.AuthLogoutListener listener) {
        if (!isInitialize) {
            answerLogout(listener, notInitialized());
            return;
        }
        // The session is cleared only when the page reports success; on failure the stored account
        // stays and is still reported by getAccount.
        socialLogoutHiveListener = new SocialDialog.LogoutHiveListener() {
            @Override
            public void onLogoutHive(ResultAPI result) {
                socialLogoutHiveListener = null;
                if (result.isSuccess()) {
                    clearSession();
                }
                answerLogout(listener, result);
            }
        };
        startInternalActivity("SocialHiveLogout", null);
    }

    public Auth.Account getAccount() {
        return account;
    }

    /**
     * The terms page (review url from get-agreement) in TermsDialog; answers when it closes.
     */
    public void showTerms(final Auth.AuthShowTermsListener listener) {
        // This is the one public flow here that runs without the isInitialize check.
        AuthV4Network.getInstance().provisionGetAgreement(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse httpResponse) {
                // On a transport failure the response is built from the result, so response.result
                // carries that failure to the listener.
                final AuthV4Network.ResponseProvisionGetAgreement response = result.isSuccess()
                        ? new AuthV4Network.ResponseProvisionGetAgreement(httpResponse)
                        : new AuthV4Network.ResponseProvisionGetAgreement(result);
                if (!response.isSuccess()) {
                    answerTerms(listener, response.result);
                    return;
                }
                // The listener is in place before the activity starts, and the answer is always a
                // success once the dialog closes.
                showTermsDialogListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showTermsDialogListener = null;
                        answerTerms(listener, new ResultAPI());
                    }
                };
                // This intent is handed to startInternalActivity, which sets the action on it, so
                // the reviewUrl extra travels with it.
                Intent intent = new Intent(Configuration.getContext(), HiveInternalActivity.class);
                intent.putExtra("reviewUrl", response.reviewUrl);
                startInternalActivity("TermsDialogV1", intent);
            }
        });
    }

    /**
     * The maintenance list of the provision server; its first entry is answered, in
     * MaintenanceDialog first when isShow (then the answer comes when it closes, with the action
     * of the button that closed it).
     */
    public void checkMaintenance(final boolean isShow, final Auth.AuthMaintenanceListener listener) {
        if (!isInitialize) {
            answerMaintenance(listener, notInitialized(), null);
            return;
        }
        AuthV4Network.getInstance().provisionMaintenance(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse httpResponse) {
                final AuthV4Network.ResponseProvisionMaintenance response = result.isSuccess()
                        ? new AuthV4Network.ResponseProvisionMaintenance(httpResponse)
                        : new AuthV4Network.ResponseProvisionMaintenance(result);
                // A successful reply with an empty list is answered with a success and null info,
                // which is how the game learns there is no maintenance.
                if (!response.isSuccess() || response.maintenanceInfoList.isEmpty()) {
                    answerMaintenance(listener, response.result, null);
                    return;
                }
                // Only the first entry is used; any later ones are ignored.
                final AuthV4.AuthV4MaintenanceInfo infoV4 = response.maintenanceInfoList.get(0);
                final Auth.AuthMaintenanceInfo info = maintenanceInfoOf(infoV4);
                if (!isShow) {
                    answerMaintenance(listener, response.result, info);
                    return;
                }
                // The dialog is built and shown on the main thread, as Android views require; the
                // HTTP answer arrives on HttpClient's worker thread.
                toMain(new Runnable() {
                    @Override
                    public void run() {
                        new MaintenanceDialog(Configuration.getContext(), infoV4, new MaintenanceDialog.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                answerMaintenance(listener, response.result, info);
                            }

                            @Override
                            public void onDismissWithButtonAction(DialogInterface dialog, Auth.AuthMaintenanceActionType actionType) {
                                // The action of the button the user pressed replaces the action
                                // the server sent before the info is answered.
                                info.action = actionType;
                                answerMaintenance(listener, response.result, info);
                            }
                        }).show();
                    }
                });
            }
        });
    }

    public void requestPermissionViewData(PermissionView.PermissionViewDataListener listener) {
        PermissionViewImpl.getInstance().requestPermissionViewData(listener);
    }

    /**
     * Forgets the session, the did and the emergency mode; initialize has to run again.
     */
    public void reset() {
        // clearSession already wrote the store, so the did blanked after it needs a second write.
        clearSession();
        Property.getInstance().setValue(KEY_DID, "");
        Property.getInstance().writeProperties();
        // Unlike clearSession, loginType goes back to null, and every gated call is refused until
        // initialize runs again.
        loginType = null;
        isInitialize = false;
        isEmergencyMode = false;
    }

    public void setFacebookPermission(List<String> permissionList) {
        ConfigurationImpl.getInstance().setFacebookPermissions(permissionList);
    }

    /**
     * While the servers cannot be reached, AUTO login uses the stored account without asking
     * them. Only possible after initialize with a stored account.
     */
    public boolean setEmergencyMode() {
        // Any failed precondition both returns false and switches the mode off, so a call before
        // initialize or without an account leaves AUTO going to the server.
        isEmergencyMode = isInitialize && account != null;
        return isEmergencyMode;
    }

    /*
     * Login steps
     */
    private void showLoginCenter(Map<String, Object> currentData, Map<String, Object> selectData, final Auth.AuthLoginListener listener) {
        // The page answers with the chosen vid, which is then logged in through the same bind
        // request bindLogin uses.
        loginCenterSelectDialogListener = new LoginCenterSelectDialog.LoginCenterSelectDialogListener() {
            @Override
            public void onLoginCenterSelect(ResultAPI result, String selectedVid) {
                loginCenterSelectDialogListener = null;
                if (!result.isSuccess() || TextUtils.isEmpty(selectedVid)) {
                    answerLogin(listener, result, Auth.LoginType.SELECT, null, null);
                    return;
                }
                requestLogin(PATH_LOGIN_BIND, bindRequest(selectedVid), Auth.LoginType.SELECT, listener);
            }
        };

        // Form fields of the login-center page: the device, and the accounts to choose between
        // (none: the device's recent accounts).
        StringBuilder postData = new StringBuilder();
        // The values are URL-encoded for a form body; a missing did becomes "did=" through encode.
        postData.append("appid=").append(encode(Configuration.getAppId()));
        postData.append("&did=").append(encode(Property.getInstance().getValue(KEY_DID)));
        if (currentData != null) {
            // Each map is turned into JSON text first, then URL-encoded as one form value.
            postData.append("&current_data=").append(encode(new JSONObject(currentData).toString()));
        }
        if (selectData != null) {
            postData.append("&select_data=").append(encode(new JSONObject(selectData).toString()));
        }

        Intent intent = new Intent(Configuration.getContext(), HiveInternalActivity.class);
        // The page address is the login-center base URL plus "/select".
        intent.putExtra("recentSelectAccountUrl", UrlManager.getInstance().getUrl(UrlManager.UrlKeys.LOGINCENTER) + PATH_LOGIN_CENTER_SELECT);
        intent.putExtra("postData", postData.toString());
        startInternalActivity("AuthLoginCenterSelectDialog", intent);
    }

    /**
     * The did defaults to "" when it is not stored. If a put throws, the exception is printed and
     * the partly filled request is still sent.
     */
    private JSONObject sessionRequest(Auth.Account stored) {
        JSONObject request = new JSONObject();
        try {
            request.put("appid", Configuration.getAppId());
            request.put("did", Property.getInstance().getValue(KEY_DID, ""));
            if (stored != null) {
                request.put("vid", stored.vid);
                request.put("access_token", stored.accessToken);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * A bind request carries the guest fields plus the chosen vid, and no access token.
     */
    private JSONObject bindRequest(String vid) {
        JSONObject request = sessionRequest(null);
        try {
            request.put("vid", vid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * HttpClient(url) defaults to POST, and the non-empty body is sent as JSON. Its default retry
     * sends the request once more on a transport failure. The listener runs on HttpClient's worker
     * thread; answerLogin moves the answer to the main thread.
     */
    private void requestLogin(String path, JSONObject request, final Auth.LoginType type, final Auth.AuthLoginListener listener) {
        String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + path;
        new HttpClient(url).requestHttp(request.toString(), new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                // A transport failure leaves the session untouched and reports the current account
                // as the previous one.
                if (!result.isSuccess()) {
                    answerLogin(listener, result, type, null, account);
                    return;
                }
                try {
                    // The HTTP status is not looked at; the body decides. A body that is not JSON,
                    // such as an HTML error page, throws here and is answered as
                    // AuthV4InvalidResponseData.
                    JSONObject json = new JSONObject(response.content);
                    // A missing errno defaults to -1, so only an explicit 0 counts as success.
                    if (json.optInt("errno", -1) != 0) {
                        answerLogin(listener, new ResultAPI(ResultAPI.Code.AuthV4ServerResponseError, json.optString("error")), type, null, account);
                        return;
                    }
                    onLogin(type, accountOf(json), listener);
                } catch (Exception e) {
                    LoggerImpl.wB(Auth.TAG, "login response: " + e);
                    answerLogin(listener, new ResultAPI(ResultAPI.Code.AuthV4InvalidResponseData, "invalid login response: " + response.content), type, null, account);
                }
            }
        });
    }

    /**
     * A successful login: the account becomes the session (stored, with the social cookies).
     */
    private void onLogin(Auth.LoginType type, Auth.Account loggedIn, Auth.AuthLoginListener listener) {
        // The earlier account is captured before it is replaced so the listener gets both the new
        // and the previous one.
        Auth.Account previous = account;
        account = loggedIn;
        loginType = type;

        Property property = Property.getInstance();
        property.setValue(KEY_VID, loggedIn.vid);
        property.setValue(KEY_UID, loggedIn.uid);
        property.setValue(KEY_ACCESS_TOKEN, loggedIn.accessToken);
        // When the server returns no did, the stored one is kept; accountOf has already copied it
        // into the account.
        if (!TextUtils.isEmpty(loggedIn.did)) {
            property.setValue(KEY_DID, loggedIn.did);
        }
        // One write saves all the values set above together.
        property.writeProperties();
        HiveGraph.restoreCookie();

        answerLogin(listener, new ResultAPI(), type, loggedIn, previous);
    }

    /**
     * The did is kept here, so a later guest login still sends this device's did. Expiring the
     * cookies uses WebCookieManager.removeCookie on the social domain.
     */
    private void clearSession() {
        account = null;
        loginType = Auth.LoginType.GUEST;
        isEmergencyMode = false;
        Property property = Property.getInstance();
        property.setValue(KEY_VID, "");
        property.setValue(KEY_UID, "");
        property.setValue(KEY_ACCESS_TOKEN, "");
        property.writeProperties();
        WebCookieManager.removeCookie(HiveGraph.PEPPERMINT_QPYOU_COOKIE_URL);
    }

    private static Auth.Account accountOf(JSONObject json) {
        // A missing did yields null here and an empty one "", and both fall back to the stored
        // did; missing vid, uid or token become "".
        String did = json.optString("did", null);
        if (TextUtils.isEmpty(did)) {
            did = Property.getInstance().getValue(KEY_DID);
        }
        return new Auth.Account(json.optString("vid"), json.optString("uid"), did, json.optString("access_token"));
    }

    private static Auth.AuthMaintenanceInfo maintenanceInfoOf(AuthV4.AuthV4MaintenanceInfo infoV4) {
        // The v4 action is matched to the v1 type by its value, and a missing action stays null.
        Auth.AuthMaintenanceActionType action = infoV4.action != null ? Auth.AuthMaintenanceActionType.findValue(infoV4.action.getValue()) : null;
        // Without extra buttons the constructor without a button list is used; otherwise each
        // button's action is converted the same way.
        if (infoV4.exButtons == null) {
            return new Auth.AuthMaintenanceInfo(infoV4.title, infoV4.message, infoV4.button, action, infoV4.url, infoV4.remainingTime);
        }
        List<Auth.AuthMaintenanceExtraButton> exButtons = new ArrayList<>();
        for (AuthV4.AuthV4MaintenanceExtraButton button : infoV4.exButtons) {
            exButtons.add(new Auth.AuthMaintenanceExtraButton(
                    button.action != null ? Auth.AuthMaintenanceActionType.findValue(button.action.getValue()) : null,
                    button.url, button.button));
        }
        return new Auth.AuthMaintenanceInfo(infoV4.title, infoV4.message, infoV4.button, action, infoV4.url, infoV4.remainingTime, exButtons);
    }

    /**
     * A null value is encoded as "", and an encoding failure also gives "".
     */
    private static String encode(String value) {
        try {
            return java.net.URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A given intent is reused so its extras reach the activity; FLAG_ACTIVITY_NEW_TASK is needed
     * because the start comes from a Context, not an Activity.
     */
    private static void startInternalActivity(final String action, final Intent given) {
        toMain(new Runnable() {
            @Override
            public void run() {
                Intent intent = given != null ? given : new Intent(Configuration.getContext(), HiveInternalActivity.class);
                intent.setAction(action);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Configuration.getContext().startActivity(intent);
            }
        });
    }

    private static ResultAPI notInitialized() {
        return new ResultAPI(ResultAPI.Code.AuthV4NotInitialized, "Auth is not initialized. Call initialize first.");
    }

    /*
     * Answers, on the main thread
     */
    private static void toMain(Runnable runnable) {
        // Posting always defers the runnable, even from the main thread, so every answer arrives
        // after the calling method has returned.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void answerLogin(final Auth.AuthLoginListener listener, final ResultAPI result, final Auth.LoginType type, final Auth.Account current, final Auth.Account previous) {
        // With a null listener nothing is posted; a login still updates and stores the session.
        if (listener == null) return;
        toMain(new Runnable() {
            @Override
            public void run() {
                listener.onAuthLogin(result, type, current, previous);
            }
        });
    }

    private static void answerLogout(final Auth.AuthLogoutListener listener, final ResultAPI result) {
        if (listener == null) return;
        toMain(new Runnable() {
            @Override
            public void run() {
                listener.onAuthLogout(result);
            }
        });
    }

    private static void answerTerms(final Auth.AuthShowTermsListener listener, final ResultAPI result) {
        if (listener == null) return;
        toMain(new Runnable() {
            @Override
            public void run() {
                listener.onAuthShowTerms(result);
            }
        });
    }

    private static void answerMaintenance(final Auth.AuthMaintenanceListener listener, final ResultAPI result, final Auth.AuthMaintenanceInfo info) {
        if (listener == null) return;
        toMain(new Runnable() {
            @Override
            public void run() {
                listener.onAuthMaintenance(result, info);
            }
        });
    }
}
