/*
 * Stand-in for Google Sign-In's GoogleSignInClient. getSignInIntent gives an Intent with the marker
 * action SIGN_IN_ACTION; the host (test or runner) answers it with an activity result, RESULT_OK
 * and that same intent as data, which GoogleSignIn.getSignedInAccountFromIntent then reads.
 * silentSignIn answers at once, without any screen.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public static final String SIGN_IN_ACTION = "stub.google.SIGN_IN";

    final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        GoogleSignIn.options = options;
        return new Intent(SIGN_IN_ACTION);
    }

    /**
     * Sign-in without UI: once the app has signed in and not signed out, the account named by
     * stub.google.account now; otherwise the task fails (status 4, SIGN_IN_REQUIRED).
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        String name = System.getProperty("stub.google.account");
        if (GoogleSignIn.lastSignedIn == null || TextUtils.isEmpty(name)) {
            // A plain Exception, where the real client fails with an ApiException.
            return Tasks.forException(new Exception("4: SIGN_IN_REQUIRED"));
        }
        GoogleSignIn.lastSignedIn = new GoogleSignInAccount(name, options);
        return Tasks.forResult(GoogleSignIn.lastSignedIn);
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastSignedIn = null;
        return Tasks.forResult(null);
    }
}
