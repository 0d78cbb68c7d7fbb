/*
 * Stand-in for the VK SDK's VKSdk. login starts an activity for result (marker action LOGIN_ACTION)
 * with the stand-in's own request code LOGIN_REQUEST_CODE; the host answers it through
 * HiveActivity.onActivityResult, and onActivityResult below signs in the account named by the
 * system property stub.vk.account on RESULT_OK. With no account, or any other result, the login is
 * cancelled (VKError.VK_CANCELED).
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.vk.sdk.api.VKError;

public class VKSdk {
    public static final String LOGIN_ACTION = "stub.vk.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 61992;

    public enum LoginState {
        Unknown,
        LoggedOut,
        Pending,
        LoggedIn
    }

    private VKSdk() {
    }

    public static VKSdk customInitialize(Context context, int appId, String apiVersion) {
        return new VKSdk();
    }

    /** Answers at once: LoggedIn while this process holds a token, LoggedOut otherwise. */
    public static void wakeUpSession(Context context, VKCallback<LoginState> callback) {
        callback.onResult(isLoggedIn() ? LoginState.LoggedIn : LoginState.LoggedOut);
    }

    public static void login(Activity activity, String... scope) {
        activity.startActivityForResult(new Intent(LOGIN_ACTION), LOGIN_REQUEST_CODE);
    }

    public static boolean isLoggedIn() {
        // Any held token counts here; the SDK's isLoggedIn also requires that it has not expired.
        return VKAccessToken.currentToken() != null;
    }

    public static void logout() {
        VKAccessToken.replaceToken(null);
    }

    /** Handles only LOGIN_REQUEST_CODE and returns false for any other request code. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }

        String name = System.getProperty("stub.vk.account");
        if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(name)) {
            VKAccessToken token = new VKAccessToken(name);
            VKAccessToken.replaceToken(token);
            callback.onResult(token);
        } else {
            callback.onError(new VKError(VKError.VK_CANCELED));
        }
        return true;
    }
}
