/*
 * Keeps one shared push controller for the process, built on the first getInstance(Context) call.
 * Construction reads the push, sound and vibration switches, re-arms every stored local push,
 * resumes the third-party push manager and hands any pending received-push IDs to the main thread.
 * Local pushes live in a map persisted by PushResourceHandler and keyed by the push ID as text.
 * Each push is scheduled with AlarmManager through a broadcast PendingIntent to LocalPushReceiver
 * whose request code is that ID, so unRegisterLocalpush can rebuild a matching PendingIntent to
 * cancel it. Until the first instance exists, getInstance() returns null and onResume and onPause
 * do nothing.
 */
package com.galvivo.impl.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.Promotion;
import com.galvivo.Push;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.impl.PromotionImpl;
import com.galvivo.impl.PushImpl;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManager {
    /**
     * getInstance(Context) sets this once. Later calls return it whatever context they pass.
     */
    private static PushManager mPush = null;
    private static ThirdPartyPushManager thirdPartyPushManager;
    /**
     * These defaults stay in force until loadConfig overwrites them from stored properties. bPush
     * gates both getRegisterdId and the scheduling of local pushes.
     */
    private static boolean bPushSound = true;
    private static boolean bPushVibration = true;
    private static boolean bPush = true;
    /**
     * The constructor stores the application context here, which lives as long as the process, not
     * the caller's context.
     */
    public Context context = null;

    private PushManager(Context context) {
        this.context = context.getApplicationContext();
        // loadConfig runs first, so the switches are set and stored alarms are re-armed before
        // third-party push is resumed.
        loadConfig(this.context);

        thirdPartyPushManager = ThirdPartyPushManager.getInstance(context);
        if (thirdPartyPushManager != null) {
            thirdPartyPushManager.resumePush();
        }
        // This runs last and does nothing if no engagement listener is set yet.
        sendReceivedPushs(context);
    }

    /**
     * Only the first call uses the context. Every later call returns the existing instance.
     */
    public static PushManager getInstance(Context context) {
        LoggerImpl.iB(Push.TAG, "PushManager.getInstance(context)");
        if (mPush == null) {
            synchronized (PushManager.class) {
                mPush = new PushManager(context);
            }
        }

        return mPush;
    }

    /**
     * This returns null until getInstance(Context) has built the instance.
     */
    public static PushManager getInstance() {
        return mPush;
    }

    /**
     * The ID and its timestamp are written to disk before registerToken(Type.None) runs. None is
     * the type whose ID getRegisterdId reads from REGID_FCM.
     */
    public void fcmRegistered(String registeredId) {
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(this.context);
        }

        Property.getInstance().setValue(PushKeys.REGID_FCM, registeredId);
        Property.getInstance().setValue(PushKeys.FCM_REGISTRATION_DATE, String.valueOf(System.currentTimeMillis()));
        Property.getInstance().writeProperties(this.context);
        PushImpl.getInstance().registerToken(ThirdPartyPush.Type.None);
    }

    public void thirdPartyRegistered(String registeredId, ThirdPartyPush.Type type) {
        PushImpl.getInstance().registerToken(type);
    }

    /**
     * Returns "" when no ID is stored for a known type. It returns null when push is switched off
     * or the type is not listed.
     */
    public String getRegisterdId(ThirdPartyPush.Type type) {
        if (bPush) {
            switch (type) {
                case None:
                    return Property.getInstance().getValue(PushKeys.REGID_FCM, "");
                case AmazonPush:
                    return Property.getInstance().getValue(PushKeys.REGID_AMAZON, "");
                case JPush:
                    return Property.getInstance().getValue(PushKeys.REGID_JPUSH, "");
                default:
                    return null;
            }
        }

        return null;
    }

    /**
     * If noticeID is missing or not an int, the exception is logged and pushID stays 1. Missing
     * strings become "", and missing numbers use the defaults: after 0, buckettype 0, bucketsize
     * 1. For example, {"noticeID":7,"after":60} schedules push 7 to fire 60 seconds later.
     */
    public synchronized void registerLocalpush(final JSONObject jsonPushData) {
        LoggerImpl.iB(Push.TAG, "registerLocalpush (jsonPushData) : " + jsonPushData);
        if (jsonPushData == null) {
            return;
        }
        int pushID = 1;
        try {
            pushID = jsonPushData.getInt("noticeID");
        } catch (JSONException e) {
            LoggerImpl.iB(Push.TAG, "registerLocalpush JSONObject param Exception : " + jsonPushData.toString());
            LoggerImpl.iB(Push.TAG, e.toString());
        }
        registerLocalpush(pushID,
                jsonPushData.optString("title"),
                jsonPushData.optString("msg"),
                jsonPushData.optString("bigmsg"),
                jsonPushData.optString("ticker"),
                jsonPushData.optString("type"),
                jsonPushData.optString("icon"),
                jsonPushData.optString("sound"),
                jsonPushData.optString("active"),
                jsonPushData.optLong("after", 0),
                jsonPushData.optString("broadcastAction"),
                jsonPushData.optInt("buckettype", 0),
                jsonPushData.optInt("bucketsize", 1),
                jsonPushData.optString("bigpicture"),
                jsonPushData.optString("icon_color"));
    }

    private synchronized void registerLocalpush(int pushID, final String title, final String msg, final String bigmsg,
                                                final String ticker, final String
                                                        type,
                                                final String icon, final String sound,
                                                final String active, final long after, final String broadcastAction,
                                                final int bucketType,
                                                final int bucketSize, final String bigpicture, final String
                                                        iconColor) {
        LoggerImpl.iB(Push.TAG, "registerLocalpush start : " + pushID);

        // With push switched off, nothing is stored or scheduled.
        if (!bPush) {
            return;
        }

        Intent localIntent = new Intent(this.context.getApplicationContext(), LocalPushReceiver.class);

        long elapsedRealtime = SystemClock.elapsedRealtime();
        long currentTime = System.currentTimeMillis();
        // after is taken in seconds, so after = 60 gives triggerAtTime = 60000 ms.
        long triggerAtTime = after * 1000;

        // This is a load, change and save cycle. Registering an ID that is already stored replaces
        // its entry.
        LinkedHashMap<String, PushResource> pushData = PushResourceHandler.load(this.context.getApplicationContext
                ());
        // Both clocks are stored. elapsedRealtime serves the alarm below, and currentTime lets
        // loadConfig re-arm by wall clock later.
        pushData.put(String.valueOf(pushID),
                new PushResource(String.valueOf(pushID),
                        title,
                        msg,
                        bigmsg,
                        ticker,
                        String.valueOf(pushID),
                        type,
                        icon,
                        sound,
                        active,
                        this.context.getPackageName(),
                        elapsedRealtime,
                        currentTime, triggerAtTime, broadcastAction, bucketType, bucketSize, bigpicture, iconColor));
        PushResourceHandler.save(this.context.getApplicationContext(), pushData);
        // The extras come from the map entry for this ID, so the entry must be added first.
        localIntent = PushResourceHandler.putIntentExtra(localIntent, String.valueOf(pushID), pushData);

        // The request code is pushID and the flag is FLAG_UPDATE_CURRENT. Registering the same ID
        // again updates the extras of the same PendingIntent, and AlarmManager replaces the
        // earlier alarm for that PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(this.context.getApplicationContext(), pushID, localIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) this.context.getApplicationContext().getSystemService(Context
                .ALARM_SERVICE);
        // The trigger is on the boot-relative clock. With elapsedRealtime 500000 and triggerAtTime
        // 60000, the alarm fires at 560000. API 23 and above uses the exact call that also fires
        // in idle mode; older levels use set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedRealtime +
                    triggerAtTime, pi);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedRealtime + triggerAtTime, pi);
        }
    }

    /**
     * PendingIntent matching ignores extras, so an Intent with the same component and request code
     * finds the alarm set by registerLocalpush. Removing an unknown ID from the map changes
     * nothing, but the map is still saved.
     */
    public synchronized void unRegisterLocalpush(int pushID) {
        LoggerImpl.iB(Push.TAG, "unRegisterLocalpush start : " + pushID);

        Intent localIntent = new Intent(this.context.getApplicationContext(), LocalPushReceiver.class);

        PendingIntent pi = PendingIntent.getBroadcast(this.context.getApplicationContext(), pushID, localIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

        LinkedHashMap<String, PushResource> pushData = PushResourceHandler.load(this.context.getApplicationContext());
        pushData.remove(String.valueOf(pushID));
        PushResourceHandler.save(this.context.getApplicationContext(), pushData);

        alarmManager.cancel(pi);
    }

    /**
     * Each stored entry is cancelled through unRegisterLocalpush, which loads and saves the store
     * again per entry. Calling it is allowed because Java monitors are reentrant. A pushID that is
     * not numeric makes Integer.valueOf throw NumberFormatException.
     */
    public synchronized void unRegisterAllLocalpush() {
        LoggerImpl.iB(Push.TAG, "unRegisterAllLocalpush start");
        LinkedHashMap<String, PushResource> pushData = PushResourceHandler.load(this.context.getApplicationContext());

        Iterator<PushResource> iterator = pushData.values().iterator();

        while (iterator.hasNext()) {
            PushResource pushResource = iterator.next();
            unRegisterLocalpush(Integer.valueOf(pushResource.pushID));
        }
    }

    /**
     * Being static synchronized, this locks the class, not the instance.
     */
    protected static synchronized void sendReceivedPushs(final Context context) {
        LoggerImpl.iB(Push.TAG, "sendReceivedPushs");
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        Promotion.EngagementListener engagementListener = PromotionImpl.getInstance().getEngagementListener();
        if (engagementListener == null) {
            LoggerImpl.iB(Push.TAG, "engagementListener is null");
            // Returning here leaves RECEIVED_PUSH untouched, so the IDs are still there for a
            // later call.
            return;
        }

        String receivedPushIDs = Property.getInstance().getValue(PushKeys.RECEIVED_PUSH);
        LoggerImpl.iB(Push.TAG, "receivedPushIDs : " + receivedPushIDs);

        // A null value or one with only whitespace means there is nothing to deliver.
        if (receivedPushIDs == null || receivedPushIDs.trim().length() < 1) {
            return;
        }
        // The key is cleared and written before any token is parsed, so each stored ID is handled
        // at most once, even if its parse fails.
        Property.getInstance().setValue(PushKeys.RECEIVED_PUSH, "");
        Property.getInstance().writeProperties(Configuration.getContext());

        // A token starting with "gcm" drops 3 characters, so "gcm12" gives ID 12. Any other token
        // drops 5, so "xxxxx34" gives 34. remainedPush is the number of tokens still left:
        // "gcm12|gcm13" gives remain 1 and then 0.
        StringTokenizer stringTokenizer = new StringTokenizer(receivedPushIDs, "|");
        int pushID = -1;
        boolean isGCM = false;

        int remainedPush;
        while (stringTokenizer.hasMoreElements()) {
            try {
                String token = stringTokenizer.nextToken();
                if (token.startsWith("gcm")) {
                    isGCM = true;
                    pushID = Integer.valueOf(token.substring(3));
                } else {
                    isGCM = false;
                    pushID = Integer.valueOf(token.substring(5));
                }
                remainedPush = stringTokenizer.countTokens();
            } catch (Exception e) {
                e.printStackTrace();
                LoggerImpl.iB(Push.TAG, "Received PushID Error. : " + pushID);
                pushID = -1;
                remainedPush = -1;
            }
            if (engagementListener != null) {
                // The values are copied into final locals because each Runnable runs later on the
                // main thread, after the loop has moved on to the next token.
                final int pushIDFinal = pushID;
                final int remainedPushFinal = remainedPush;

                if (isGCM) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            JSONObject sendObject = new JSONObject();
                            try {
                                sendObject.put("pushid", pushIDFinal);
                                sendObject.put("remain", remainedPushFinal);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            PromotionImpl.getInstance().getEngagementListener();
                        }
                    });
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            JSONObject sendObject = new JSONObject();
                            try {
                                sendObject.put("pushid", pushIDFinal);
                                sendObject.put("remain", remainedPushFinal);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            PromotionImpl.getInstance().getEngagementListener();
                        }
                    });
                }
            } else {
                LoggerImpl.iB(Push.TAG, "CallbackHandler does not Exist.");
            }
        }
    }

    /**
     * Reads the on/off switches, treating a missing key or any exception as true. It then re-arms
     * every stored local push at its original wall-clock time.
     */
    private void loadConfig(final Context context) {

        LoggerImpl.iB("Push", "loadConfig");

        try {
            if (!Property.getInstance().isLoaded()) {
                Property.getInstance().loadProperties(Configuration.getContext());
            }
            String strIsPush = Property.getInstance().getValue(PushKeys.USE_PUSH);
            String strIsSound = Property.getInstance().getValue(PushKeys.USE_SOUND);
            String strIsVib = Property.getInstance().getValue(PushKeys.USE_VIBRATION);
            // parseBoolean returns true only for "true" in any case, so any other stored text,
            // such as "yes", turns the switch off.
            bPush = strIsPush == null ? true : Boolean.parseBoolean(strIsPush);
            bPushSound = strIsSound == null ? true : Boolean.parseBoolean(strIsSound);
            bPushVibration = strIsVib == null ? true : Boolean.parseBoolean(strIsVib);

        } catch (Exception e) {
            e.printStackTrace();
            bPush = true;
            bPushSound = true;
            bPushVibration = true;
        }

        LoggerImpl.iB("Push", "isPush + isSound + isVib : " + bPush + " " + bPushSound + " " + bPushVibration);

        LinkedHashMap<String, PushResource> pushData = PushResourceHandler.load(context.getApplicationContext());

        // re-arm alarms for every stored local push
        for (PushResource pushResource : pushData.values()) {
            Intent intent = new Intent(context.getApplicationContext(), LocalPushReceiver.class);
            intent = PushResourceHandler.putIntentExtra(intent, pushResource.noticeID, pushData);

            // The request code parsed from noticeID matches the pushID used in registerLocalpush.
            // Re-arming therefore updates that PendingIntent instead of adding a second alarm.
            PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(),
                    Integer.parseInt(pushResource.noticeID),
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService
                    (Context.ALARM_SERVICE);
            // The wall-clock time of registration is the base, since elapsedRealtime restarts near
            // zero after a reboot. A target already in the past fires right away. This path always
            // uses inexact set, whatever the API level.
            alarmManager.set(AlarmManager.RTC_WAKEUP, pushResource.currentTime + pushResource
                    .triggerAtTime,
                    pi);
        }

        PushResourceHandler.save(context.getApplicationContext(), pushData);
    }

    /**
     * Nothing is stored on first run, so this returns true and records the locale unless both
     * current values are null. After a true result the new pair is saved, so the next call returns
     * false until the locale changes again.
     */
    public boolean isLanguageChanged() {
        LoggerImpl.iB(Push.TAG, "isChangedLanguage");
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        String storedLanguage = Property.getInstance().getValue(PushKeys.LANGUAGE);
        String storedCountry = Property.getInstance().getValue(PushKeys.COUNTRY);
        String language = Android.getLanguage();
        String country = Android.getCountry();
        LoggerImpl.iB(Push.TAG, "isChangedLanguage - storedLanguage : " + storedLanguage);
        LoggerImpl.iB(Push.TAG, "isChangedLanguage - storedCountry : " + storedCountry);
        LoggerImpl.iB(Push.TAG, "isChangedLanguage - language : " + language);
        LoggerImpl.iB(Push.TAG, "isChangedLanguage - country : " + country);

        if (TextUtils.equals(storedLanguage, language) && TextUtils.equals(storedCountry, country)) {
            LoggerImpl.iB(Push.TAG, "isLanguageChanged : false");
            return false;
        } else {
            Property.getInstance().setValue(PushKeys.LANGUAGE, language);
            Property.getInstance().setValue(PushKeys.COUNTRY, country);
            LoggerImpl.iB(Push.TAG, "isLanguageChanged : true");

            Property.getInstance().writeProperties(Configuration.getContext());
            return true;
        }
    }

    /**
     * This does nothing until a PushManager has been built, since thirdPartyPushManager is set only
     * in the constructor.
     */
    public static void onResume() {
        if (thirdPartyPushManager != null) {
            thirdPartyPushManager.onResume();
        }
    }

    /**
     * Like onResume, this does nothing until the constructor has set thirdPartyPushManager.
     */
    public static void onPause() {
        if (thirdPartyPushManager != null) {
            thirdPartyPushManager.onPause();
        }
    }

}
