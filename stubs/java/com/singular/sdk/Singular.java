/*
 * Stand-in for the Singular SDK's Singular entry point: sends nothing, keeps what it was given in
 * static fields so callers (and tests) can see it.
 */
package com.singular.sdk;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Singular {

    /** The config given to the last init. */
    public static volatile SingularConfig config;
    public static volatile String fcmDeviceToken;
    public static volatile boolean trackingUnder13;
    public static volatile String customUserId;
    /** The referrer the last SingularInstallReceiver got. */
    public static volatile String referrer;
    /** Every event since the process started: the name followed by its arguments. */
    public static final List<List<Object>> events = new CopyOnWriteArrayList<>();

    private Singular() {
    }

    public static boolean init(Context context, SingularConfig singularConfig) {
        config = singularConfig;
        return true;
    }

    public static void setFCMDeviceToken(String token) {
        fcmDeviceToken = token;
    }

    public static void trackingUnder13() {
        trackingUnder13 = true;
    }

    public static boolean event(String name, Object... args) {
        Object[] entry = new Object[args.length + 1];
        entry[0] = name;
        System.arraycopy(args, 0, entry, 1, args.length);
        events.add(Arrays.asList(entry));
        return true;
    }

    public static void setCustomUserId(String userId) {
        customUserId = userId;
    }

    public static void unsetCustomUserId() {
        customUserId = null;
    }
}
