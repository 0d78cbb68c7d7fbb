/*
 * Stand-in for the Facebook SDK's LoginManager. logIn starts the "login screen" for result
 * (marker action LOGIN_ACTION, the login request code); the host answers it, and the result handed
 * to the CallbackManager signs in the local account named by the system property
 * stub.facebook.account at that moment, or cancels when none is set or the screen was cancelled.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String LOGIN_ACTION = "stub.facebook.LOGIN";

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Another CallbackManager fails with ClassCastException here, where the SDK throws
     * FacebookException.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).registerCallback(CallbackManager.RequestCodeOffset.Login.toRequestCode(), new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                String name = System.getProperty("stub.facebook.account");
                if (resultCode != Activity.RESULT_OK || data == null || !LOGIN_ACTION.equals(data.getAction()) || TextUtils.isEmpty(name)) {
                    callback.onCancel();
                    return true;
                }
                AccessToken token = new AccessToken("facebook-token-" + name, "facebook-" + name);
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(LOGIN_ACTION);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, CallbackManager.RequestCodeOffset.Login.toRequestCode());
    }

    public void logOut() {
        // The SDK also clears the current profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
