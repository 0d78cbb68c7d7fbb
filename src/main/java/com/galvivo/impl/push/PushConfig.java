package com.galvivo.impl.push;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.galvivo.Push;
import com.galvivo.R;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers for remote and local push: turns received push data into the Intent that is
 * shown, shows it (notification or wake lock), keeps the sender ids and clears the badge.
 *
 * The push Intent carries the shown values as extras: title, msg, bigmsg, ticker, icon and sound
 * (resource names), active (default, vibrate, sound or non_sound), icon_color, noticeID (the
 * notification id) and, for a remote push, bulk_id.
 */
public class PushConfig {

    /**
     * The wake lock is held for at most 10 seconds.
     */
    private static final long WAKE_LOCK_TIMEOUT = 10000L;
    // The sender ids the current token was requested for, joined with commas.
    private static final String KEY_SENDER_IDS = "push.registered_senderids";

    private PushConfig() {}

    /**
     * Fills the push Intent with the values shown to the user. Null drops the push: push switched
     * off (push.use_push), or the app is in front and remote push is off while running. A kept
     * push is appended to push.received_push as "gcm&lt;noticeID&gt;|".
     */
    public static Intent setReceiveData(Context context, Intent intent) {
        if (intent == null) {
            return null;
        }
        loadProperties(context);
        // A missing setting reads as "true", so push stays on unless it was stored as something
        // other than "true".
        if (!Boolean.parseBoolean(Property.getInstance().getValue(PushKeys.USE_PUSH, "true"))) {
            LoggerImpl.iB(Push.TAG, "[PushConfig] push is off, dropped.");
            return null;
        }
        if (isAppInFront(context) && !Boolean.parseBoolean(Property.getInstance().getValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "true"))) {
            LoggerImpl.iB(Push.TAG, "[PushConfig] remote push while running is off, dropped.");
            return null;
        }
        // A push without a title is shown under the app's label.
        if (TextUtils.isEmpty(intent.getStringExtra("title"))) {
            intent.putExtra("title", appLabel(context));
        }
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Records whether the keyguard was locked when the push arrived.
        intent.putExtra("bScreenLock", keyguardManager != null && keyguardManager.isKeyguardLocked());

        // Only kept pushes are recorded; dropped ones return above. A missing noticeID is recorded
        // as "gcm1".
        addReceivedPush(context, "gcm" + noticeId(intent));
        return intent;
    }

    /**
     * Reads the newer push payload format from the Intent extras: the values come packed as one
     * JSON object in the "data" extra, and each of its members becomes an extra of its own. An
     * Intent without it is returned as it is.
     */
    public static Intent setReceiveDataNew(Context context, Intent intent) {
        String data = intent.getStringExtra("data");
        if (TextUtils.isEmpty(data)) {
            return intent;
        }
        try {
            JSONObject json = new JSONObject(data);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Every member becomes a String extra and overwrites an extra of the same name.
                // For example, {"noticeID": 5} becomes the extra "5", which noticeId() parses
                // back.
                intent.putExtra(key, json.optString(key));
            }
        } catch (Exception e) {
            // Unparsable data is only logged; the Intent goes on with the extras it already had.
            LoggerImpl.wB(Push.TAG, "[PushConfig] setReceiveDataNew : " + e.toString());
        }
        return intent;
    }

    /**
     * Shows the push while the screen is locked.
     */
    public static void startPushWakeLock(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken.
            @SuppressWarnings("deprecation")
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "hive:push");
            // Released by itself after the timeout.
            wakeLock.acquire(WAKE_LOCK_TIMEOUT);
        }
        setPushType(context, intent);
    }

    /**
     * Shows the push as a notification of the type it asks for (every type is shown as a status
     * bar notification here). Tapping it opens the app's launcher activity with the push extras
     * (bulk_id among them). Each shown push raises the badge count the notification carries.
     */
    public static void setPushType(Context context, Intent intent) {
        String packageName = context.getPackageName();
        int noticeId = noticeId(intent);
        String title = intent.getStringExtra("title");
        String msg = intent.getStringExtra("msg");
        String bigmsg = intent.getStringExtra("bigmsg");
        String ticker = intent.getStringExtra("ticker");
        String active = intent.getStringExtra("active");
        if (TextUtils.isEmpty(active)) {
            active = "default";
        }
        Uri sound = soundUri(context, intent.getStringExtra("sound"));
        // default: sound and vibration; vibrate: vibration only; sound: sound only; non_sound:
        // neither. Any other value counts as default.
        boolean playSound = !"vibrate".equals(active) && !"non_sound".equals(active);
        boolean vibrate = !"sound".equals(active) && !"non_sound".equals(active);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // One channel per sound setting, since a channel's sound and vibration are fixed once
            // it is created.
            String channelId = "hive_push_" + active + (sound != null ? "_" + intent.getStringExtra("sound") : "");
            // An existing channel is reused as it is, so changing the settings below does not
            // reach channels already created on a device.
            if (notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        context.getString(R.string.push_channel_name),
                        playSound ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW);
                // A sound channel whose raw resource was not found uses the system notification
                // sound.
                channel.setSound(playSound ? (sound != null ? sound : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)) : null, null);
                channel.enableVibration(vibrate);
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);
            }
            builder = new Notification.Builder(context, channelId);
        } else {
            // Before O, sound and vibration are set on each notification instead of on a channel.
            builder = new Notification.Builder(context);
            int defaults = 0;
            if (playSound) {
                if (sound != null) {
                    builder.setSound(sound);
                } else {
                    defaults |= Notification.DEFAULT_SOUND;
                }
            }
            if (vibrate) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }
            builder.setDefaults(defaults);
        }

        // Every notification built raises the stored badge count by one and broadcasts it. For
        // example, two pushes give 2, until clearBadge.
        builder.setSmallIcon(iconId(context, intent.getStringExtra("icon")))
                .setContentTitle(title)
                .setContentText(msg)
                .setTicker(!TextUtils.isEmpty(ticker) ? ticker : msg)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setNumber(increaseBadge(context));
        if (!TextUtils.isEmpty(bigmsg)) {
            builder.setStyle(new Notification.BigTextStyle().bigText(bigmsg));
        }
        String iconColor = intent.getStringExtra("icon_color");
        if (!TextUtils.isEmpty(iconColor) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // The color is accepted with or without "#": "ff0000" becomes "#ff0000". A value
                // Color cannot parse is only logged and no color is set.
                builder.setColor(Color.parseColor(iconColor.startsWith("#") ? iconColor : "#" + iconColor));
            } catch (IllegalArgumentException e) {
                LoggerImpl.wB(Push.TAG, "[PushConfig] icon_color : " + iconColor);
            }
        }

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            // All push extras, bulk_id among them, reach the launched activity.
            launch.putExtras(intent);
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The request code is noticeId, so a later push with the same id replaces the extras
            // of the earlier PendingIntent. FLAG_IMMUTABLE is set from M on.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(context.getApplicationContext(), noticeId, launch, flags));
        }

        LoggerImpl.iB(Push.TAG, "[PushConfig] notify " + noticeId + " : " + title);
        // A push with the same noticeId replaces the notification already shown.
        notificationManager.notify(noticeId, builder.build());
    }

    /**
     * Sender ids saved by the last successful token request, or null when none were saved.
     */
    public static String[] loadSenderIDs(Context context) {
        loadProperties(context);
        String saved = Property.getInstance().getValue(KEY_SENDER_IDS);
        // null means never saved. "" means an empty list was saved and gives an empty array, and
        // "a,b" gives ["a", "b"].
        if (saved == null) {
            return null;
        }
        return saved.isEmpty() ? new String[0] : saved.split(",");
    }

    public static void saveSenderIDs(Context context, String[] senderIDs) {
        loadProperties(context);
        Property.getInstance().setValue(KEY_SENDER_IDS, senderIDs == null ? null : TextUtils.join(",", Arrays.asList(senderIDs)));
        Property.getInstance().writeProperties(context);
    }

    /**
     * Clears the app icon badge count.
     */
    public static void clearBadge(Context context) {
        loadProperties(context);
        // Both the stored count and the launcher broadcast go back to 0.
        Property.getInstance().setValue(PushKeys.BADGE_COUNT, "0");
        Property.getInstance().writeProperties(context);
        sendBadgeCount(context, 0);
    }

    private static void loadProperties(Context context) {
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }
    }

    /**
     * Whether this app's process is the one in front.
     */
    static boolean isAppInFront(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null process list counts as not in front.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager != null ? activityManager.getRunningAppProcesses() : null;
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the process named exactly after the package is considered.
            if (context.getPackageName().equals(process.processName)) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * Appends one entry ("gcm5", "local3") to push.received_push; PushManager.sendReceivedPushs
     * drains the list.
     */
    static synchronized void addReceivedPush(Context context, String entry) {
        loadProperties(context);
        String received = Property.getInstance().getValue(PushKeys.RECEIVED_PUSH, "");
        // Entries end with "|": "" then "gcm5" then "local3" gives "gcm5|local3|". synchronized
        // keeps concurrent appends in this process from losing an entry.
        Property.getInstance().setValue(PushKeys.RECEIVED_PUSH, received + entry + "|");
        Property.getInstance().writeProperties(context);
    }

    /**
     * The notification id: the "noticeID" extra as an int or a decimal string, 1 when missing.
     */
    private static int noticeId(Intent intent) {
        // noticeID can arrive as an Integer or, from the data JSON, as a String.
        Object value = intent.getExtras() != null ? intent.getExtras().get("noticeID") : null;
        if (value instanceof Integer) {
            return (Integer) value;
        }
        try {
            // A missing extra parses as "null" and fails, so every push without an id shares
            // notification 1.
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * The icon named by the push (drawable, then mipmap), else the SDK's push icon.
     */
    private static int iconId(Context context, String icon) {
        if (!TextUtils.isEmpty(icon)) {
            Resources resources = context.getResources();
            // getIdentifier returns 0 when no resource has that name.
            int id = resources.getIdentifier(icon, "drawable", context.getPackageName());
            if (id == 0) {
                id = resources.getIdentifier(icon, "mipmap", context.getPackageName());
            }
            if (id != 0) {
                return id;
            }
        }
        return R.drawable.hive_push_icon;
    }

    /**
     * The raw resource named by the push as a sound Uri, or null for the default sound.
     */
    private static Uri soundUri(Context context, String sound) {
        if (TextUtils.isEmpty(sound)) {
            return null;
        }
        int id = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
        return id == 0 ? null : Uri.parse("android.resource://" + context.getPackageName() + "/" + id);
    }

    private static String appLabel(Context context) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label != null ? label.toString() : context.getPackageName();
    }

    private static synchronized int increaseBadge(Context context) {
        loadProperties(context);
        int count;
        try {
            // An unparsable stored count restarts at 1.
            count = Integer.parseInt(Property.getInstance().getValue(PushKeys.BADGE_COUNT, "0")) + 1;
        } catch (NumberFormatException e) {
            count = 1;
        }
        Property.getInstance().setValue(PushKeys.BADGE_COUNT, String.valueOf(count));
        Property.getInstance().writeProperties(context);
        sendBadgeCount(context, count);
        return count;
    }

    /**
     * Launchers that keep a badge number of their own listen to this broadcast.
     */
    private static void sendBadgeCount(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launcher activity there is no class name to send, so nothing is broadcast.
        if (launch == null || launch.getComponent() == null) {
            return;
        }
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badge.putExtra("badge_count", count);
        badge.putExtra("badge_count_package_name", context.getPackageName());
        badge.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(badge);
    }
}
