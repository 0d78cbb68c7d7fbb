/*
 * Handles incoming Firebase Cloud Messaging messages: a data payload is copied into an Intent, run
 * through PushConfig.setReceiveDataNew and then PushConfig.setReceiveData, and the Intent they
 * return decides what happens next. That result may stop processing, starts either a push wake
 * lock or setPushType, and, when it names a broadcast action, is rebroadcast within this app's
 * package. A notification payload is only logged.
 */
package com.galvivo.impl.push.fcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galvivo.Configuration;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.push.PushConfig;

import java.util.Iterator;

public class MessagingService extends FirebaseMessagingService {
	private static final String TAG = "FirebaseMsgService";
	
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LoggerImpl.dB(TAG, "From: " + remoteMessage.getFrom());
        
        // Configuration's context is preferred; the service's own application context is the
        // fallback when none has been set.
        Context context = Configuration.getContext();
        if(context == null) {
        	context = this.getApplicationContext();
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            LoggerImpl.dB(TAG, "Message data payload: " + remoteMessage.getData());

            // Every data entry becomes an extra under the same key, so PushConfig reads the payload
            // as Intent extras: a string, or an int for a listed key whose value is an int.
            Iterator<String> iterator = remoteMessage.getData().keySet().iterator();
            Intent intent =new Intent();
            while(iterator.hasNext()) {
            	String key = iterator.next();
            	String value = remoteMessage.getData().get(key);
            	LoggerImpl.iB(TAG, key + " = " + value);
	        	// isDigitsOnly rejects signs, so "-3" stays a string; an empty value or one past
	        	// int range such as "9999999999" passes that check but fails parseInt, and the
	        	// catch lets it fall through to the string extra below.
	        	if(isNumericStringAttr(key) && TextUtils.isDigitsOnly(value)) {
	        		try {
	        			intent.putExtra(key,Integer.parseInt(value));
	        			continue;
	        		} catch(NumberFormatException e) {
	        		}
	        	}
	        	intent.putExtra(key, remoteMessage.getData().get(key));
            }
            intent.putExtra("isRemotePush", true);

            // A numeric payload noticeID is shifted by 1000000, e.g. "25" becomes 1000025; when it
            // is missing or not numeric, getStringExtra returns null or parseInt fails and 1100001
            // stays. The int then replaces the string extra under the same key.
            int noticeId = 1100001;
            try {
            	noticeId = Integer.parseInt(intent.getStringExtra("noticeID")) + 1000000;
            } catch(Exception e) {
            }
            intent.putExtra("noticeID", noticeId);

            Intent intentSend = PushConfig.setReceiveData(context, PushConfig.setReceiveDataNew(context, intent));

            // A null result ends handling, as does isRemotePushOperation set to false; a result
            // without that extra goes on, since it defaults to true.
            if(intentSend == null ) return;
            if(!intentSend.getBooleanExtra("isRemotePushOperation", true)) return;

            if(intentSend.getBooleanExtra("bScreenLock", false)) {
	        	LoggerImpl.iB(TAG, "startPushWakeLock");
            	PushConfig.startPushWakeLock(context, intentSend);
            } else {
	        	LoggerImpl.iB(TAG, "setPushType");
	            PushConfig.setPushType(context, intentSend);
            }

			if(TextUtils.isEmpty(intentSend.getStringExtra("broadcastAction")) == false) {
				LoggerImpl.iB(TAG, "start broadcasting");
				Intent broadCast = new Intent(intentSend.getStringExtra("broadcastAction"));
				broadCast.putExtras(intentSend);
				// Limits delivery to receivers in this app's package; the broadcast carries every
				// extra of the processed Intent.
				broadCast.setPackage(context.getPackageName());
				LoggerImpl.iB(TAG, "context.getPackageName() : " + context.getPackageName());
				context.sendBroadcast(broadCast);
			}
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            LoggerImpl.dB(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
    
    /**
     * Keys listed here are put as int extras when their value is an int.
     */
    private boolean isNumericStringAttr(String key) {

		if(TextUtils.equals(key, "buckettype")) {
			return true;
		}
		if(TextUtils.equals(key, "bucketsize")) {
			return true;
		}
    	
		return false;
    }
}
