package com.galvivo.impl.push;

import android.content.Context;
import android.content.Intent;

/**
 * Static helpers for remote and local push: turns received push data into the Intent that is
 * shown, shows it (notification or wake lock), keeps the sender ids and clears the badge.
 */
public class PushConfig {

    private PushConfig() {}

    /**
     * Fills the push Intent with the values shown to the user. Null drops the push.
     */
    public static Intent setReceiveData(Context context, Intent intent) {
        return intent;
    }

    /**
     * Reads the newer push payload format from the Intent extras.
     */
    public static Intent setReceiveDataNew(Context context, Intent intent) {
        return intent;
    }

    /**
     * Shows the push while the screen is locked.
     */
    public static void startPushWakeLock(Context context, Intent intent) {
    }

    /**
     * Shows the push as a notification of the type it asks for.
     */
    public static void setPushType(Context context, Intent intent) {
    }

    /**
     * Sender ids saved by the last successful token request, or null when none were saved.
     */
    public static String[] loadSenderIDs(Context context) {
        return null;
    }

    public static void saveSenderIDs(Context context, String[] senderIDs) {
    }

    /**
     * Clears the app icon badge count.
     */
    public static void clearBadge(Context context) {
    }
}
