package com.galvivo.impl.push;

import android.content.Context;

/**
 * Bridge to a third-party push service (Amazon, JPush). No such service is built into this SDK,
 * so {@link #getInstance} answers null and PushManager skips it.
 */
public class ThirdPartyPushManager {

    private ThirdPartyPushManager() {}

    /**
     * The manager of the third-party push available in this app, or null when there is none.
     */
    public static ThirdPartyPushManager getInstance(Context context) {
        // Always null here, so callers must check for null before resumePush, onResume or onPause.
        return null;
    }

    public void resumePush() {
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
