package com.galvivo.impl.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvivo.Push;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;

import java.util.LinkedHashMap;

/**
 * Receives the alarm of a local push registered by PushManager and shows it.
 */
public class LocalPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // noticeID is the key under which the push was stored in PushResourceHandler.
        String noticeID = intent.getStringExtra("noticeID");
        LoggerImpl.iB(Push.TAG, "[LocalPushReceiver] onReceive : " + noticeID);

        // The alarm has fired: the push is no longer re-armed on the next start.
        LinkedHashMap<String, PushResource> pushData = PushResourceHandler.load(context);
        pushData.remove(noticeID);
        PushResourceHandler.save(context, pushData);

        // The receiver can run in a fresh process where Property has not been loaded yet.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }
        if (PushConfig.isAppInFront(context)
                && !Boolean.parseBoolean(Property.getInstance().getValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "true"))) {
            LoggerImpl.iB(Push.TAG, "[LocalPushReceiver] local push while running is off, not shown.");
            return;
        }

        // The "local" prefix keeps these entries apart from the "gcm" entries of remote pushes in
        // push.received_push.
        PushConfig.addReceivedPush(context, "local" + noticeID);
        PushConfig.setPushType(context, intent);
    }
}
