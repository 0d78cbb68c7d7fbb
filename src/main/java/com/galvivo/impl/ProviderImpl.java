/*
 * Provides the base for the per-provider sign-in implementations, plus a static entry point that
 * routes login, logout and Android lifecycle events to them. Each subclass instance registers
 * itself in a shared map from its constructor, keyed by provider type. The lifecycle relays
 * iterate that map, so only instances already built receive events. The static login and logout
 * find a provider in the map or through getInstance, delegate to the subclass's abstract method,
 * and post the outcome to the caller's listener on the main thread. Subclasses keep their state in
 * providerInfo and isLoggedIn and announce changes through notifyChangedProviderInfo.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.Provider.ProviderAppleImpl;
import com.galvivo.impl.Provider.ProviderFacebookImpl;
import com.galvivo.impl.Provider.ProviderGoogleImpl;
import com.galvivo.impl.Provider.ProviderHiveImpl;
import com.galvivo.impl.Provider.ProviderQQImpl;
import com.galvivo.impl.Provider.ProviderSignInAppleImpl;
import com.galvivo.impl.Provider.ProviderVKImpl;
import com.galvivo.impl.Provider.ProviderWeChatImpl;
import com.galvivo.impl.Provider.ProviderWeiboImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class ProviderImpl {

    /**
     * Created when the class loads. Every listener result is posted through it, so callers always
     * receive results on the main looper, whatever thread the provider answered on.
     */
    protected static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Each instance owns one info object, and getMyProviderInfo returns this same reference rather
     * than a copy, so callers see later changes.
     */
    protected AuthV4.ProviderInfo providerInfo = new AuthV4.ProviderInfo();
    /**
     * Only subclasses change this flag; the base class just exposes it through isLoggedIn.
     */
    protected boolean isLoggedIn = false;

    /**
     * Filled by the constructor with one entry per type: constructing a second instance of the
     * same type replaces the first in the map.
     */
    private static HashMap<AuthV4.ProviderType, ProviderImpl> providerMap = new HashMap<>();

    /**
     * Every subclass passes its type here, and the instance is added to providerMap at this point,
     * before the subclass constructor body runs.
     */
    protected ProviderImpl(AuthV4.ProviderType providerType) {
        providerInfo.providerType = providerType;

        providerMap.put(providerInfo.providerType, this);
    }

    /**
     * Maps each known type to its subclass's getInstance. A type without a case yields null, which
     * login and logout turn into an AuthV4InvalidProviderType result.
     */
    public static ProviderImpl getInstance(AuthV4.ProviderType providerType) {
        switch (providerType) {
            case HIVE:
                return ProviderHiveImpl.getInstance();

            case FACEBOOK:
                return ProviderFacebookImpl.getInstance();

            case GOOGLE:
                return ProviderGoogleImpl.getInstance();

            case QQ:
                return ProviderQQImpl.getInstance();

            case WEIBO:
                return ProviderWeiboImpl.getInstance();

            case VK:
                return ProviderVKImpl.getInstance();

            case WECHAT:
                return ProviderWeChatImpl.getInstance();

            case APPLE:
                return ProviderAppleImpl.getInstance();

            case SIGNIN_APPLE:
                return ProviderSignInAppleImpl.getInstance();

            default:
                return null;
        }
    }

    /**
     * Reports this provider's info, together with a freshly built default ResultAPI, to the
     * check-provider listener held in AuthV4Impl. Nothing happens when no listener is set.
     */
    protected void notifyChangedProviderInfo() {

        if (AuthV4Impl.checkProviderListener != null) {
            AuthV4Impl.checkProviderListener.onDeviceProviderInfo(new ResultAPI(), providerInfo);
        }
    }

    /**
     * True exactly when notifyChangedProviderInfo would deliver something.
     */
    protected boolean isSetCheckProviderListener() {
        if (AuthV4Impl.checkProviderListener != null) {
            return true;
        }
        return false;
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public AuthV4.ProviderInfo getMyProviderInfo() {
        return providerInfo;
    }

    public AuthV4.ProviderType getMyType() {
        return providerInfo.providerType;
    }

    public String getUserId() {
        return providerInfo.providerUserId;
    }

    public String getAppId() {
        return providerInfo.providerAppId;
    }

    /**
     * The base implementation returns null for any provider that does not override it.
     */
    public String getUserToken() {
        return null;
    }

    /**
     * The abstract operations report through listeners. The static wrappers below re-post those
     * results to the main thread.
     */
    protected abstract void login(ProviderLoginListener listener);

    protected abstract void logout(ProviderLogoutListener listener);
    protected abstract void logout(ProviderLogoutListener listener, boolean isReset);

    protected abstract void getFriends(ProviderFriendsListener listener);

    protected abstract void uploadProfile();
    protected abstract void uploadProfile(ProviderUploadProfileListener listener);

    /*
     * Life-Cycle
     */
    static public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Like the other onActivity relays, this walks only providers already in providerMap, in
        // HashMap order. A provider created after the event does not receive it.
        Iterator<ProviderImpl> iter = providerMap.values().iterator();
        while (iter.hasNext()) {
            ProviderImpl provider = iter.next();

            if (provider == null)
                continue;

            provider.onCreate(savedInstanceState);
        }
    }

    /**
     * The per-provider hooks are empty by default, so a subclass overrides only the events it
     * needs.
     */
    protected void onCreate(Bundle savedInstanceState) {

    }

    static public void onActivityResumed(Activity activity) {
        Iterator<ProviderImpl> iter = providerMap.values().iterator();
        while (iter.hasNext()) {
            ProviderImpl provider = iter.next();

            if (provider == null)
                continue;

            provider.onResume();
        }
    }

    protected void onResume() {

    }

    static public void onActivitySaveInstanceState(Bundle outState) {
        Iterator<ProviderImpl> iter = providerMap.values().iterator();
        while (iter.hasNext()) {
            ProviderImpl provider = iter.next();

            if (provider == null)
                continue;

            provider.onSaveInstanceState(outState);
        }
    }

    protected void onSaveInstanceState(Bundle outState) {

    }

    static public void onActivityStarted() {
        Iterator<ProviderImpl> iter = providerMap.values().iterator();
        while (iter.hasNext()) {
            ProviderImpl provider = iter.next();

            if (provider == null)
                continue;

            provider.onStart();
        }
    }

    protected void onStart() {

    }

    static public void onActivityStopped() {
        Iterator<ProviderImpl> iter = providerMap.values().iterator();
        while (iter.hasNext()) {
            ProviderImpl provider = iter.next();

            if (provider == null)
                continue;

            provider.onStop();
        }
    }

    protected void onStop() {

    }

    static public void onActivityDestroyed() {
        Iterator<ProviderImpl> iter = providerMap.values().iterator();
        while (iter.hasNext()) {
            ProviderImpl provider = iter.next();

            if (provider == null)
                continue;

            provider.onDestroy();
        }
    }

    protected void onDestroy() {
    }

    /**
     * Every registered provider receives every result, whatever the request code, so each onResult
     * override has to check the code itself.
     */
    static public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Iterator<ProviderImpl> iter = providerMap.values().iterator();
        while (iter.hasNext()) {
            ProviderImpl provider = iter.next();

            if (provider == null)
                continue;

            provider.onResult(requestCode, resultCode, data);
        }
    }

    protected void onResult(int requestCode, int resultCode, Intent data) {

    }

    static public void onActivityNewIntent(Intent intent) {
        Iterator<ProviderImpl> iter = providerMap.values().iterator();
        while (iter.hasNext()) {
            ProviderImpl provider = iter.next();

            if (provider == null)
                continue;

            provider.onNewIntent(intent);
        }
    }

    protected void onNewIntent(Intent intent) {

    }

    /*
     * Static methods
     */
    static public void login(AuthV4.ProviderType providerType, final ProviderLoginListener listener) {
        // The registered instance is preferred, and getInstance is the fallback for a type that is
        // not yet in the map.
        ProviderImpl provider = providerMap.get(providerType);

        if (provider == null) {
            provider = ProviderImpl.getInstance(providerType);
        }

        if (provider == null) {
            String message = "[login] this provider type is invalid. : " + providerType;
            LoggerImpl.wB(AuthV4.TAG, message);
            // Even the invalid-type failure is posted rather than called directly, so the listener
            // never runs inside this login call.
            toMainThread(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, message), listener);
            return;
        }

        // Wraps the caller's listener so the provider's result reaches it on the main thread.
        provider.login(new ProviderLoginListener() {
            @Override
            public void onProviderLoginListener(final ResultAPI result) {
                toMainThread(result, listener);
            }
        });
    }

    /**
     * Uses the same lookup, fallback and invalid-type handling as login, with results posted
     * through the logout listener.
     */
    static public void logout(AuthV4.ProviderType providerType, final ProviderLogoutListener listener) {
        ProviderImpl provider = providerMap.get(providerType);

        if (provider == null) {
            provider = ProviderImpl.getInstance(providerType);
        }

        if (provider == null) {
            String message = "[logout] this provider type is invalid. : " + providerType;
            LoggerImpl.wB(AuthV4.TAG, message);
            toMainThread(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, message), listener);
            return;
        }

        provider.logout(new ProviderLogoutListener() {
            @Override
            public void onProviderLogoutListener(final ResultAPI result) {
                toMainThread(result, listener);
            }
        });
    }

    /**
     * Calls logout on each provider that getInstance returns, then posts a default ResultAPI at
     * once, without waiting for those logouts to finish. An exception from any provider stops the
     * loop and is logged, and the call still ends with the same posted result.
     */
    static public void allLogout(final ProviderLogoutListener listener) {
        /*
         * Logs out of every provider; individual results are ignored.
         */
        try{
            AuthV4.ProviderType[] type = AuthV4.ProviderType.values();
            for(AuthV4.ProviderType t : type) {
                ProviderImpl provider = ProviderImpl.getInstance(t);
                if(provider != null) {
                    provider.logout(new ProviderLogoutListener() {
                        @Override
                        public void onProviderLogoutListener(final ResultAPI result) {}
                    });
                }
            }
        }
        catch (Exception e){
            String message = "ProviderImpl all logout exception: "+ e.toString();
            LoggerImpl.wB(AuthV4.TAG, message);
        }

        toMainThread(new ResultAPI(), listener);
    }

    /*
     * helper
     */
    protected static void toMainThread(ResultAPI result, final ProviderLoginListener loginListener) {
        toMainThread(result, loginListener, null);
    }

    protected static void toMainThread(ResultAPI result, final ProviderLogoutListener logoutListener) {
        toMainThread(result, null, logoutListener);
    }

    /**
     * The login listener wins when both are given. With both null, the runnable is still posted
     * but calls nothing.
     */
    private static void toMainThread(final ResultAPI result, final ProviderLoginListener loginListener, final ProviderLogoutListener logoutListener) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {

                if (loginListener != null) {
                    loginListener.onProviderLoginListener(result);
                } else if (logoutListener != null) {
                    logoutListener.onProviderLogoutListener(result);
                }
            }
        });
    }

    /*
     *
     * Listener
     *
     */
    public interface ProviderLoginListener {
        void onProviderLoginListener(ResultAPI result);
    }

    public interface ProviderLogoutListener {
        void onProviderLogoutListener(ResultAPI result);
    }

    public interface ProviderFriendsListener {
        void onProviderFriendsListener(ResultAPI result, List<String> friends);
    }

    public interface ProviderUploadProfileListener {
        void onProviderUploadProfileListener(ResultAPI result);
    }
}
