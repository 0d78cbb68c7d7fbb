/* Stand-in for the VK SDK's VKParameters: the named arguments of an API method. */
package com.vk.sdk.api;

import java.util.LinkedHashMap;

public class VKParameters extends LinkedHashMap<String, Object> {
    public VKParameters() {
    }
}
