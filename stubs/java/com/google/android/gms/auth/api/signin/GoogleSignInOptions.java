/*
 * Stand-in for Google Sign-In's GoogleSignInOptions: the scopes and tokens an app asks for. The
 * stand-in account built at sign-in carries exactly what was asked for here.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN;
    static {
        Set<Scope> games = new LinkedHashSet<Scope>();
        games.add(new Scope("https://www.googleapis.com/auth/games_lite"));
        DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(games, false, false);
    }

    final Set<Scope> scopes;
    final boolean idTokenRequested;
    final boolean serverAuthCodeRequested;

    private GoogleSignInOptions(Set<Scope> scopes, boolean idTokenRequested, boolean serverAuthCodeRequested) {
        this.scopes = scopes;
        this.idTokenRequested = idTokenRequested;
        this.serverAuthCodeRequested = serverAuthCodeRequested;
    }

    public Scope[] getScopeArray() {
        return scopes.toArray(new Scope[0]);
    }

    public static final class Builder {
        private final Set<Scope> scopes;
        private boolean idTokenRequested;
        private boolean serverAuthCodeRequested;

        public Builder(GoogleSignInOptions options) {
            scopes = new LinkedHashSet<Scope>(options.scopes);
            idTokenRequested = options.idTokenRequested;
            serverAuthCodeRequested = options.serverAuthCodeRequested;
        }

        public Builder requestEmail() {
            scopes.add(new Scope("email"));
            return this;
        }

        public Builder requestId() {
            scopes.add(new Scope("openid"));
            return this;
        }

        public Builder requestProfile() {
            scopes.add(new Scope("profile"));
            return this;
        }

        /**
         * The server client id is ignored in this stub; the real Builder keeps it for the token
         * request and checks it.
         */
        public Builder requestIdToken(String serverClientId) {
            idTokenRequested = true;
            return this;
        }

        /**
         * The server client id is ignored here, unlike the real Builder, which keeps it.
         */
        public Builder requestServerAuthCode(String serverClientId) {
            serverAuthCodeRequested = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, idTokenRequested, serverAuthCodeRequested);
        }
    }
}
