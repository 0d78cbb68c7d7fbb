/*
 * Stand-in for the Facebook SDK's AccessToken: the token of the local account the login stand-in
 * signed in (user id "facebook-<name>", token "facebook-token-<name>"), kept as the current one
 * until LoginManager.logOut.
 */
package com.facebook;

public class AccessToken {
    private static AccessToken current = null;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        // Held in memory only; the SDK also persists it.
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
