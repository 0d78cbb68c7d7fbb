/*
 * Declares the Apple sign-in provider as a lazily created singleton whose login, logout, profile
 * upload and friends request all refuse the work. Each refusal logs a warning and reports a -2
 * result with AuthV4NotSupportedProviderType. Login and logout pass that result through
 * toMainThread, while uploadProfile and getFriends post it on mainThreadHandler only when a
 * listener is given.
 */
package com.galvivo.impl.Provider;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.ProviderImpl;

public class ProviderAppleImpl extends ProviderImpl {

  private static volatile ProviderAppleImpl providerAppleImpl = null;
  /**
   * Double-checked locking: because the field is volatile, the unlocked first check sees a fully
   * built instance. The second check inside the lock stops two threads that both saw null from
   * creating two instances.
   */
  public static ProviderAppleImpl getInstance() {
    if (null == providerAppleImpl) {
      synchronized (ProviderAppleImpl.class) {
        if (null == providerAppleImpl) {
          providerAppleImpl = new ProviderAppleImpl();
        }
      }
    }
    return providerAppleImpl;
  }

  private ProviderAppleImpl() {
    super(AuthV4.ProviderType.APPLE);
  }

  @Override
  protected void login(final ProviderLoginListener listener) {
    LoggerImpl.wB(AuthV4.TAG, "[Login] Apple is not supported provider.");
    toMainThread(new ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Login] Apple is not supported provider."), listener);
  }

  @Override
  protected void logout(final ProviderLogoutListener listener) {
    LoggerImpl.wB(AuthV4.TAG, "[Logout] Apple is not supported provider.");
    toMainThread(new ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Logout] Apple is not supported provider."), listener);
  }

  @Override
  protected void logout(final ProviderLogoutListener listener, boolean withdraw) {

  }

  @Override
  protected void uploadProfile() {
    // With a null listener this call only logs the warning, and no result is reported to anyone.
    this.uploadProfile(null);
  }

  @Override
  protected void uploadProfile(final ProviderUploadProfileListener listener) {
    LoggerImpl.wB(AuthV4.TAG, "[uploadProfile] Apple is not supported provider.");
    if (listener != null) {
      mainThreadHandler.post(new Runnable() {
        @Override
        public void run() {
          listener.onProviderUploadProfileListener(new ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "[uploadProfile] Apple is not supported provider."));
        }
      });
    }
  }

  @Override
  protected void getFriends(final ProviderFriendsListener listener) {
    LoggerImpl.wB(AuthV4.TAG, "[getFriends] Apple is not supported provider.");
    if (listener != null) {
      mainThreadHandler.post(new Runnable() {
        @Override
        public void run() {
          listener.onProviderFriendsListener(new ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getFriends] Apple is not supported provider."), null);
        }
      });
    }
  }
}
