/*
 * Stand-in for the VK SDK's VKAccessToken: the token of the local account named by the system
 * property stub.vk.account, user id "vk-<name>" and token "vk-token-<name>". The current token
 * lives only in this process; changing it notifies the started VKAccessTokenTrackers.
 */
package com.vk.sdk;

public class VKAccessToken {
    public String accessToken;
    public String userId;

    private static VKAccessToken current;

    VKAccessToken(String name) {
        this.accessToken = "vk-token-" + name;
        this.userId = "vk-" + name;
    }

    public static VKAccessToken currentToken() {
        return current;
    }

    static void replaceToken(VKAccessToken newToken) {
        VKAccessToken oldToken = current;
        current = newToken;
        VKAccessTokenTracker.notifyChanged(oldToken, newToken);
    }
}
