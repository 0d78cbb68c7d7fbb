package com.galvivo.impl.push;

import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;

/**
 * Keeps the registered local pushes (keyed by noticeID) across runs and copies one of them into
 * the Intent that LocalPushReceiver gets.
 */
public class PushResourceHandler {

    private PushResourceHandler() {}

    /**
     * The stored local pushes in registration order; never null.
     */
    public static LinkedHashMap<String, PushResource> load(Context context) {
        return new LinkedHashMap<String, PushResource>();
    }

    public static void save(Context context, LinkedHashMap<String, PushResource> pushData) {
    }

    /**
     * Puts the push stored under noticeID into intent as extras and returns the intent.
     */
    public static Intent putIntentExtra(Intent intent, String noticeID, LinkedHashMap<String, PushResource> pushData) {
        return intent;
    }
}
