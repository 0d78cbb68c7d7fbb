/* Stand-in for the VK SDK's VKAccessTokenTracker: told of every change of the current token. */
package com.vk.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Started trackers stay in one static list and are called in order on the thread that changed the
 * token.
 */
public abstract class VKAccessTokenTracker {
    private static final List<VKAccessTokenTracker> TRACKING = new ArrayList<VKAccessTokenTracker>();

    public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);

    public void startTracking() {
        synchronized (TRACKING) {
            TRACKING.add(this);
        }
    }

    static void notifyChanged(VKAccessToken oldToken, VKAccessToken newToken) {
        List<VKAccessTokenTracker> trackers;
        synchronized (TRACKING) {
            trackers = new ArrayList<VKAccessTokenTracker>(TRACKING);
        }
        for (VKAccessTokenTracker tracker : trackers) {
            tracker.onVKAccessTokenChanged(oldToken, newToken);
        }
    }
}
