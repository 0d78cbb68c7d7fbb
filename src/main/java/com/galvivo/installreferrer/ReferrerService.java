/*
 * Persists an install referrer and reports it to the server on an IntentService worker thread.
 * MultiReferrerReceiver starts it with a "referrer" extra. On Android O and later onCreate first
 * promotes the service to the foreground. onHandleIntent stores the value as "auth.referrer" and
 * then calls SendToReferrer, whose callback records "auth.is_sent_referrer" = "true" only on full
 * success. Both steps load Property lazily and write it explicitly only when autosave is off.
 */
package com.galvivo.installreferrer;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Property;
import com.galvivo.impl.auth.Provision;

public class ReferrerService extends IntentService {

    /**
     * Android creates services through a public no-argument constructor, which fixes the worker
     * thread name.
     */
    public ReferrerService() {
        super("HiveReferrerService");
    }

    public ReferrerService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)getSystemService(
                NOTIFICATION_SERVICE);
            String channelId = "HIVE_SERVICE";
            // IMPORTANCE_NONE together with PRIORITY_MIN below keeps the notification that
            // foreground mode requires as unobtrusive as the platform allows.
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_NONE);
            notificationManager.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, channelId)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setAutoCancel(true)
                .build();
            // This must run soon after startForegroundService; otherwise the system stops the app.
            // The notification id is derived from the class's simple name, so it is the same on
            // every start.
            startForeground(this.getClass().getSimpleName().hashCode(), notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("Hive", "ReferrerService onHandleIntent");
        String referrerString = intent.getStringExtra("referrer");

        // An empty extra returns before Property is touched, so a previously stored referrer is
        // not overwritten.
        if (TextUtils.isEmpty(referrerString)) {
            Log.w("Hive", "ReferrerService - referrer is empty");
            return;
        }

        Context context = getApplicationContext();

        // Loading before setValue means that a later writeProperties keeps the existing keys
        // rather than writing only this one.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }
        Property.getInstance().setValue("auth.referrer", referrerString);

        // When autosave is on, persisting is left to Property; otherwise the value is written
        // here, before the network request starts.
        if (!Property.getInstance().isAutosave()) {
            Property.getInstance().writeProperties(context);
        }

        SendToReferrer(context);
    }

    /**
     * Static so it can be called without a service instance; the captured context is used later by
     * the callback to load and write Property.
     */
    public static void SendToReferrer(final Context context) {
        Log.i("Hive", "request Send Referrer");
        Provision.getInstance().referrer(
                new HttpClient.HttpRequestListener() {
                    @Override
                    public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                        // Failure is checked at two levels: the API result first, then the errno
                        // parsed from the response body. Only errno 0 sets the sent flag, so any
                        // failure leaves "auth.is_sent_referrer" unchanged.
                        if (resultApi.isSuccess()) {
                            Provision.ResponseReferrer responseReferrer = new Provision.ResponseReferrer(response.content);
                            if (responseReferrer.errno == 0) {
                                // The callback may run after the service is gone, so Property is
                                // loaded again if needed before the flag is set.
                                if (!Property.getInstance().isLoaded()) {
                                    Property.getInstance().loadProperties(context);
                                }
                                Property.getInstance().setValue("auth.is_sent_referrer", "true");
                                if (!Property.getInstance().isAutosave()) {
                                    Property.getInstance().writeProperties(context);
                                }
                                Log.i("Hive", "Send Referrer success");
                            } else {
                                Log.w("Hive","Send Referrer failed : " + responseReferrer.error);
                            }
                        } else {
                            Log.w("Hive","Send Referrer failed : " + resultApi.toString());
                        }
                    }
                }
        );
    }
}
