/*
 * Handles the Play Store install-referrer broadcast. It keeps the first context it sees, hands the
 * intent to the analytics layer, and passes the referrer text (or "google" when none is given) to
 * ReferrerService, which stores and sends it.
 */
package com.galvivo.installreferrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.galvivo.Configuration;
import com.galvivo.impl.AnalyticsImpl;

public class MultiReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Hive", "MultiReferrerReceiver.onReceive() called");

        String action = intent.getAction();
        String referrerString = intent.getStringExtra("referrer");

        // Every other action returns here, before any context, analytics or service work is done.
        if(TextUtils.equals("com.android.vending.INSTALL_REFERRER",action)){
            // The context is set only when none is stored yet, so an earlier one is not replaced.
            if(Configuration.getContext()==null) {
                Configuration.setContext(context);
            }
        }else{
            return;
        }

        AnalyticsImpl.getInstance().onReferrerReceive(context,intent);

        // ReferrerService drops empty referrers, so this fallback means an install without
        // referrer data still gets sent.
        if (TextUtils.isEmpty(referrerString)) {
            referrerString = "google";
        }

        Log.i("Hive", "MultiReferrerReceiver.onReceive() referrer data : " + referrerString);

        Intent service = new Intent(context, ReferrerService.class);
        service.putExtra("referrer", referrerString);
        // On Android O and later a background start must use startForegroundService, which obliges
        // ReferrerService to call startForeground; its onCreate does so.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }
}
