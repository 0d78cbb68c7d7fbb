package com.galvivo.impl.push;

/**
 * Push token 을 주는 서비스 종류. None is the platform's own push (FCM).
 */
public class ThirdPartyPush {

    public enum Type {
        /**
         * No third-party service; the token comes from FCM.
         */
        None,
        AmazonPush,
        JPush
    }
}
