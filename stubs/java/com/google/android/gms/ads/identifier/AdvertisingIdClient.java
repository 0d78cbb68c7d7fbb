/*
 * Stand-in for Play services' AdvertisingIdClient: there is no advertising id here, so the id is
 * null and ad tracking is not limited.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    /**
     * Unlike Play services, this never throws, even on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        return new Info(null, false);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
