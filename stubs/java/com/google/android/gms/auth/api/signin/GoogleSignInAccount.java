/*
 * Stand-in for Google Sign-In's GoogleSignInAccount: the local account named by the system
 * property stub.google.account, with id "google-<name>", id token "google-token-<name>" and server
 * auth code "google-authcode-<name>" (each only when the options asked for it), and the e-mail
 * "<name>@google.invalid".
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public class GoogleSignInAccount {
    final String name;
    final Set<Scope> grantedScopes;
    private final boolean hasIdToken;
    private final boolean hasServerAuthCode;

    GoogleSignInAccount(String name, GoogleSignInOptions options) {
        this.name = name;
        this.grantedScopes = options.scopes;
        this.hasIdToken = options.idTokenRequested;
        this.hasServerAuthCode = options.serverAuthCodeRequested;
    }

    public String getId() {
        return "google-" + name;
    }

    public String getIdToken() {
        return hasIdToken ? "google-token-" + name : null;
    }

    public String getServerAuthCode() {
        return hasServerAuthCode ? "google-authcode-" + name : null;
    }

    /** A made-up address under the reserved .invalid domain. */
    public String getEmail() {
        return name + "@google.invalid";
    }

    public String getDisplayName() {
        return name;
    }

    /** A made-up address under the reserved .invalid domain; nothing is fetched from it. */
    public Uri getPhotoUrl() {
        return Uri.parse("https://photos.invalid/google-" + name + ".png");
    }
}
