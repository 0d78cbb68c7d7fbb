/*
 * Persists the registered local pushes as one JSON array string under a single key in an
 * app-private SharedPreferences file. load rebuilds a LinkedHashMap keyed by noticeID, save
 * overwrites the whole array from such a map, and putIntentExtra copies one entry of a map into an
 * Intent. load and save are synchronized on the class, but the lock covers one call only, so a
 * caller's load, change and save is not one step.
 */
package com.galvivo.impl.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galvivo.Push;
import com.galvivo.base.LoggerImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * Keeps the registered local pushes (keyed by noticeID) across runs and copies one of them into
 * the Intent that LocalPushReceiver gets.
 */
public class PushResourceHandler {

    // The pushes are kept as one JSON array, in registration order, in this preference file.
    private static final String PREFERENCES = "hive_push_local";
    private static final String KEY = "local_push";

    private PushResourceHandler() {}

    /**
     * The stored local pushes in registration order; never null.
     */
    public static synchronized LinkedHashMap<String, PushResource> load(Context context) {
        // A new map on each call, so edits to it reach storage only through save.
        LinkedHashMap<String, PushResource> pushData = new LinkedHashMap<String, PushResource>();
        String stored = preferences(context).getString(KEY, null);
        // Nothing saved yet gives an empty map.
        if (stored == null) {
            return pushData;
        }
        // If an entry fails to parse, the entries read before it are still returned.
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Missing fields read as "" or 0. org.json's put drops a key whose value is null,
                // so a null String written by save comes back as "". The key names here must match
                // save, including buckettype, bucketsize and icon_color.
                PushResource pushResource = new PushResource(o.optString("noticeID"), o.optString("title"),
                        o.optString("msg"), o.optString("bigmsg"), o.optString("ticker"), o.optString("pushID"),
                        o.optString("type"), o.optString("icon"), o.optString("sound"), o.optString("active"),
                        o.optString("packageName"), o.optLong("elapsedRealtime"), o.optLong("currentTime"),
                        o.optLong("triggerAtTime"), o.optString("broadcastAction"), o.optInt("buckettype"),
                        o.optInt("bucketsize"), o.optString("bigpicture"), o.optString("icon_color"));
                // With a repeated noticeID the later entry wins but keeps the position of the
                // first.
                pushData.put(pushResource.noticeID, pushResource);
            }
        } catch (JSONException e) {
            LoggerImpl.wB(Push.TAG, "[PushResourceHandler] load : " + e.toString());
        }
        return pushData;
    }

    public static synchronized void save(Context context, LinkedHashMap<String, PushResource> pushData) {
        JSONArray array = new JSONArray();
        try {
            // Array order follows the map's iteration order, which load restores.
            for (PushResource p : pushData.values()) {
                JSONObject o = new JSONObject();
                o.put("noticeID", p.noticeID);
                o.put("title", p.title);
                o.put("msg", p.msg);
                o.put("bigmsg", p.bigmsg);
                o.put("ticker", p.ticker);
                o.put("pushID", p.pushID);
                o.put("type", p.type);
                o.put("icon", p.icon);
                o.put("sound", p.sound);
                o.put("active", p.active);
                o.put("packageName", p.packageName);
                o.put("elapsedRealtime", p.elapsedRealtime);
                o.put("currentTime", p.currentTime);
                o.put("triggerAtTime", p.triggerAtTime);
                o.put("broadcastAction", p.broadcastAction);
                o.put("buckettype", p.bucketType);
                o.put("bucketsize", p.bucketSize);
                o.put("bigpicture", p.bigpicture);
                o.put("icon_color", p.iconColor);
                array.put(o);
            }
        } catch (JSONException e) {
            LoggerImpl.wB(Push.TAG, "[PushResourceHandler] save : " + e.toString());
        }
        // Always replaces the stored array, even with an empty one ("[]"); commit writes
        // synchronously and its result is not checked.
        preferences(context).edit().putString(KEY, array.toString()).commit();
    }

    /**
     * Puts the push stored under noticeID into intent as extras and returns the intent. The extra
     * names are those of a remote push payload, so PushConfig shows both the same way.
     */
    public static Intent putIntentExtra(Intent intent, String noticeID, LinkedHashMap<String, PushResource> pushData) {
        PushResource p = pushData.get(noticeID);
        // For an unknown noticeID the intent is returned untouched.
        if (p == null) {
            return intent;
        }
        intent.putExtra("noticeID", p.noticeID);
        intent.putExtra("title", p.title);
        intent.putExtra("msg", p.msg);
        intent.putExtra("bigmsg", p.bigmsg);
        intent.putExtra("ticker", p.ticker);
        intent.putExtra("pushID", p.pushID);
        intent.putExtra("type", p.type);
        intent.putExtra("icon", p.icon);
        intent.putExtra("sound", p.sound);
        intent.putExtra("active", p.active);
        intent.putExtra("packageName", p.packageName);
        // The timing fields are not copied; the two bucket values go in as int extras.
        intent.putExtra("broadcastAction", p.broadcastAction);
        intent.putExtra("buckettype", p.bucketType);
        intent.putExtra("bucketsize", p.bucketSize);
        intent.putExtra("bigpicture", p.bigpicture);
        intent.putExtra("icon_color", p.iconColor);
        return intent;
    }

    private static SharedPreferences preferences(Context context) {
        // MODE_PRIVATE keeps the file to this app.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
