/*
 * Adapts the Facebook social module to the provider interface: login fetches the user's own
 * profile through SocialFacebookImpl and keeps it. Profile upload and friend lookup build on that
 * state. The singleton carries state between calls: localProfile, set only by a login that yields
 * exactly one profile, and the inherited providerInfo.providerUserId and isLoggedIn. uploadProfile
 * needs that earlier login, because it stops while localProfile is null. isLoggedIn() re-reads the
 * Facebook connection on every call, so a dropped session also blocks the upload.
 */
package com.galvivo.impl.Provider;

import android.text.TextUtils;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.SocialFacebook;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.SocialFacebookImpl;
import com.galvivo.impl.authv4.ProfileNetwork;

import java.util.ArrayList;
import java.util.List;

public class ProviderFacebookImpl extends ProviderImpl {
  
  private static volatile ProviderFacebookImpl providerFacebookImpl = null;
  /**
   * Holds the profile from the last login that returned exactly one profile; neither logout
   * overload resets it.
   */
  private SocialFacebook.ProfileFacebook localProfile = null;
  
  public static ProviderFacebookImpl getInstance() {
    if (null == providerFacebookImpl) {
			synchronized (ProviderFacebookImpl.class) {
				if (null == providerFacebookImpl) {
          providerFacebookImpl = new ProviderFacebookImpl();
				}	
			}	
    }
    return providerFacebookImpl;
  }

  private ProviderFacebookImpl() {
    super(AuthV4.ProviderType.FACEBOOK);
  }

  @Override
  protected void login(final ProviderLoginListener listener) {
    
    LoggerImpl.dB(AuthV4.TAG, "[Provider Facebook] Login");
    
    SocialFacebookImpl.getInstance().getMyProfile(new SocialFacebook.ProfileListener() {
      
      @Override
      public void onProfile(ResultAPI result, List<SocialFacebook.ProfileFacebook> profiles) {
        
        LoggerImpl.dB(AuthV4.TAG, "[Provider Facebook] Login"+ result.toString());
        
        if (result.isSuccess()) {
          if (profiles != null) {
            // Only a list of exactly one profile is taken. An empty list, or two or more profiles,
            // leaves localProfile and providerUserId as they were, so a uid from an earlier login
            // can still pass the empty-uid check below.
            if (!profiles.isEmpty() && profiles.size() == 1) {
              localProfile = profiles.get(0);
              providerInfo.providerUserId = localProfile.uid;
              isLoggedIn = true;
            }
          }

          // A success that carries an empty uid becomes -8 AuthV4FacebookInvalidResponseData,
          // also when profiles is null.
          if (TextUtils.isEmpty(providerInfo.providerUserId)) {
            result = new ResultAPI(-8, ResultAPI.Code.AuthV4FacebookInvalidResponseData, "facebook profile uid is empty.");
          }
        } else {
          // A failure keeps its message, but two profile codes are remapped in place to their
          // AuthV4 counterparts; any other code passes through unchanged.
          switch (result.code) {
            case SocialFacebookCancelGetProfile:
              result.code = ResultAPI.Code.AuthV4FacebookCancel;
              break;
            case SocialFacebookResponseFailGetProfile:
              result.code = ResultAPI.Code.AuthV4FacebookResponseError;
              break;
            default:
              break;
          }
        }
        
        LoggerImpl.dB(AuthV4.TAG, "[Provider Facebook] providerInfo: "+ providerInfo);
        
        toMainThread(result, listener);
      }
    });
  }

  @Override
  protected void logout(final ProviderLogoutListener listener) {
    LoggerImpl.dB(AuthV4.TAG, "[Provider Facebook] Logout");
    SocialFacebookImpl.getInstance().disconnect();
    providerInfo.providerUserId = null;
    isLoggedIn = false;
    toMainThread(new ResultAPI(), listener);
  }

  @Override
  protected void logout(final ProviderLogoutListener listener, boolean disconnect_facebook_webview) {
    if(disconnect_facebook_webview) {
      SocialFacebookImpl.getInstance().disconnect();
    }else{
      logout(listener);
    }
  }

  @Override
  protected void uploadProfile() {
    this.uploadProfile(null);
  }
  
  @Override
  protected void uploadProfile(final ProviderUploadProfileListener listener) {

    // isLoggedIn() runs first, so the flag is refreshed from SocialFacebookImpl before
    // localProfile is checked.
    if (!isLoggedIn() || localProfile == null) {
      LoggerImpl.wB(null, "[Provider Facebook] uploadProfile ignored.");
      if (listener != null) {
        mainThreadHandler.post(new Runnable() {
          @Override
          public void run() {
            listener.onProviderUploadProfileListener(new ResultAPI(-9, ResultAPI.Code.AuthV4FacebookResponseFailUploadProfile, "[Provider Facebook] uploadProfile ignored."));
          }
        });
      }
      return;
    }

    ProfileNetwork.getInstance().upload(AuthV4.ProviderType.FACEBOOK, localProfile.profileImageUrl, localProfile.username, new HttpClient.HttpRequestListener() {
      @Override
      public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse data) {
        // Any failure is replaced by -98 AuthV4FacebookNetworkErrorUploadProfile with an empty
        // message, while success is passed on as received. In both cases the listener is called
        // directly from the HTTP callback rather than posted through mainThreadHandler, as the
        // guard path above is.
        if (result.isFailure()) {
          result = new ResultAPI(-98, ResultAPI.Code.AuthV4FacebookNetworkErrorUploadProfile, "");
          LoggerImpl.dB(null, "[Provider Facebook] uploadProfile: " + result);
          if (listener != null) {
            listener.onProviderUploadProfileListener(result);  
          }
        } else {
          LoggerImpl.dB(null, "[Provider Facebook] uploadProfile: " + result);
          if (listener != null) {
            listener.onProviderUploadProfileListener(result);
          }
        }
      }
    });
  }
  
  @Override
  public boolean isLoggedIn() {
    // Refreshes the cached flag on every call, so later reads of isLoggedIn reflect the current
    // connection state.
    isLoggedIn = SocialFacebookImpl.getInstance().isConnected();
    return isLoggedIn;
  }
  
  @Override
  public String getUserToken() {
    return SocialFacebookImpl.getInstance().getAccessToken();
  }
  
  @Override
  public void getFriends(final ProviderFriendsListener listener) {
    LoggerImpl.dB(AuthV4.TAG, "[Provider Facebook] getFriends");
    SocialFacebookImpl.getInstance().getFriends(new SocialFacebook.ProfileListener() {

      @Override
      public void onProfile(ResultAPI result, List<SocialFacebook.ProfileFacebook> profiles) {
        final ResultAPI friendsResult;
        List<String> friendUids = null;
        if (result.isSuccess()) {
          friendUids = new ArrayList<String>();
          // Zero friends, or no profile list, still counts as success, with an empty, non-null
          // list. The list is null only on failure.
          if (profiles != null && profiles.size() > 0) {
            // Uids are copied in the order the profiles arrive; for three friend profiles, the
            // listener gets a three-element list of their uids.
            for(int i = 0; i < profiles.size(); ++i) {
              friendUids.add(profiles.get(i).uid);
            }
            friendsResult = new ResultAPI();
          } else {
            LoggerImpl.wB(AuthV4.TAG, "[Provider Facebook] getFriends Friend : 0.");
            friendsResult = new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[Provider Facebook] getFriends Friend : 0.");
          }
        } else {
          LoggerImpl.wB(AuthV4.TAG, "[Provider Facebook] getFriends Fail.");
          friendsResult = new ResultAPI(-8, ResultAPI.Code.AuthV4FacebookResponseFailGetFriends, "[Provider Facebook] getFriends Fail.");
        }
        // Copied into a final local so the anonymous Runnable can capture it. Every branch ends by
        // posting to mainThreadHandler.
        final List<String> finalFriendUids = friendUids;
        mainThreadHandler.post(new Runnable() {
          @Override
          public void run() {
            listener.onProviderFriendsListener(friendsResult, finalFriendUids);
          }
        });
      }
    });
  }
}
