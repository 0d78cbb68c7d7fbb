package com.galvivo.impl.Provider;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.ProviderImpl;

/**
 * Weibo sign-in is not available on this platform. Login, logout, profile upload and friends
 * all answer AuthV4NotSupportedProviderType with code -2 (on the main thread), like the Apple
 * providers do.
 */
public class ProviderWeiboImpl extends ProviderImpl {

  /**
   * Volatile is needed for the double-checked lock, so a thread that skips the synchronized block
   * never sees a half-built instance.
   */
  private static volatile ProviderWeiboImpl providerWeiboImpl = null;
  public static ProviderWeiboImpl getInstance() {
    // The first check avoids locking on every call; the second stops two threads that both saw
    // null from creating two instances.
    if (null == providerWeiboImpl) {
      synchronized (ProviderWeiboImpl.class) {
        if (null == providerWeiboImpl) {
          providerWeiboImpl = new ProviderWeiboImpl();
        }
      }
    }
    return providerWeiboImpl;
  }

  private ProviderWeiboImpl() {
    super(AuthV4.ProviderType.WEIBO);
  }

  /**
   * Logs the refusal of the named call and returns the result that reports it.
   */
  private static ResultAPI notSupported(String api) {
    String message = "[" + api + "] Weibo is not supported provider.";
    LoggerImpl.wB(AuthV4.TAG, message);
    return new ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, message);
  }

  @Override
  protected void login(final ProviderLoginListener listener) {
    toMainThread(notSupported("Login"), listener);
  }

  @Override
  protected void logout(final ProviderLogoutListener listener) {
    toMainThread(notSupported("Logout"), listener);
  }

  /**
   * Empty, as for the Apple providers: no log and no callback.
   */
  @Override
  protected void logout(final ProviderLogoutListener listener, boolean isReset) {
  }

  @Override
  protected void uploadProfile() {
    // With no listener, the refusal is still logged but nobody is answered.
    this.uploadProfile(null);
  }

  @Override
  protected void uploadProfile(final ProviderUploadProfileListener listener) {
    // The refusal is logged on the calling thread even when there is no listener; only the
    // callback goes to the main thread.
    final ResultAPI result = notSupported("uploadProfile");
    if (listener != null) {
      mainThreadHandler.post(new Runnable() {
        @Override
        public void run() {
          listener.onProviderUploadProfileListener(result);
        }
      });
    }
  }

  @Override
  protected void getFriends(final ProviderFriendsListener listener) {
    final ResultAPI result = notSupported("getFriends");
    if (listener != null) {
      mainThreadHandler.post(new Runnable() {
        @Override
        public void run() {
          // No friend list: null, not empty.
          listener.onProviderFriendsListener(result, null);
        }
      });
    }
  }
}
