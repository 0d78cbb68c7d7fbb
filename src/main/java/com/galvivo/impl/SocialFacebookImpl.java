/*
 * Wraps the Facebook SDK's LoginManager, Graph requests and dialogs behind listener calls that
 * answer ResultAPI values. Profile, friends and game requests pass through withLogin, which runs
 * the work at once when a current access token exists and otherwise starts a read-permission
 * login. The outcome of that login reaches the waiting caller through the single pendingLogin
 * slot. Login and game-request results arrive through the shared callbackManager, while share
 * results are caught by request code and routed to the single pendingPost slot. Each slot holds at
 * most one waiting caller, so overlapping calls of the same kind replace one another.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialFacebook;
import com.galvivo.base.LoggerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation behind SocialFacebook and ProviderFacebookImpl: the Facebook connection
 * (isConnected, getAccessToken, disconnect), profile and friends, messages, invitations and
 * posts. HiveActivity.onCreate creates the instance early. Facebook's screens answer through the
 * activity result, which AuthImpl.onActivityResult hands to onActivityResult here.
 */
public class SocialFacebookImpl {

    /**
     * Created when the class loads, so the constructor's single registration with LoginManager
     * happens only once.
     */
    private static final SocialFacebookImpl socialFacebookImpl = new SocialFacebookImpl();

    public static SocialFacebookImpl getInstance() {
        return socialFacebookImpl;
    }

    /**
     * Shared by the login registration and by each game request dialog; onActivityResult feeds it
     * every result except the share dialog's.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();
    // The caller waiting for the login the Facebook screen answers; null when none is running.
    private FacebookCallback<LoginResult> pendingLogin = null;
    // The caller waiting for a post.
    private SocialFacebook.PostFacebookListener pendingPost = null;

    private SocialFacebookImpl() {
        // Hands each login outcome to whichever caller is waiting in pendingLogin; an outcome that
        // arrives with no caller waiting is dropped.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Read and cleared before calling out, so a callback that starts another login
                // sets a fresh pendingLogin that this clearing cannot wipe afterwards.
                FacebookCallback<LoginResult> callback = pendingLogin;
                pendingLogin = null;
                if (callback != null) {
                    callback.onSuccess(loginResult);
                }
            }

            @Override
            public void onCancel() {
                FacebookCallback<LoginResult> callback = pendingLogin;
                pendingLogin = null;
                if (callback != null) {
                    callback.onCancel();
                }
            }

            @Override
            public void onError(FacebookException error) {
                FacebookCallback<LoginResult> callback = pendingLogin;
                pendingLogin = null;
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * The results of Facebook's screens (login, game request, share), from HiveActivity through
     * AuthImpl.onActivityResult.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The share result is judged only by resultCode: RESULT_OK gives a success ResultAPI and
        // any other code reports a cancel.
        if (requestCode == ShareDialog.REQUEST_CODE) {
            SocialFacebook.PostFacebookListener listener = pendingPost;
            // Cleared first so a repeated result cannot answer the same listener twice; a null
            // listener, possible when postFacebook was given none, is simply skipped.
            pendingPost = null;
            if (listener != null) {
                listener.onPostFacebook(resultCode == Activity.RESULT_OK
                        ? new ResultAPI()
                        : new ResultAPI(ResultAPI.Code.AuthV4FacebookUserCanceled, "post cancelled."));
            }
            return;
        }
        // The SDK dispatches login results to the constructor's callback and game-request results
        // to the callback that gameRequest registers on the dialog.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs then once a Facebook token is there, logging in first (the permissions of
     * AuthV4.setFacebookPermission); a cancelled or failed login answers failed instead.
     */
    private void withLogin(final Runnable then, final LoginFailure failed) {
        // An existing token is used as it is; its permissions are not compared with the configured
        // list.
        if (isConnected()) {
            then.run();
            return;
        }
        final Activity activity = HiveActivity.getRecentActivity();
        // Without an activity no login screen can open, so failed is called at once on the
        // caller's thread, with cancelled false.
        if (activity == null) {
            failed.onFailure(false, "no activity to log in from.");
            return;
        }
        // One slot only: a later withLogin made before this login answers overwrites it, and only
        // that later caller gets the outcome.
        pendingLogin = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // On success the new token is current, so then reads it through
                // AccessToken.getCurrentAccessToken.
                then.run();
            }

            @Override
            public void onCancel() {
                failed.onFailure(true, "facebook login cancelled.");
            }

            @Override
            public void onError(FacebookException error) {
                failed.onFailure(false, "facebook login error: " + error.getMessage());
            }
        };
        List<String> permissions = ConfigurationImpl.getInstance().getFacebookPermissions();
        // A null or empty configured list falls back to three default read permissions.
        if (permissions == null || permissions.isEmpty()) {
            permissions = Arrays.asList("public_profile", "email", "user_friends");
        }
        final List<String> readPermissions = permissions;
        // The login screen is started on the main looper, so withLogin returns before the login
        // begins and the result comes back later through onActivityResult.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LoginManager.getInstance().logInWithReadPermissions(activity, readPermissions);
            }
        });
    }

    /**
     * cancelled separates a user cancel from every other failure, so each caller can map the two
     * cases to its own codes.
     */
    private interface LoginFailure {
        void onFailure(boolean cancelled, String message);
    }

    /**
     * Missing fields do not throw: optString gives an empty string, and the picture URL stays null
     * without picture.data. Example: {"id":"1","name":"A"} gives uid "1", username "A", email ""
     * and profileImageUrl null.
     */
    private static SocialFacebook.ProfileFacebook toProfile(JSONObject user) {
        SocialFacebook.ProfileFacebook profile = new SocialFacebook.ProfileFacebook();
        profile.uid = user.optString("id");
        profile.username = user.optString("name");
        profile.email = user.optString("email");
        JSONObject picture = user.optJSONObject("picture");
        JSONObject pictureData = picture != null ? picture.optJSONObject("data") : null;
        profile.profileImageUrl = pictureData != null ? pictureData.optString("url") : null;
        return profile;
    }

    /**
     * A cancel maps to SocialFacebookCancelGetProfile and any other login failure to
     * SocialFacebookResponseFailGetProfile, carrying the login's message; the profile list is null
     * in both cases.
     */
    private LoginFailure profileFailure(final SocialFacebook.ProfileListener listener) {
        return new LoginFailure() {
            @Override
            public void onFailure(boolean cancelled, String message) {
                listener.onProfile(cancelled
                        ? new ResultAPI(ResultAPI.Code.SocialFacebookCancelGetProfile, message)
                        : new ResultAPI(ResultAPI.Code.SocialFacebookResponseFailGetProfile, message), null);
            }
        };
    }

    /**
     * The signed-in user's profile (logging in first when needed), as a one-entry list.
     */
    public void getMyProfile(final SocialFacebook.ProfileListener listener) {
        withLogin(new Runnable() {
            @Override
            public void run() {
                GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // A Graph error and a missing body are treated alike: one failure code
                        // with a null list.
                        if (response.getError() != null || object == null) {
                            listener.onProfile(new ResultAPI(ResultAPI.Code.SocialFacebookResponseFailGetProfile, "me request failed."), null);
                            return;
                        }
                        List<SocialFacebook.ProfileFacebook> profiles = new ArrayList<>();
                        profiles.add(toProfile(object));
                        listener.onProfile(new ResultAPI(), profiles);
                    }
                }).executeAsync();
            }
        }, profileFailure(listener));
    }

    /**
     * The signed-in user's friends who use the app (logging in first when needed).
     */
    public void getFriends(final SocialFacebook.ProfileListener listener) {
        withLogin(new Runnable() {
            @Override
            public void run() {
                GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(JSONArray objects, GraphResponse response) {
                        // Here too a null list means failure, whereas an empty friends array gives
                        // success with an empty list.
                        if (response.getError() != null || objects == null) {
                            listener.onProfile(new ResultAPI(ResultAPI.Code.SocialFacebookResponseFailGetProfile, "friends request failed."), null);
                            return;
                        }
                        List<SocialFacebook.ProfileFacebook> profiles = new ArrayList<>();
                        for (int i = 0; i < objects.length(); i++) {
                            // Entries that are not JSON objects are skipped rather than failing
                            // the whole list.
                            JSONObject user = objects.optJSONObject(i);
                            if (user != null) {
                                profiles.add(toProfile(user));
                            }
                        }
                        listener.onProfile(new ResultAPI(), profiles);
                    }
                }).executeAsync();
            }
        }, profileFailure(listener));
    }

    /**
     * A game request to the given recipients, or with none an invitation the user addresses;
     * answers the request's recipients.
     */
    private void gameRequest(final SocialFacebook.SocialFacebookMessage message, final boolean withRecipients, final FacebookCallback<GameRequestDialog.Result> callback) {
        withLogin(new Runnable() {
            @Override
            public void run() {
                // Fetched again at run time, because the login may have finished on a different
                // activity than the one current when the call was made.
                final Activity activity = HiveActivity.getRecentActivity();
                GameRequestDialog dialog = new GameRequestDialog(activity);
                // Registered on the shared callbackManager, so the dialog's result is delivered
                // when onActivityResult forwards it.
                dialog.registerCallback(callbackManager, callback);
                GameRequestContent.Builder builder = new GameRequestContent.Builder();
                // A null message builds an empty request content, without message, data, title or
                // recipients.
                if (message != null) {
                    builder.setMessage(message.message).setData(message.data).setTitle(message.dialogTitle);
                    // Recipients are set only for direct messages; invitations pass false, so the
                    // user picks the recipients in the dialog.
                    if (withRecipients && message.recipients != null) {
                        builder.setRecipients(Arrays.asList(message.recipients));
                    }
                }
                dialog.show(builder.build());
            }
        }, new LoginFailure() {
            @Override
            public void onFailure(boolean cancelled, String failure) {
                // Login failures are folded into the same callback, so callers see one path: a
                // cancel becomes onCancel and anything else becomes onError carrying the failure
                // text.
                if (cancelled) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException(failure));
                }
            }
        });
    }

    /**
     * Sends to message.recipients; success reports only an empty ResultAPI and ignores which
     * recipients the dialog returned.
     */
    public void sendMessageFacebook(SocialFacebook.SocialFacebookMessage socialFacebookMessage, final SocialFacebook.SendMessageFacebookListener listener) {
        gameRequest(socialFacebookMessage, true, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                listener.onSendMessageFacebook(new ResultAPI());
            }

            @Override
            public void onCancel() {
                listener.onSendMessageFacebook(new ResultAPI(ResultAPI.Code.AuthV4FacebookUserCanceled, "message cancelled."));
            }

            @Override
            public void onError(FacebookException error) {
                listener.onSendMessageFacebook(new ResultAPI(ResultAPI.Code.AuthV4FacebookResponseError, error.getMessage()));
            }
        });
    }

    public void showInvitationDialog(SocialFacebook.SocialFacebookMessage socialFacebookMessage, final SocialFacebook.ShowInvitationDialogListener listener) {
        gameRequest(socialFacebookMessage, false, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                // Reports the recipients chosen in the dialog, and null in both failure cases.
                listener.onShowInvitationDialog(new ResultAPI(), result.getRequestRecipients());
            }

            @Override
            public void onCancel() {
                listener.onShowInvitationDialog(new ResultAPI(ResultAPI.Code.AuthV4FacebookUserCanceled, "invitation cancelled."), null);
            }

            @Override
            public void onError(FacebookException error) {
                listener.onShowInvitationDialog(new ResultAPI(ResultAPI.Code.AuthV4FacebookResponseError, error.getMessage()), null);
            }
        });
    }

    /**
     * Shares contentUrl through Facebook's share screen; answers when it returns.
     */
    public void postFacebook(final String contentUrl, final SocialFacebook.PostFacebookListener listener) {
        final Activity activity = HiveActivity.getRecentActivity();
        // All three conditions are checked before anything is queued; in these cases no share
        // screen opens and the listener is answered synchronously.
        if (activity == null || contentUrl == null || !ShareDialog.canShow(ShareLinkContent.class)) {
            LoggerImpl.wB(SocialFacebook.TAG, "postFacebook: cannot share " + contentUrl);
            if (listener != null) {
                listener.onPostFacebook(new ResultAPI(ResultAPI.Code.AuthV4FacebookResponseError, "cannot share."));
            }
            return;
        }
        // Set before the dialog is posted so the result finds it; a second post made before the
        // first returns overwrites it.
        pendingPost = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new ShareDialog(activity).show(new ShareLinkContent.Builder().setContentUrl(Uri.parse(contentUrl)).build());
            }
        });
    }

    /**
     * Same test as isConnected: a current token counts as signed in.
     */
    public boolean isLogin() {
        return isConnected();
    }

    public boolean isConnected() {
        // Only presence is checked; no expiry test is made here.
        return AccessToken.getCurrentAccessToken() != null;
    }

    public String getAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null ? token.getToken() : null;
    }

    /**
     * Clears the SDK's current token, so isConnected turns false and the next call through
     * withLogin starts a new login.
     */
    public void disconnect() {
        LoginManager.getInstance().logOut();
    }
}
