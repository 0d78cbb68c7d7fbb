/*
 * Stand-in for Google Sign-In's GoogleSignInClient. getSignInIntent gives an Intent with the marker
 * action SIGN_IN_ACTION; the host (test or runner) answers it with an activity result, RESULT_OK
 * and that same intent as data, which GoogleSignIn.getSignedInAccountFromIntent then reads.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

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

    public Task<Void> signOut() {
        GoogleSignIn.lastSignedIn = null;
        return Tasks.forResult(null);
    }
}
