/*
 * Stand-in for the QQ SDK's Tencent. login starts an activity for result (marker action
 * LOGIN_ACTION) with QQ's login request code REQUEST_LOGIN (11101); the host answers it through
 * HiveActivity.onActivityResult, and onActivityResultData signs in the account named by the system
 * property stub.qq.account on RESULT_OK (open id "qq-<name>", token "qq-token-<name>") and calls the
 * listener's onComplete. With no account, or any other result, it calls onCancel.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final String LOGIN_ACTION = "stub.qq.LOGIN";
    public static final int REQUEST_LOGIN = 11101;

    /** The instance whose login is waiting for its activity result. */
    private static Tencent loginInstance;

    private final QQToken qqToken;

    private Tencent(String appId) {
        qqToken = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        // A new instance on every call; the SDK keeps one instance per app id.
        return new Tencent(appId);
    }

    public boolean isSessionValid() {
        // Only checks that a token is held; the SDK also checks that it has not expired.
        return qqToken.getAccessToken() != null;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        loginInstance = this;
        activity.startActivityForResult(new Intent(LOGIN_ACTION), REQUEST_LOGIN);
        return 0;
    }

    public void logout(Context context) {
        qqToken.setOpenId(null);
        qqToken.setAccessToken(null, null);
    }

    public QQToken getQQToken() {
        return qqToken;
    }

    /** Handles only REQUEST_LOGIN and returns false for any other request code. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }

        String name = System.getProperty("stub.qq.account");
        if (resultCode != Activity.RESULT_OK || TextUtils.isEmpty(name) || loginInstance == null) {
            listener.onCancel();
            return true;
        }

        String openId = "qq-" + name;
        String accessToken = "qq-token-" + name;
        loginInstance.qqToken.setOpenId(openId);
        loginInstance.qqToken.setAccessToken(accessToken, "7776000");

        JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("openid", openId);
            response.put("access_token", accessToken);
            response.put("expires_in", 7776000);
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.toString(), null));
            return true;
        }
        listener.onComplete(response);
        return true;
    }
}
