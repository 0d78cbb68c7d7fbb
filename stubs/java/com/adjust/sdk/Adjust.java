/*
 * Stand-in for the Adjust SDK's Adjust entry point: sends nothing, keeps what it was given in
 * static fields so callers (and tests) can see it.
 */
package com.adjust.sdk;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {

    /** The config given to the last onCreate. */
    public static volatile AdjustConfig config;
    public static volatile String pushToken;
    /** True between onResume and onPause. */
    public static volatile boolean resumed;
    /** The referrer the last AdjustReferrerReceiver got. */
    public static volatile String referrer;
    /** Every event tracked since the process started, in order. */
    public static final List<AdjustEvent> trackedEvents = new CopyOnWriteArrayList<>();

    private Adjust() {
    }

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void setPushToken(String token, Context context) {
        pushToken = token;
    }

    public static void trackEvent(AdjustEvent event) {
        trackedEvents.add(event);
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }
}
