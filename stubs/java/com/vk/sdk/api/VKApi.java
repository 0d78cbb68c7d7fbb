/* Stand-in for the VK SDK's VKApi: entry points of the API method groups the code uses. */
package com.vk.sdk.api;

import com.vk.sdk.api.methods.VKApiFriends;
import com.vk.sdk.api.methods.VKApiUsers;

public class VKApi {
    public static VKApiFriends friends() {
        return new VKApiFriends();
    }

    public static VKApiUsers users() {
        return new VKApiUsers();
    }
}
