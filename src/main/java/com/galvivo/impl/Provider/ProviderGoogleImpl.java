/*
 * Links the SDK's Google provider to Google Sign-In and the Play Games clients. Login starts the
 * sign-in activity, onResult matches the returned request code, and onConnected builds the
 * achievements, leaderboards, games and players clients before it reports success. A single
 * instance holds the signed-in account and those clients, and onDisconnected clears them.
 * isConnected checks the account and its scopes, and it gates every achievement and leaderboard
 * call; a call made while disconnected signs in first and then repeats itself once login succeeds.
 * Each successful connection stores the Play Games player id and server auth code in a property
 * file, which getGooglePlayerId reads back.
 */
package com.galvivo.impl.Provider;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.ProviderGoogle;
import com.galvivo.ResultAPI;
import com.galvivo.ResultAPI.Code;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.authv4.ProfileNetwork;

import java.security.SecureRandom;

/**
 * The isLoggedIn and providerInfo fields, mainThreadHandler, getUserId, isSetCheckProviderListener
 * and notifyChangedProviderInfo are not declared here; they come from the base class, which is
 * given the GOOGLE provider type.
 */
public class ProviderGoogleImpl extends ProviderImpl {
    public static final String TAG = ProviderGoogleImpl.class.getSimpleName();

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile ProviderGoogleImpl providerGoogleImpl = null;

    /**
     * Kept after construction because isConnected checks the account against this object's scope
     * array.
     */
    private GoogleSignInOptions mGoogleSignInOptions;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Non-null only from onConnected until onDisconnected; getUserToken, uploadProfile and
     * isConnected all depend on it.
     */
    private GoogleSignInAccount mGoogleSignInAccount;
    /**
     * Built in onConnected for the current account and used only while isConnected is true.
     */
    private AchievementsClient mAchievementsClient;
    private LeaderboardsClient mLeaderboardsClient;
    private PlayersClient mPlayersClient;
    private GamesClient mGamesClient;
    /**
     * Set by showAchievements and showLeaderboards and read later by onResult when the games
     * screen closes; they are not cleared after use.
     */
    private ProviderGoogle.GoogleAchievementsListener googleAchievementsListener;
    private ProviderGoogle.GoogleLeaderboardsListener googleLeaderboardsListener;

    /**
     * Each is answered at most once and then nulled; a new login or logout call replaces any
     * pending listener, and the replaced one then gets no answer.
     */
    private ProviderLoginListener mLoginListener = null;
    private ProviderLogoutListener mLogoutListener = null;

    /**
     * Each holds the code of the latest request of its kind, and onResult compares incoming codes
     * against them.
     */
    private static int mRequestCodeAchievement;
    private static int mRequestCodeLeaderboards;
    private static int mRequestCodeSignIn;
    static {
        // The starting values are negative, while generatorRequestCode returns only values from 0
        // upward, so no result can match a kind of request that has not been started yet.
        mRequestCodeSignIn = -1;
        mRequestCodeAchievement = -2;
        mRequestCodeLeaderboards = -3;
    }

    /**
     * Private, so instances come only from getInstance; Configuration's context and activity
     * context must both be available on first use, since both are read here.
     */
    private ProviderGoogleImpl() {
        super(AuthV4.ProviderType.GOOGLE);

        LoggerImpl.iB(TAG, "GoogleSignIn : Create the GoogleSignInClient to retrieve the account, and to sign-in the player");

        // The resource value takes priority; the configuration value is used only when the
        // resource is missing or empty.
        String serverClientId = Resource.getString(Configuration.getContext(), "google_server_client_id");
        if (serverClientId == null || serverClientId.isEmpty()) {
            serverClientId = ConfigurationImpl.getInstance().getGoogleServerClientID();
        }

        // Starts from the games sign-in defaults and adds email, id and profile, plus an ID token
        // and a server auth code for the same server client id; getUserToken returns that token
        // and onConnected stores the auth code.
        mGoogleSignInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .requestEmail()
                        .requestId()
                        .requestProfile()
                        .requestIdToken(serverClientId)
                        .requestServerAuthCode(serverClientId)
                        .build();
        // The client is bound to whatever activity context is current when the singleton is first
        // built.
        mGoogleSignInClient = GoogleSignIn.getClient(Configuration.getActivityContext(), mGoogleSignInOptions);
    }

    /**
     * The unsynchronized first check skips the lock once the instance exists, and the second check
     * inside the lock stops two threads that both saw null from building two instances.
     */
    public static ProviderGoogleImpl getInstance() {
        if (providerGoogleImpl == null) {
            synchronized (ProviderGoogleImpl.class) {
                if (providerGoogleImpl == null) {
                    providerGoogleImpl = new ProviderGoogleImpl();
                }
            }
        }
        return providerGoogleImpl;
    }

    /**
     * Stores the listener before starting sign-in; it is answered either in onResult when the
     * sign-in activity fails or in onConnected once the player id lookup finishes.
     */
    @Override
    protected void login(ProviderLoginListener providerLoginListener) {
        LoggerImpl.dB(TAG, "GoogleSignIn: Login()");
        mLoginListener = providerLoginListener;
        signInInteractively();
    }

    /**
     * The listener gets success from onDisconnected, or -8 if the sign-out task fails.
     */
    @Override
    protected void logout(ProviderLogoutListener providerLogoutListener) {
        LoggerImpl.dB(TAG, "GoogleSignIn: Logout()");
        mLogoutListener = providerLogoutListener;
        signOut();
    }

    @Override
    protected void logout(ProviderLogoutListener listener, boolean isSendServerLogout) {

    }

    /**
     * Detects that a different Google account is now on the device, but only when a check listener
     * is set, the provider is logged in and the stored player info already has a Google user id.
     */
    @Override
    protected void onStart() {
        LoggerImpl.dB(TAG, "GoogleSignIn: onStart()");
        super.onStart();

        // The Google entry counts only when its providerUserId is non-empty.
        AuthV4.PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();
        boolean isHavingProviderInfo = false;
        if (playerInfo != null && playerInfo.providerInfoData != null) {
            AuthV4.ProviderInfo providerInfo = playerInfo.providerInfoData.get(AuthV4.ProviderType.GOOGLE);
            if (providerInfo != null && !TextUtils.isEmpty(providerInfo.providerUserId)) {
                isHavingProviderInfo = true;
            }
        }

        if (!isSetCheckProviderListener() || !isLoggedIn || !isHavingProviderInfo) {
            return;
        }

        // The device's account is read again without any UI, and the check below runs when it
        // arrives. A failed silent sign-in reports nothing.
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                if (!task.isSuccessful()) {
                    return;
                }

                // An empty stored id leaves nothing to compare, so no change is reported;
                // otherwise any different account id, for example stored "A" against silent result
                // "B", triggers notifyChangedProviderInfo.
                if (!TextUtils.isEmpty(getUserId()) && !TextUtils.equals(getUserId(), task.getResult().getId())) {
                    LoggerImpl.dB(TAG, "GoogleSignIn: notifyChangedProviderInfo()");
                    notifyChangedProviderInfo();
                }
            }
        });
    }

    /**
     * Dispatches on the request code saved when each activity was started; a code that matches
     * none of the three is ignored here after the base class has handled it.
     */
    @Override
    protected void onResult(int requestCode, int responseCode, Intent intent) {
        super.onResult(requestCode, responseCode, intent);

        LoggerImpl.dB(TAG, "GoogleSignIn : onResult responseCode= " + responseCode + ", intent=" + intent);
        // Sign-in success goes to onConnected, which answers the login listener later; failure
        // clears state through onDisconnected and answers the login listener with -8 right away.
        if (requestCode == mRequestCodeSignIn) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    if (task.isSuccessful()) {
                        onConnected(task.getResult());
                    } else {
                        onDisconnected();
                        if (mLoginListener != null) {
                            mLoginListener.onProviderLoginListener(
                                    new ResultAPI(-8, Code.AuthV4GoogleResponseFailLogin)
                            );
                            mLoginListener = null;
                        }
                    }
                }
            });
        } else if (requestCode == mRequestCodeAchievement) {
            ResultAPI result;
            // Only responseCode 10001 becomes AuthV4GoogleLogout; any other response code yields a
            // ResultAPI built with its no-argument constructor.
            if (responseCode == 10001) {
                result = new ResultAPI(Code.AuthV4GoogleLogout, "");
            } else {
                result = new ResultAPI();
            }

            if (googleAchievementsListener != null) {
                googleAchievementsListener.onAchievementsResult(result);
            }
        } else if (requestCode == mRequestCodeLeaderboards) {
            // Same mapping as the achievements branch, delivered to the leaderboards listener.
            ResultAPI result;
            if (responseCode == 10001) {
                result = new ResultAPI(Code.AuthV4GoogleLogout, "");
            } else {
                result = new ResultAPI();
            }

            if (googleLeaderboardsListener != null) {
                googleLeaderboardsListener.onLeaderboardsResult(result);
            }
        }
    }

    /**
     *  엠블럼과 닉네임 등록에 필요한 정보를 얻은 후 서버로 등록
     */
    @Override
    protected void uploadProfile() {
        // Passes a null listener, so the upload result is only logged.
        uploadProfile(null);
    }
    /**
     * Sends the account's photo URL and display name to the server through ProfileNetwork.
     */
    @Override
    protected void uploadProfile(final ProviderUploadProfileListener listener) {
        // Requires both the logged-in flag and a stored account; the -9 failure is posted to the
        // main thread, so the listener is never called from inside this call.
        final boolean isLoggedIn = isLoggedIn();
        if (!isLoggedIn || mGoogleSignInAccount == null) {
            LoggerImpl.wB(null, "[Provider Google] uploadProfile ignored.");
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onProviderUploadProfileListener(new ResultAPI(-9, Code.AuthV4GoogleResponseFailUploadProfile, "[Provider Google] uploadProfile ignored."));
                    }
                }
            });
            return;
        }

        // Either value stays null when the account has no photo or display name, and it is sent as
        // null.
        String pictureUri = null;
        String nickname = null;

        if (mGoogleSignInAccount != null) {
            Uri uri = mGoogleSignInAccount.getPhotoUrl();
            if (uri != null) {
                pictureUri = uri.toString();
            }
            nickname = mGoogleSignInAccount.getDisplayName();
        }

        ProfileNetwork.getInstance().upload(AuthV4.ProviderType.GOOGLE, pictureUri, nickname, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                // A failed request is reported as -98 with an empty message instead of the HTTP
                // result; a successful one passes the server's ResultAPI on unchanged. In both
                // cases the listener runs on whatever thread HttpClient uses for its callback.
                if (result.isFailure()) {
                    ResultAPI providerResult = new ResultAPI(-98, Code.AuthV4GoogleNetworkErrorUploadProfile, "");
                    LoggerImpl.dB(null, "[Provider Facebook] uploadProfile: " + providerResult);

                    if (listener != null) {
                        listener.onProviderUploadProfileListener(providerResult);
                    }
                    return;
                }

                LoggerImpl.dB(null, "[Provider Google] uploadProfile: " + result);
                if (listener != null) {
                    listener.onProviderUploadProfileListener(result);
                }
            }
        });
    }

    /**
     * Reflects the base-class flag, which becomes true only after onConnected's player id lookup
     * succeeds and false in onDisconnected.
     */
    @Override
    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * Returns the ID token requested through requestIdToken, or null when logged out or when no
     * account is held.
     */
    @Override
    public String getUserToken() {
        if (isLoggedIn() && mGoogleSignInAccount != null) {
            return mGoogleSignInAccount.getIdToken();
        }
        return null;
    }


    //--------------------------------------------------------------------
    // Sign-in into Google
    //--------------------------------------------------------------------

    protected void signInInteractively() {
        // Launches the interactive Google sign-in screen; the answer arrives in onResult.
        LoggerImpl.iB(TAG, "GoogleSignIn : call signInInteractively()");

        // A fresh code is issued each time and stored before the activity starts, so onResult can
        // recognise this request.
        mRequestCodeSignIn = generatorRequestCode();
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();

        // Launched from the most recently tracked activity, so one must exist when login is
        // called.
        Activity act = HiveActivity.getRecentActivity();
        act.startActivityForResult(signInIntent, mRequestCodeSignIn);
    }

    /**
     * Called with the account from a successful sign-in; login completes only after the
     * asynchronous player id lookup below.
     */
    protected void onConnected(GoogleSignInAccount googleSignInAccount) {
        LoggerImpl.iB(TAG, "GoogleSignIn : call onConnected()");

        mGoogleSignInAccount = googleSignInAccount;

        // All clients are tied to this account, so they are rebuilt on every connection.
        mAchievementsClient = Games.getAchievementsClient(Configuration.getContext(), mGoogleSignInAccount);
        mLeaderboardsClient = Games.getLeaderboardsClient(Configuration.getContext(), mGoogleSignInAccount);
        mGamesClient = Games.getGamesClient(Configuration.getContext(), mGoogleSignInAccount);

        // Play Games popups are shown over the content view of the current activity.
        mGamesClient.setViewForPopups(HiveActivity.getRecentActivity().findViewById(android.R.id.content));

        // Get the playerId from the PlayersClient
        mPlayersClient = Games.getPlayersClient(Configuration.getContext(), mGoogleSignInAccount);
        Task<String> task = mPlayersClient.getCurrentPlayerId();
        task.addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful()) {
                    String googlePlayerId = task.getResult();
                    String providerUserId = mGoogleSignInAccount.getId();
                    String authCode = mGoogleSignInAccount.getServerAuthCode();

                    // Two entries chain the ids. For example, providerUserId "U" maps to player id
                    // "P", and "P" maps to auth code "C", so getGooglePlayerId reads U to get P
                    // and then P to get C.
                    Property prop = new Property("google_games.prop");
                    prop.loadProperties();
                    prop.setValue(providerUserId, googlePlayerId);
                    prop.setValue(googlePlayerId, authCode);
                    prop.writeProperties();

                    // The provider user id and the logged-in flag are set only here, after the
                    // player id is known, so isLoggedIn stays false while the lookup is pending.
                    providerInfo.providerUserId = providerUserId;
                    isLoggedIn = true;

                    LoggerImpl.i(TAG, "GoogleSignIn : call onConnected() - \nProvider UserId : "
                            + providerUserId + "\nGoogleGamesPlayerId : "
                            + googlePlayerId + "\nauthCode : " + authCode);


                    if (mLoginListener != null) {
                        mLoginListener.onProviderLoginListener(
                                new ResultAPI(ResultAPI.SUCCESS, Code.Success)
                        );
                        mLoginListener = null;
                    }
                } else {
                    // A failed player id lookup undoes the connection: the account and clients set
                    // above are cleared before the login listener gets -8.
                    onDisconnected();
                    if (mLoginListener != null) {
                        mLoginListener.onProviderLoginListener(
                                new ResultAPI(-8, Code.AuthV4GoogleResponseFailLogin)
                        );
                        mLoginListener = null;
                    }
                }
            }
        });
    }

    /**
     * Signs out of Google Sign-In; when connected, a successful sign-out runs onDisconnected,
     * which answers the logout listener.
     */
    protected void signOut() {
        LoggerImpl.iB(TAG, "GoogleSignIn : Call signOut()");

        // When there is no account, or it lacks the requested scopes, there is nothing to sign out:
        // the local state is cleared and the logout listener gets success.
        if (!isConnected()) {
            // Already disconnected?
            LoggerImpl.iB(TAG, "GoogleSignIn : Nothing to signOut()");
            onDisconnected();
            return;
        }

        // On failure the account and clients are kept, so isConnected stays true, and the logout
        // listener gets -8.
        Task<Void> task = mGoogleSignInClient.signOut();
        task.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    onDisconnected();
                } else {
                    if (mLogoutListener != null) {
                        mLogoutListener.onProviderLogoutListener(
                                new ResultAPI(-8, Code.AuthV4GoogleResponseFailLogout)
                        );
                        mLogoutListener = null;
                    }
                }
            }
        });
    }

    /**
     * Clears the connection state; it runs after sign-out and after any failed sign-in or player
     * id lookup.
     */
    protected void onDisconnected() {
        LoggerImpl.iB(TAG, "GoogleSignIn : Call onDisconnected()");

        // The account is cleared with the clients, so isConnected is false until a new sign-in.
        // The games and players clients are not cleared here.
        mGoogleSignInAccount = null;
        mAchievementsClient = null;
        mLeaderboardsClient = null;
        // Clearing the base class's provider user id and flag makes isLoggedIn and getUserToken
        // report logged out at once.
        providerInfo.providerUserId = null;
        isLoggedIn = false;

        // The logout listener is answered once and then cleared, so a later disconnect, such as a
        // failed login, does not report success to it again.
        if (mLogoutListener != null) {
            mLogoutListener.onProviderLogoutListener(
                    new ResultAPI(ResultAPI.SUCCESS, Code.Success)
            );
            mLogoutListener = null;
        }
    }

    /**
     * Connected means an account is held and it grants every scope in the sign-in options; an
     * account missing one scope counts as disconnected, so callers sign in again.
     */
    public boolean isConnected() {
        return mGoogleSignInAccount != null
                && GoogleSignIn.hasPermissions(mGoogleSignInAccount, mGoogleSignInOptions.getScopeArray());
    }


    //--------------------------------------------------------------------
    // Achievements
    //--------------------------------------------------------------------

    public void achievementsReveal(String achievementId) {
        // Shorthand with no listener, which takes the fire-and-forget path.
        achievementsReveal(achievementId, null);
    }

    /**
     * Returns with no callback when the id is empty or null. With no listener, reveal is handed to
     * the client and nothing is reported; with a listener, revealImmediate is used and its task
     * outcome becomes success or -8.
     */
    public void achievementsReveal(final String achievementId, @Nullable final ProviderGoogle.GoogleAchievementsListener listener) {
        if (TextUtils.isEmpty(achievementId)) {
            LoggerImpl.eB(TAG, "GoogleSignIn achievementsReveal() - achievementId is empty");
            return;
        }

        // When not connected, the call signs in first and then retries itself. If login fails, the
        // listener gets -8.
        if (isConnected()) {
            try {
                if (listener == null) {
                    LoggerImpl.iB(TAG, "GoogleSignIn : Call reveal()");
                    mAchievementsClient.reveal(achievementId);
                } else {
                    LoggerImpl.iB(TAG, "GoogleSignIn : Call revealImmediate()");
                    mAchievementsClient.revealImmediate(achievementId).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                listener.onAchievementsResult(new ResultAPI(ResultAPI.SUCCESS, Code.Success));
                            } else {
                                listener.onAchievementsResult(new ResultAPI(-8, Code.AuthV4GoogleResponseFailAchievementsReveal));
                            }
                        }
                    });
                }
            } catch (final Exception e) {
                // An exception thrown while starting the call is posted to the main thread as -8
                // with the exception text, so the listener is not called from inside this method.
                e.printStackTrace();
                if (listener != null) {
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAchievementsResult(new ResultAPI(-8, Code.AuthV4GoogleResponseFailAchievementsReveal, e.toString()));
                        }
                    });
                }
            }
        } else {
            login(new ProviderLoginListener() {
                @Override
                public void onProviderLoginListener(ResultAPI result) {
                    if (result.isSuccess()) {
                        achievementsReveal(achievementId, listener);
                    } else if (listener != null) {
                        listener.onAchievementsResult(new ResultAPI(-8, Code.AuthV4GoogleResponseFailAchievementsReveal));
                    }
                }
            });
        }
    }

    public void achievementsUnlock(String achievementId) {
        achievementsUnlock(achievementId, null);
    }

    /**
     * Same flow as achievementsReveal, using unlock and unlockImmediate and the unlock failure
     * code; an empty id returns without calling the listener.
     */
    public void achievementsUnlock(final String achievementId, @Nullable final ProviderGoogle.GoogleAchievementsListener listener) {
        if (TextUtils.isEmpty(achievementId)) {
            LoggerImpl.eB(TAG, "GoogleSignIn achievementsUnlock() - achievementId is empty");
            return;
        }

        if (isConnected()) {
            try {
                if (listener == null) {
                    LoggerImpl.iB(TAG, "GoogleSignIn : Call unlock()");
                    mAchievementsClient.unlock(achievementId);
                } else {
                    LoggerImpl.iB(TAG, "GoogleSignIn : Call unlockImmediate()");
                    mAchievementsClient.unlockImmediate(achievementId).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                listener.onAchievementsResult(new ResultAPI(ResultAPI.SUCCESS, Code.Success));
                            } else {
                                listener.onAchievementsResult(new ResultAPI(-8, Code.AuthV4GoogleResponseFailAchievementsUnlock));
                            }
                        }
                    });
                }
            } catch (final Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAchievementsResult(new ResultAPI(-8, Code.AuthV4GoogleResponseFailAchievementsUnlock, e.toString()));
                        }
                    });
                }
            }
        } else {
            login(new ProviderLoginListener() {
                @Override
                public void onProviderLoginListener(ResultAPI result) {
                    if (result.isSuccess()) {
                        achievementsUnlock(achievementId, listener);
                    } else if (listener != null) {
                        listener.onAchievementsResult(new ResultAPI(-8, Code.AuthV4GoogleResponseFailAchievementsUnlock));
                    }
                }
            });
        }
    }

    public void achievementsIncrement(String achievementId, int numSteps) {
        achievementsIncrement(achievementId, numSteps, null);
    }

    /**
     * Same flow as achievementsReveal; numSteps is passed to the client unchecked and is captured
     * for the retry after login.
     */
    public void achievementsIncrement(final String incrementalAchievementId, final int numSteps, @Nullable final ProviderGoogle.GoogleAchievementsListener listener) {
        if (TextUtils.isEmpty(incrementalAchievementId)) {
            LoggerImpl.eB(TAG, "GoogleSignIn achievementsIncrement() - achievementId is empty");
            return;
        }

        if (isConnected()) {
            try {
                if (listener == null) {
                    LoggerImpl.iB(TAG, "GoogleSignIn : Call increment()");
                    mAchievementsClient.increment(incrementalAchievementId, numSteps);
                } else {
                    LoggerImpl.iB(TAG, "GoogleSignIn : Call incrementImmediate()");
                    // The task's Boolean value is not read, so any successful completion reports
                    // success.
                    mAchievementsClient.incrementImmediate(incrementalAchievementId, numSteps).addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> task) {
                            if (task.isSuccessful()) {
                                listener.onAchievementsResult(new ResultAPI(ResultAPI.SUCCESS, Code.Success));
                            } else {
                                listener.onAchievementsResult(new ResultAPI(-8, Code.AuthV4GoogleResponseFailAchievementsIncrement));
                            }
                        }
                    });
                }
            } catch (final Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAchievementsResult(new ResultAPI(-8, Code.AuthV4GoogleResponseFailAchievementsIncrement, e.toString()));
                        }
                    });
                }
            }
        } else {
            login(new ProviderLoginListener() {
                @Override
                public void onProviderLoginListener(ResultAPI result) {
                    if (result.isSuccess()) {
                        achievementsIncrement(incrementalAchievementId, numSteps, listener);
                    } else if (listener != null) {
                        listener.onAchievementsResult(new ResultAPI(-8, Code.AuthV4GoogleResponseFailAchievementsIncrement));
                    }
                }
            });
        }
    }

    /**
     * The listener is stored in a shared field before anything else, because the result of the
     * achievements screen arrives later in onResult, which reads that field.
     */
    public void showAchievements(final ProviderGoogle.GoogleAchievementsListener listener) {
        LoggerImpl.iB(TAG, "GoogleSignIn : Call showAchievements()");

        googleAchievementsListener = listener;

        if (isConnected()) {
            try {
                // A new code is issued before the intent is requested; onResult matches it after
                // the screen has been started and closed.
                mRequestCodeAchievement = generatorRequestCode();
                mAchievementsClient.getAchievementsIntent().addOnCompleteListener(new OnCompleteListener<Intent>() {
                    @Override
                    public void onComplete(@NonNull Task<Intent> task) {
                        if (task.isSuccessful()) {
                            Activity act = HiveActivity.getRecentActivity();
                            act.startActivityForResult(task.getResult(), mRequestCodeAchievement);
                        } else if (googleAchievementsListener != null) {
                            googleAchievementsListener.onAchievementsResult(new ResultAPI(-8, Code.AuthV4GoogleResponseFailShowAchievements));
                        }
                    }
                });
            } catch (final Exception e) {
                e.printStackTrace();
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (googleAchievementsListener != null) {
                            googleAchievementsListener.onAchievementsResult(
                                    new ResultAPI(-8, Code.AuthV4GoogleResponseFailShowAchievements, e.toString())
                            );
                        }
                    }
                });
            }
        } else {
            // After a successful login the method runs again with the same listener. On failure,
            // the -8 is posted and the listener is read from the field, so if another
            // showAchievements call has replaced it meanwhile, the newer listener receives the
            // result.
            login(new ProviderLoginListener() {
                @Override
                public void onProviderLoginListener(ResultAPI result) {
                    if (result.isSuccess()) {
                        showAchievements(listener);
                    } else {
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (googleAchievementsListener != null) {
                                    googleAchievementsListener.onAchievementsResult(
                                            new ResultAPI(-8, Code.AuthV4GoogleResponseFailShowAchievements)
                                    );
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    //--------------------------------------------------------------------
    // Leaderboards
    //--------------------------------------------------------------------

    public void leaderboardsSubmitScore(String leaderboardId, long score) {
        leaderboardsSubmitScore(leaderboardId, score, null);
    }

    /**
     * Same flow as achievementsReveal, using submitScore and submitScoreImmediate; only whether
     * the task succeeded is reported, not the returned submission data.
     */
    public void leaderboardsSubmitScore(final String leaderboardId, final long score, @Nullable final ProviderGoogle.GoogleLeaderboardsListener listener) {
        if (TextUtils.isEmpty(leaderboardId)) {
            LoggerImpl.eB(TAG, "GoogleSignIn leaderboardsSubmitScore - leaderboardId is empty");
            return;
        }

        if (isConnected()) {
            try {
                if (listener == null) {
                    LoggerImpl.iB(TAG, "GoogleSignIn : Call submitScore()");
                    mLeaderboardsClient.submitScore(leaderboardId, score);
                } else {
                    LoggerImpl.iB(TAG, "GoogleSignIn : Call submitScoreImmediate()");
                    // The ScoreSubmissionData result is not read, so any successful completion
                    // reports success.
                    mLeaderboardsClient.submitScoreImmediate(leaderboardId, score).addOnCompleteListener(new OnCompleteListener<ScoreSubmissionData>() {
                        @Override
                        public void onComplete(@NonNull Task<ScoreSubmissionData> task) {
                            if (task.isSuccessful()) {
                                listener.onLeaderboardsResult(new ResultAPI(ResultAPI.SUCCESS, Code.Success));
                            } else {
                                listener.onLeaderboardsResult(new ResultAPI(-8, Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore));
                            }
                        }
                    });
                }
            } catch (final Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLeaderboardsResult(new ResultAPI(-8, Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore, e.toString()));
                        }
                    });
                }
            }
        } else {
            login(new ProviderLoginListener() {
                @Override
                public void onProviderLoginListener(ResultAPI result) {
                    if (result.isSuccess()) {
                        leaderboardsSubmitScore(leaderboardId, score, listener);
                    } else if (listener != null) {
                        listener.onLeaderboardsResult(new ResultAPI(-8, Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore));
                    }
                }
            });
        }
    }

    /**
     * Mirrors showAchievements. The listener is kept in a field for onResult, a new code is
     * issued, and the all-leaderboards screen is launched from the most recent activity.
     */
    public void showLeaderboards(final ProviderGoogle.GoogleLeaderboardsListener listener) {
        LoggerImpl.iB(TAG, "GoogleSignIn : Call showLeaderboards()");

        googleLeaderboardsListener = listener;
        if (isConnected()) {
            try {
                mRequestCodeLeaderboards = generatorRequestCode();
                mLeaderboardsClient.getAllLeaderboardsIntent().addOnCompleteListener(new OnCompleteListener<Intent>() {
                    @Override
                    public void onComplete(@NonNull Task<Intent> task) {
                        if (task.isSuccessful()) {
                            Activity act = HiveActivity.getRecentActivity();
                            act.startActivityForResult(task.getResult(), mRequestCodeLeaderboards);
                        } else {
                            if (googleLeaderboardsListener != null) {
                                googleLeaderboardsListener.onLeaderboardsResult(new ResultAPI(-8, Code.AuthV4GoogleResponseFailShowLeaderboards));
                            }
                        }
                    }
                });
            } catch (final Exception e) {
                e.printStackTrace();
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (googleLeaderboardsListener != null) {
                            googleLeaderboardsListener.onLeaderboardsResult(
                                    new ResultAPI(-8, Code.AuthV4GoogleResponseFailShowLeaderboards, e.toString())
                            );
                        }
                    }
                });
            }
        } else {
            login(new ProviderLoginListener() {
                @Override
                public void onProviderLoginListener(ResultAPI result) {
                    if (result.isSuccess()) {
                        showLeaderboards(listener);
                    } else {
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (googleLeaderboardsListener != null) {
                                    googleLeaderboardsListener.onLeaderboardsResult(
                                            new ResultAPI(-8, Code.AuthV4GoogleResponseFailShowLeaderboards)
                                    );
                                }
                            }
                        });
                    }
                }
            });
        }
    }


    /**
     * Generate integer in [0, 65500)
     */
    private static int generatorRequestCode() {
        // nextInt with a bound returns a value from 0 up to 65499, so each code is non-negative; a
        // new SecureRandom is created on each call.
        int randomNum = new SecureRandom().nextInt(65500);

        if(randomNum < 0) {
            randomNum *= -1;
        }

        return randomNum;
    }



    //--------------------------------------------------------------------
    // Friends [NOT Support Provider]
    //--------------------------------------------------------------------

    @Override
    protected void getFriends(final ProviderFriendsListener listener) {
        // Friends lists are not offered for this provider; a listener receives -2 with a null
        // list, posted to the main thread.
        LoggerImpl.wB(TAG, "[getFriends] Google is not supported provider.");
        if (listener != null) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProviderFriendsListener(new ResultAPI(-2, Code.AuthV4ProviderNotSupportGetFriends, "[getFriends] Google is not supported provider."), null);
                }
            });
        }
    }

    //--------------------------------------------------------------------
    // GooglePlayerId
    //--------------------------------------------------------------------

    /**
     * 사용자로부터 구글 플레이 플레이어 ID를 비롯한 데이터를 가져오는 방법을 제공합니다.
     */
    public void getGooglePlayerId(ProviderGoogle.GooglePlayerIdListener listener) {
        // Both values stay empty unless the property file holds entries for the current Google
        // user. The listener is always answered synchronously and is called without a null check.
        String googlePlayerId = "";
        String authCode = "";

        // Without a Google provider the result is -2 with empty strings, returned before any
        // stored data is read.
        if (!AuthV4Impl.getInstance().hasGoogleProvider()) {
            listener.onPlayerIdResult(new ResultAPI(-2, Code.AuthV4GoogleNotSupported), "", "");
            return;
        }

        // Reads the player info through AuthV4; only a Google entry with a non-empty
        // providerUserId leads to a lookup.
        AuthV4.PlayerInfo playerInfo = AuthV4.getPlayerInfo();
        if (playerInfo != null && playerInfo.providerInfoData != null) {
            AuthV4.ProviderInfo providerInfo = playerInfo.providerInfoData.get(AuthV4.ProviderType.GOOGLE);
            if (providerInfo != null && !TextUtils.isEmpty(providerInfo.providerUserId)) {
                // Reverses the chain written in onConnected: the user id gives the player id, and
                // the player id gives the auth code.
                Property prop = new Property("google_games.prop");
                prop.loadProperties();
                googlePlayerId = prop.getValue(providerInfo.providerUserId, "");
                authCode = prop.getValue(googlePlayerId, "");
            }
        }

        LoggerImpl.i(TAG, "GoogleSignIn : getGooglePlayerId - \nGoogleGamesPlayerId : "
                + googlePlayerId + "\nauthCode : " + authCode);

        // The result is a no-argument ResultAPI whether or not values were found, so empty strings
        // are how a caller learns that nothing was stored.
        listener.onPlayerIdResult(new ResultAPI(), googlePlayerId, authCode);
    }
}
