/*
 * Routes an Activity's lifecycle callbacks, results and intents to the SDK's module singletons,
 * and remembers the activity that last delivered onCreate, onResume, onStart or onRestart.
 * onCreate also installs a default crash handler that pauses analytics before passing the crash
 * on. onResume and onNewIntent offer a deep-link URI, taken from the intent data or else from an
 * "action" extra, to PromotionImpl, and strip it from the intent once it is consumed.
 * attachBaseContext turns the configured HIVE language into a Locale for the activity's base
 * context.
 */
package com.galvivo;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvivo.base.Android;
import com.galvivo.base.HiveContextWrapper;
import com.galvivo.base.HiveRemoteLoggerV2;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.WebCookieManager;
import com.galvivo.impl.AnalyticsImpl;
import com.galvivo.impl.AuthImpl;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPImpl;
import com.galvivo.impl.IAPV4Impl;
import com.galvivo.impl.PlatformHelperImpl;
import com.galvivo.impl.PromotionImpl;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.PushImpl;
import com.galvivo.impl.SocialFacebookImpl;
import com.galvivo.impl.SocialHiveImpl;

import java.util.Locale;

/**
 * HIVE core 와 Activity life cycle 동기화
 */
public class HiveActivity {

    // 가장 최근에 life cycle 이벤트를 전달한 activity
    private static Activity recentActivity;
    // The crash handler this class installed, so that a later onCreate does not wrap it again.
    private static Thread.UncaughtExceptionHandler crashHandler;
    /**
     * onPause, onStop and onDestroy never clear this field, so the result can be an activity that
     * is already stopped or destroyed.
     */
    public static Activity getRecentActivity() {return recentActivity;}

    /**
     * HIVE SDK가 사용할 {@code android.content.Context} 설정한다.
     *
     * @param activity {@code android.app.Activity}
     */
    public static void onCreate (Activity activity, final Bundle savedInstanceState) {

        // Set first because the crash handler and the intent check at the end of this method read
        // recentActivity rather than the parameter.
        HiveActivity.recentActivity = activity;

        // An Activity goes into Configuration's activity slot, so Configuration.getContext returns
        // it ahead of any plain Context set earlier.
        Configuration.setContext(activity);
        SocialFacebookImpl.getInstance();
        PushImpl.getInstance().onCreate(activity, activity.getIntent().getExtras());
        ProviderImpl.onActivityCreated(activity, savedInstanceState);
        // Captured before installing, so the new handler chains to whatever default was in place
        // at this moment. If other code replaced the default after ours, a new wrapper is built
        // around that replacement.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler is installed once; a later onCreate finds it in place and leaves it.
        if (crashHandler == null || previousHandler != crashHandler)
            Thread.setDefaultUncaughtExceptionHandler(crashHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Uses recentActivity at crash time, which may differ from the activity passed to
                // this onCreate.
                final AnalyticsImpl analytics = AnalyticsImpl.getInstance();
                if (analytics != null) {
                    analytics.onPause(recentActivity);
                }
                // Without an earlier handler the stack trace is printed and the process is killed.
                // System.exit is only reached if killProcess has not already ended it.
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, ex);
                } else {
                    ex.printStackTrace();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }

            }
        });

        Intent intent = recentActivity.getIntent();
        if (intent!=null && intent.getDataString()!=null) {
            LoggerImpl.iB("MainActivity", "onCreate::intent.getDataString : " + intent.getDataString());
        }
    }

    public static void onResume (Activity activity) {

        // Updated before the fan-out so the modules and the intent check below all receive this
        // activity.
        HiveActivity.recentActivity = activity;

        WebCookieManager.startSync(recentActivity);
        AnalyticsImpl.getInstance().onResume(recentActivity);
        IAPImpl.getInstance().onResume(recentActivity);
        IAPV4Impl.getInstance().onResume(recentActivity);
        Android.updateAdvertisingId(recentActivity);
        PushImpl.getInstance().onResume(recentActivity);
        PromotionImpl.getInstance().onResume(recentActivity);
        HiveRemoteLoggerV2.getInstance().onResume(activity);
        ProviderImpl.onActivityResumed(activity);

        // The data URI takes precedence over the "action" extra. Example: with both present, only
        // the data is processed; if it is consumed, setData(null) clears it, so the next onResume
        // on the same intent finds no data string and processes the "action" extra.
        Intent intent = recentActivity.getIntent();
        if (intent!=null && intent.getDataString()!=null) {
            LoggerImpl.iB("MainActivity", "onResume::intent.getDataString : " + intent.getDataString());
            boolean bResult = PromotionImpl.getInstance().processURI(intent.getDataString());
            if(bResult){ //intent가 promotion에서 사용된것이면 초기화 한다
                intent.setData(null);
            }
        }else if(intent!=null && intent.getStringExtra("action") != null){
            LoggerImpl.iB("MainActivity", "onResume::intent.getStringExtra(\"action\") :" + intent.getStringExtra("action"));
            // Reads the same value as getStringExtra above, through the extras Bundle.
            boolean bResult = PromotionImpl.getInstance().processURI(intent.getExtras().getString("action"));
            if(bResult){ //intent가 promotion에서 사용된것이면 초기화 한다
                intent.removeExtra("action");
            }
        }else{
            LoggerImpl.iB("MainActivity", "onResume::intent has no value");
        }
    }

    public static void onStart (Activity activity) {

        HiveActivity.recentActivity = activity;

        AuthImpl.getInstance().onStart(recentActivity);
        AuthV4Impl.getInstance().onStart(recentActivity);
        IAPV4Impl.getInstance().onStart(activity);
        ProviderImpl.onActivityStarted();
    }

    /**
     * Only records the activity; no module is notified.
     */
    public static void onRestart (Activity activity) {
        HiveActivity.recentActivity = activity;
    }

    /**
     * Counterpart of onResume: cookie sync stops and analytics, IAP and push are paused.
     * recentActivity is left unchanged.
     */
    public static void onPause (Activity activity) {

        AnalyticsImpl.getInstance().onPause(activity);
        IAPImpl.getInstance().onPause(activity);
        IAPV4Impl.getInstance().onPause(activity);
        WebCookieManager.stopSync(activity);
        PushImpl.getInstance().onPause(activity);
    }

    public static void onStop (Activity activity) {

        AuthImpl.getInstance().onStop(activity);
        AuthV4Impl.getInstance().onStop(activity);
        ProviderImpl.onActivityStopped();
    }

    /**
     * Teardown runs only for push, both IAP modules, the provider and AuthV4.
     */
    public static void onDestroy (Activity activity) {

        PushImpl.getInstance().onDestroy(activity);
        IAPImpl.getInstance().onDestroy(activity);
        IAPV4Impl.getInstance().onDestroy(activity);
        ProviderImpl.onActivityDestroyed();
        AuthV4Impl.getInstance().onDestroy(activity);

    }

    /**
     * The language from ConfigurationImpl, which Configuration.setGameLanguage sets, is matched
     * exactly and case-sensitively: "zh-hans" gives SIMPLIFIED_CHINESE, "zh-hant" gives
     * TRADITIONAL_CHINESE, and any other value such as "ko" becomes new Locale("ko").
     */
    public static ContextWrapper attachBaseContext(final Context context) {
        final String language = ConfigurationImpl.getInstance().getHiveLanguage();

        final ContextWrapper contextWrapper;
        if (TextUtils.equals(language, "zh-hans")) {
            contextWrapper = HiveContextWrapper.wrap(context, Locale.SIMPLIFIED_CHINESE);
        } else if (TextUtils.equals(language, "zh-hant")) {
            contextWrapper = HiveContextWrapper.wrap(context, Locale.TRADITIONAL_CHINESE);
        } else {
            contextWrapper = HiveContextWrapper.wrap(context, new Locale(language));
        }

        return contextWrapper;
    }

    public static void onWindowFocusChanged (Activity activity, final boolean hasFocus) {
    }

    public static void onNewIntent (Activity activity, final Intent intent) {

        // The remote logger sees the intent before any promotion URI is removed from it.
        HiveRemoteLoggerV2.getInstance().onNewIntent(intent);
        // Works on the delivered intent rather than the activity's getIntent(), and leaves
        // recentActivity unchanged. The data-then-"action" precedence matches onResume.
        if (intent!=null && intent.getDataString()!=null) {
            LoggerImpl.iB("MainActivity", "onNewIntent::intent.getDataString : " + intent.getDataString());
            boolean bResult = PromotionImpl.getInstance().processURI(intent.getDataString());
            if(bResult){ //intent가 promotion에서 사용된것이면 초기화 한다
                intent.setData(null);
            }
        } else if(intent!=null && intent.getStringExtra("action") != null) {
            LoggerImpl.iB("MainActivity", "onNewIntent::intent.getStringExtra(\"action\") :" + intent.getStringExtra("action"));
            boolean bResult = PromotionImpl.getInstance().processURI(intent.getExtras().getString("action"));
            if(bResult){ //intent가 promotion에서 사용된것이면 초기화 한다
                intent.removeExtra("action");
            }
        } else {
            LoggerImpl.iB("MainActivity", "onNewIntent::intent has no value");
        }
        // Runs after the promotion check, so the provider and push modules get the intent with any
        // consumed data or "action" extra already removed.
        ProviderImpl.onActivityNewIntent(intent);
        PushImpl.getInstance().onNewIntent(activity, intent);
    }

    /**
     * Every listed module receives every result in this fixed order; the request and result codes
     * are passed through unfiltered.
     */
    public static void onActivityResult (Activity activity, int requestCode, int resultCode, Intent data) {

        AuthImpl.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        IAPImpl.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        IAPV4Impl.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        SocialHiveImpl.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        PlatformHelperImpl.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        PromotionImpl.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        ProviderImpl.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the two auth-related modules are forwarded permission results.
     */
    public static void onRequestPermissionsResult (Activity activity, int requestCode, String[] permissions, int[] grantResults) {	
		AuthImpl.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);	
        SocialHiveImpl.getInstance().onRequestPermissionsResult(activity,requestCode, permissions, grantResults);
	}

    /**
     * A configuration change and a multi-window change both only trigger a resize of the promotion
     * view.
     */
    public static void onConfigurationChanged (Activity activity, final android.content.res.Configuration newConfig) {
        PromotionImpl.getInstance().resizePromotionView();
    }

    /**
     * Only the provider writes into the saved-state Bundle; it pairs with the savedInstanceState
     * passed to ProviderImpl in onCreate.
     */
    public static void onSaveInstanceState (Activity activity, Bundle outState) {
        ProviderImpl.onActivitySaveInstanceState(outState);
    }

    public static void onMultiWindowModeChanged (Activity activity,
            boolean isMultiWindow, android.content.res.Configuration newConfig) {
        PromotionImpl.getInstance().resizePromotionView();
    }
}
