/*
 * Stand-in for Google Sign-In's GoogleSignIn. The account chosen in the "sign-in screen" is the one
 * named by the system property stub.google.account at the time the result comes back; with none
 * set, or when the result is not the answer to a sign-in intent, the task fails as cancelled
 * (status 12501, SIGN_IN_CANCELLED). The account signed in last stays until the client signs out.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;

public final class GoogleSignIn {
    /** Options of the client whose sign-in intent was handed out last. */
    static GoogleSignInOptions options;
    /** The account of the last sign-in; null after a sign-out. */
    static GoogleSignInAccount lastSignedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = System.getProperty("stub.google.account");
        if (data == null || !GoogleSignInClient.SIGN_IN_ACTION.equals(data.getAction())
                || TextUtils.isEmpty(name) || options == null) {
            // A plain Exception with the status in its message, not the ApiException that Google
            // Sign-In gives.
            return Tasks.forException(new Exception("12501: SIGN_IN_CANCELLED"));
        }
        lastSignedIn = new GoogleSignInAccount(name, options);
        return Tasks.forResult(lastSignedIn);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.grantedScopes.containsAll(Arrays.asList(scopes));
    }
}
