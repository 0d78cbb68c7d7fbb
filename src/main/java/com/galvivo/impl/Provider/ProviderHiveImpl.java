/*
 * Signs in to the membership service through a web page and reports the outcome to the provider
 * layer. login collects app, device and session values into a JSON body. It then, on
 * mainThreadHandler, opens HiveInternalActivity with the membership login URL and that body, and
 * publishes a callback in loginListener. Success is judged from the uid, session and member
 * session that must be in Property when the web view finishes. logout clears those keys and the
 * membership cookie. uploadProfile sends the stored nickname and image, getUserToken returns the
 * stored session, and friend lookup is refused.
 */
package com.galvivo.impl.Provider;

import android.content.Intent;
import android.text.TextUtils;

import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.Const;
import com.galvivo.HiveInternalActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.base.WebCookieManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.authv4.AuthV4Network;
import com.galvivo.impl.authv4.AuthV4WebViewDialog;
import com.galvivo.impl.authv4.ProfileNetwork;
import com.galvivo.impl.social.HiveGraph;

import org.json.JSONObject;

public class ProviderHiveImpl  extends ProviderImpl {
  
  private static volatile ProviderHiveImpl providerHiveImpl = null;
  /**
   * The callback is not put into the Intent; it is exposed through this field instead. Each login
   * call replaces it, and nothing here clears it.
   */
  public AuthV4WebViewDialog.AuthV4WebViewDialogListener loginListener = null;
  
  public static ProviderHiveImpl getInstance() {
    if (null == providerHiveImpl) {
			synchronized (ProviderHiveImpl.class) {
				if (null == providerHiveImpl) {
          providerHiveImpl = new ProviderHiveImpl();
				}	
			}	
    }
    return providerHiveImpl;
  }

  private ProviderHiveImpl() {
    super(AuthV4.ProviderType.HIVE);
  }

  @Override
  protected void login(final ProviderLoginListener listener) {
    
    LoggerImpl.iB(AuthV4.TAG, "[Provider HIVE] Login");

    AuthV4.PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();
    String member_session = Property.getInstance().getValue("authv4.hive_member_session");
    // An empty or missing member session is sent as the literal "init".
    if (TextUtils.isEmpty(member_session)) {
      member_session = "init";
    }
    String did = Property.getInstance().getValue("authv4.did");

    JSONObjectCI object = new JSONObjectCI();
    try {
      // Each value goes through AuthV4Network.checkNull, except player_id, which becomes
      // JSONObject.NULL when getPlayerInfo returns null.
      object.put("appid", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getAppId()));
      object.put("did", AuthV4Network.checkNull(did));
      object.put("sdk_version", AuthV4Network.checkNull(Const.HIVE_SDK_VERSION));
      object.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
      object.put("os_api_level", AuthV4Network.checkNull(String.valueOf(Android.getOSVersionCode())));
      object.put("os", "A");
      object.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
      object.put("country", AuthV4Network.checkNull(Android.getCountry()));
      object.put("game_language", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getHiveLanguage()));
      object.put("player_id", playerInfo != null ? playerInfo.playerId : JSONObject.NULL);
      object.put("member", AuthV4Network.checkNull(member_session));
      
      String message = "[Provider HIVE] Login, post data. \n\n" + object.toString(4) + "\n\n";
      LoggerImpl.d(AuthV4.TAG, message);
    } catch (Exception e) {
      String message = "[Provider HIVE] Login, invalid post data. " + e.toString();
      LoggerImpl.wB(AuthV4.TAG, message);
      
      toMainThread(new ResultAPI(ResultAPI.INVALID_PARAMETER, ResultAPI.Code.AuthV4HIVEInvalidParam, message), listener);
      return;
    }
    
    final String postData = object.toString();
    // The Intent is built and started in a Runnable posted on mainThreadHandler. login returns
    // before the user acts, and the outcome arrives later through loginListener.
    mainThreadHandler.post(new Runnable() {
      @Override
      public void run() {
        Intent intent = new Intent(Configuration.getContext(), HiveInternalActivity.class);
        intent.setAction("AuthV4WebViewDialogHiveLogin");
        intent.putExtra("url", UrlManager.getInstance().getUrl(UrlManager.UrlKeys.MEMBERSHIP) + "/main/login");
        intent.putExtra("postData", postData);
        intent.putExtra("scheme", "");
        intent.putExtra("host", "");
        intent.putExtra("closeButtonType", AuthV4WebViewDialog.CloseButtonType.TYPE_CIRCLE);
        
        // Assigned before startActivity, so the callback is in place before the login screen can
        // finish.
        loginListener = new AuthV4WebViewDialog.AuthV4WebViewDialogListener() {
          
          @Override
          public void onWebViewFinish(String url) {

            // The url argument plays no part in the decision; success needs all three Property
            // values to be non-empty. For example, a stored uid with an empty session still yields
            // -6 AuthV4HIVECancel.
            String uid = Property.getInstance().getValue("authv4.hive_uid");
            String session = Property.getInstance().getValue("authv4.hive_session");
            String member_session = Property.getInstance().getValue("authv4.hive_member_session");
            
            ResultAPI result;
            if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(session) || TextUtils.isEmpty(member_session)) {
              result = new ResultAPI(-6, ResultAPI.Code.AuthV4HIVECancel, "Canceled.");
            } else {
              // Only this branch sets the provider user id and the logged-in flag; the error
              // callback below leaves both as they were.
              providerInfo.providerUserId = uid;
              isLoggedIn = true;
              result = new ResultAPI();
            }
            toMainThread(result, listener);
          }
          
          @Override
          public void onReceivedError(int errorCode, String description, String failingUrl) {
            String message = "[selectLogin] webView Error : errorCode : "+ errorCode +" decsription : "+ description +" failingURL : "+ failingUrl;
            LoggerImpl.dB(AuthV4.TAG, message);
            // A web view load error is reported as -5 AuthV4HIVEResponseError, with the code,
            // description and failing URL in the message.
            toMainThread(new ResultAPI(-5, ResultAPI.Code.AuthV4HIVEResponseError, message), listener);
          }
        };
        Configuration.getContext().startActivity(intent);
      }
      });
  }

  @Override
  protected void logout(final ProviderLogoutListener listener) {

    LoggerImpl.iB(AuthV4.TAG, "[Provider HIVE] logout");
    
    // Empties the same three keys the login callback checks, then calls writeProperties, so the
    // next onWebViewFinish finds them empty unless new values are stored.
    Property.getInstance().setValue("authv4.hive_uid", "");
    Property.getInstance().setValue("authv4.hive_session", "");
    Property.getInstance().setValue("authv4.hive_member_session", "");
    Property.getInstance().writeProperties();

    WebCookieManager.removeCookie(HiveGraph.PEPPERMINT_QPYOU_COOKIE_URL);

    providerInfo.providerUserId = null;
    isLoggedIn = false;
    
    // State is cleared synchronously; only delivery of the result is posted, and the posted
    // Runnable still goes through toMainThread.
    mainThreadHandler.post(new Runnable() {
      @Override
      public void run() {
        LoggerImpl.dB(AuthV4.TAG, "[Provider HIVE] logout success.");
        toMainThread(new ResultAPI(), listener);
      }
    });
  }
  
  
  @Override
  protected void logout(final ProviderLogoutListener listener, boolean withdraw) {
  
  }
  
  @Override
  protected void uploadProfile() {
    this.uploadProfile(null);
  }
  
  @Override
  protected void uploadProfile(final ProviderUploadProfileListener listener) {
    
    // The upload is refused with -9 AuthV4HIVEResponseFailUploadProfile when isLoggedIn() is false
    // or providerInfo is null; that result is posted only when a listener is given.
    if (!isLoggedIn() || providerInfo == null) {
      LoggerImpl.wB(null, "[Provider Hive] uploadProfile ignored.");
      if (listener != null) {
        mainThreadHandler.post(new Runnable() {
          @Override
          public void run() {
            listener.onProviderUploadProfileListener(new ResultAPI(-9, ResultAPI.Code.AuthV4HIVEResponseFailUploadProfile, "[Provider Hive] uploadProfile ignored."));
          }
        });
      }
      return;
    }
    
    // Nickname and image URL are whatever Property holds at call time, not values taken from the
    // login result.
    final String nickName = Property.getInstance().getValue("authv4.hive_profile_name");
    final String imageUrl = Property.getInstance().getValue("authv4.hive_profile_img");
    
    ProfileNetwork.getInstance().upload(AuthV4.ProviderType.HIVE, imageUrl, nickName, new HttpClient.HttpRequestListener() {

      @Override
      public void onHttpRequest(final ResultAPI result, HttpClient.HttpClientResponse data) {
        // Failure is reported as -98. Both failure and success are posted to the main thread.
        if (result.isFailure()) {
          final ResultAPI networkError = new ResultAPI(-98, ResultAPI.Code.AuthV4HIVENetworkErrorUploadProfile, "");
          LoggerImpl.dB(null, "[Provider Facebook] uploadProfile: " + networkError);
          if (listener != null) {
            mainThreadHandler.post(new Runnable() {
              @Override
              public void run() {
                listener.onProviderUploadProfileListener(networkError);
              }
            });
          }
        } else {
          if (listener != null) {
            mainThreadHandler.post(new Runnable() {
              @Override
              public void run() {
                listener.onProviderUploadProfileListener(result);
              }
            });  
          }
        }
      }
    });
  }
  
  @Override
  public String getUserToken() {
    // Returns the stored session, which logout sets to the empty string.
    return Property.getInstance().getValue("authv4.hive_session");
  }
  
  @Override
  protected void getFriends(final ProviderFriendsListener listener) {
    // Friends are not offered for this provider: the result is -2
    // AuthV4ProviderNotSupportGetFriends with a null list, posted only when a listener is given.
    LoggerImpl.wB(AuthV4.TAG, "[getFriends] Hive is not supported provider.");
    if (listener != null) {
      mainThreadHandler.post(new Runnable() {
        @Override
        public void run() {
          listener.onProviderFriendsListener(new ResultAPI(-2, ResultAPI.Code.AuthV4ProviderNotSupportGetFriends, "[getFriends] Hive is not supported provider."), null);
        }
      });
    }
  }
}
