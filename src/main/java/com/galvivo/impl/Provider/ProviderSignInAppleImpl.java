/*
 * Registers the SIGNIN_APPLE provider type with the AuthV4 layer without any backing service.
 * login, logout, uploadProfile and getFriends each log a warning and answer with result value -2
 * and AuthV4NotSupportedProviderType. getInstance creates one shared instance on first use.
 */
package com.galvivo.impl.Provider;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.ProviderImpl;

public class ProviderSignInAppleImpl extends ProviderImpl {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to all threads.
     */
    private static volatile ProviderSignInAppleImpl providerSignInAppleImpl;

    public static ProviderSignInAppleImpl getInstance() {
        if (providerSignInAppleImpl == null) {
            synchronized(ProviderSignInAppleImpl.class) {
                if (providerSignInAppleImpl == null) {
                    providerSignInAppleImpl = new ProviderSignInAppleImpl();
                }
            }
        }
        return providerSignInAppleImpl;
    }

    private ProviderSignInAppleImpl() {
        super(AuthV4.ProviderType.SIGNIN_APPLE);
    }

    /**
     * Unlike uploadProfile and getFriends, login and logout pass the listener to toMainThread with
     * no null check of their own.
     */
    @Override
    protected void login(final ProviderLoginListener listener) {
        LoggerImpl.wB(AuthV4.TAG, "[Login] SignIn_Apple is not supported provider.");
        toMainThread(new ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Login] SignIn_Apple is not supported provider."), listener);
    }

    @Override
    protected void logout(final ProviderLogoutListener listener) {
        LoggerImpl.wB(AuthV4.TAG, "[Logout] SignIn_Apple is not supported provider.");
        toMainThread(new ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Logout] SignIn_Apple is not supported provider."), listener);
    }

    @Override
    protected void logout(final ProviderLogoutListener listener, boolean syncServer) {

    }

    /**
     * Calls the listener form with null, so only the warning is logged.
     */
    @Override
    protected void uploadProfile() {
        uploadProfile(null);
    }

    /**
     * With a null listener only the warning is logged and nothing is posted.
     */
    @Override
    protected void uploadProfile(final ProviderUploadProfileListener listener) {
        LoggerImpl.wB(AuthV4.TAG, "[uploadProfile] SignIn_Apple is not supported provider.");

        if (listener != null) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProviderUploadProfileListener(new ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "[uploadProfile] SignIn_Apple is not supported provider."));
                }
            });
        }
    }

    /**
     * The friends argument is null because this provider never has a list to return.
     */
    @Override
    protected void getFriends(final ProviderFriendsListener listener) {
        LoggerImpl.wB(AuthV4.TAG, "[getFriends] SignIn_Apple is not supported provider.");

        if (listener != null) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProviderFriendsListener(new ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getFriends] SignIn_Apple is not supported provider."), null);
                }
            });
        }
    }

}
