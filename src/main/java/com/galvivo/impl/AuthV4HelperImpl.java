package com.galvivo.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.galvivo.AuthV4;
import com.galvivo.AuthV4.AuthV4CheckProviderListener;
import com.galvivo.AuthV4.AuthV4ConnectListener;
import com.galvivo.AuthV4.AuthV4DisconnectListener;
import com.galvivo.AuthV4.AuthV4ResolveConflictListener;
import com.galvivo.AuthV4.AuthV4SignInListener;
import com.galvivo.AuthV4.AuthV4SignOutListener;
import com.galvivo.AuthV4.Helper.AuthV4HelperListener;
import com.galvivo.AuthV4.Helper.ConflictSingleViewInfo;
import com.galvivo.AuthV4.PlayerInfo;
import com.galvivo.AuthV4.ProviderInfo;
import com.galvivo.AuthV4.ProviderType;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.HiveInternalActivity;
import com.galvivo.ProviderGoogle;
import com.galvivo.ProviderGoogle.GoogleAchievementsListener;
import com.galvivo.ProviderGoogle.GoogleLeaderboardsListener;
import com.galvivo.ResultAPI;
import com.galvivo.ResultAPI.Code;
import com.galvivo.base.HttpClient.HttpClientResponse;
import com.galvivo.base.HttpClient.HttpRequestListener;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.impl.authv4.AuthV4Network;
import com.galvivo.impl.authv4.AuthV4Network.ResponseProviderFriendsList;

import java.util.ArrayList;

/**
 * This class is the singleton helper extension class. You may extend this class if you would like to customize AuthV4Helper.
 * 
 * <p>
 * The following customization points are available to extend:
 * <ul>
 * <li>{@link #useConnectCustomUI}</li>
 * <li>{@link #useSignInCustomUI}</li>
 * <li>{@link #useSyncAccountCustomUI}</li>
 * <li>{@link #useAchievementCustomUI}</li>
 * </ul>
 * 
 */
public class AuthV4HelperImpl {

    /**
     * volatile makes the double-checked lazy init in getInstance() publish a fully built instance
     * to other threads.
     */
    private static volatile AuthV4HelperImpl authV4HelperImpl = null;

    private AuthV4HelperListener signInListener = null;
    private AuthV4HelperListener connectListener = null;
    public AuthV4HelperListener conflictListener = null;

    private ProviderType conflictProviderType = null;
    private PlayerInfo conflictPlayerInfo = null;

    public static AuthV4HelperImpl getInstance() {
        if (authV4HelperImpl == null) {
            synchronized (AuthV4Impl.class) {
                if (authV4HelperImpl == null) {
                    authV4HelperImpl = new AuthV4HelperImpl();
                }
            }
        }

        return authV4HelperImpl;
    }

    public AuthV4HelperImpl() {

    }

    public enum AuthV4HelperResolveMode {
        NONE(1), SELECT(2), SWITCH(3);

        private int value;

        private AuthV4HelperResolveMode(int value) {

            this.value = value;
        }

        /**
         * Return the string representation of the resolve mode enum value.
         */
        public String getStringValue() {

            return String.valueOf(value);
        }

        /**
         * Return the int value of the resolve mode enum value.
         */
        public int getValue() {

            return value;
        }

        /**
         * Return the resolve mode object by int value.
         */
        public static AuthV4HelperResolveMode findValue(int value) {
            switch (value) {
            case 1:
                return NONE;
            case 2:
                return SELECT;
            case 3:
                return SWITCH;
            }
            return null;
        }
    }

    /**
     * Sync the account with the provider type. {@link ProviderType#AUTO} is checked as {@link ProviderType#GOOGLE}.
     * 
     * <p>
     * If it returns a conflict, you may customize the conflict UI by overriding {@link #useSyncAccountCustomUI()}. Otherwise, the conflict is handled with
     * {@link AuthV4HelperResolveMode#NONE} as a resolve strategy.
     * 
     * @param providerType The provider type to sync.
     * @param listener The listener object of AuthV4HelperListener. See {@link AuthV4HelperListener} for more information.
     */
    public void syncAccount(ProviderType providerType, AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[syncAccount] ProvideType : " + providerType);
        // The public overload always uses NONE, so even without custom UI a sync conflict is only
        // reported, never resolved here.
        syncAccount(providerType, useSyncAccountCustomUI(), AuthV4HelperResolveMode.NONE, listener);
    }

    /**
     * Sign in with auto sign in, Google provider or explicit sign in.
     * 
     * If it returns a conflict, you may customize the conflict UI by overriding {@link #useSignInCustomUI()}.
     * 
     * @param signInListener The listener object of AuthV4HelperListener. See {@link AuthV4HelperListener} for more information.
     */
    public void signIn(AuthV4HelperListener signInListener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[signIn]");

        if (signInListener == null) {
            LoggerImpl.eB(AuthV4.Helper.TAG, "[SignIn] AuthV4HelperInListener is null");
            return;
        }

        // Check if SignIn available.
        ResultAPI result = signInStatus();
        if (!result.isSuccess()) {
            LoggerImpl.wB(AuthV4.Helper.TAG, "[SignIn] Need AuthV4 setup first");
            signInListener.onAuthV4Helper(result, null);
            return;
        }

        // signInListener works as an in-progress flag. It is cleared only in signInResult(), so
        // every path below must end by calling signInResult(), or later signIn() calls will keep
        // getting AuthV4InProgressSignIn.
        if (this.signInListener == null) {
            this.signInListener = signInListener;

            // auto signin
            AuthV4Impl instance = AuthV4Impl.getInstance();
            if (instance.isAutoSignIn()) {
                instance.signIn(ProviderType.AUTO, new AuthV4SignInListener() {

                    @Override
                    public void onAuthV4SignIn(ResultAPI result, PlayerInfo playerInfo) {
                        if (result.isSuccess()) {
                            ProviderInfo google = getGoogleProviderInfo(playerInfo);

                            if (google != null) {
                                // SELECT means that, when custom UI is off, a conflict found after
                                // auto sign-in opens the helper's conflict selection page instead
                                // of just being returned.
                                syncAccount(ProviderType.AUTO, useSignInCustomUI(), AuthV4HelperResolveMode.SELECT, new AuthV4HelperListener() {

                                    @Override
                                    public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo) {

                                        // Only success or a conflict is passed on as is. Any other
                                        // failure of the sync step still counts as a successful
                                        // sign-in, because the AUTO sign-in already worked; the
                                        // caller gets the current player with a success result.
                                        if (result.isSuccess() || result.code == Code.AuthV4ConflictPlayer) {
                                            // auto login success or auto login conflict.
                                            signInResult(result, playerInfo);
                                        } else {
                                            // auto login fail because of other reason.
                                            signInResult(new ResultAPI(), currentPlayer());
                                        }

                                    }
                                });
                            } else {
                                signInResult(result, playerInfo);
                            }

                        } else {
                            // if autologin fail, check Implified login
                            implifiedLogin();
                        }

                    }
                });
            } else {
                // if no autologin, check implified login
                implifiedLogin();
            }

        } else {
            // A second signIn() made while one is still running is rejected at once; the first
            // caller's listener is kept.
            signInListener.onAuthV4Helper(new ResultAPI(-3, Code.AuthV4InProgressSignIn), null);
        }

    }

    /**
     * Sign out the current providers.
     * 
     * @param listener The listener object of AuthV4HelperListener. See {@link AuthV4HelperListener} for more information.
     */
    public void signOut(final AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[signOut]");
        internalSignOut(new AuthV4HelperListener() {

            @Override
            public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo) {
                // The player info from sign-out is always dropped; callers get null.
                listener.onAuthV4Helper(result, null);
            }
        });
    }

    /**
     * Disconnect the linked provider.
     * 
     * @param providerType The provider type to disconnect.
     * @param listener The listener object of AuthV4HelperListener. See {@link AuthV4HelperListener} for more information.
     */
    public void disconnect(ProviderType providerType, final AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[disconnect] ProvideType : " + providerType);
        AuthV4Impl api = AuthV4Impl.getInstance();
        api.disconnect(providerType, new AuthV4DisconnectListener() {

            @Override
            public void onAuthV4Disconnect(ResultAPI result) {

                listener.onAuthV4Helper(result, null);
            }

        });
    }

    /**
     * Connect to the provider by ProviderType type.
     * 
     * If it returns a conflict, you may customize the conflict UI by overriding {@link #useConnectCustomUI()}. Otherwise, it will call {@link #showConflict(AuthV4HelperListener)}
     * with {@link AuthV4HelperResolveMode#SELECT} as a resolve strategy.
     * 
     * @param providerType The provider type to connect.
     * @param connectListener The listener object of AuthV4HelperListener. See {@link AuthV4HelperListener} for more information.
     */
    public void connect(ProviderType providerType, AuthV4HelperListener connectListener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[connect] ProvideType : " + providerType);

        // connectListener guards against concurrent connects the same way signInListener does, and
        // connectResult() clears it. The rejection reuses the sign-in in-progress code.
        if (this.connectListener == null) {
            this.connectListener = connectListener;

            internalConnect(providerType, useConnectCustomUI(), new AuthV4HelperListener() {

                @Override
                public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo) {
                    connectResult(result, playerInfo);
                }

            });
        } else {
            connectListener.onAuthV4Helper(new ResultAPI(-3, Code.AuthV4InProgressSignIn), null);
        }
    }

    /**
     * Show the achievements page if the user signed in Google Play. Otherwise, it will try to connect Google Play.
     * 
     * If it returns a conflict, you may customize the conflict UI by overriding {@link #useAchievementCustomUI()}. Otherwise, it will call {@link #showConflict(AuthV4HelperListener)}
     * with {@link AuthV4HelperResolveMode#SELECT} as a resolve strategy.
     * 
     * @param listener The listener object of AuthV4HelperListener. See {@link AuthV4HelperListener} for more information.
     */
    public void showAchievements(@NonNull final AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[showAchievements]");

        checkGoogleAccount(new AuthV4HelperListener() {

            @Override
            public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo) {
                if (result.isSuccess()) {
                    ProviderGoogle.showAchievements(new GoogleAchievementsListener() {

                        @Override
                        public void onAchievementsResult(ResultAPI result) {
                            // A Google logout reported by the achievements screen also signs the
                            // SDK out. The caller still gets the original logout result, not the
                            // sign-out result.
                            if (result.code == Code.AuthV4GoogleLogout) {
                                // internal logout.
                                internalSignOut(new AuthV4HelperListener() {

                                    @Override
                                    public void onAuthV4Helper(ResultAPI signOutResult, PlayerInfo signOutPlayerInfo) {
                                        listener.onAuthV4Helper(result, null);

                                    }
                                });

                            } else {
                                listener.onAuthV4Helper(result, null);
                            }

                        }
                    });
                } else {
                    listener.onAuthV4Helper(result, playerInfo);
                }

            }
        });
    }

    /**
     * Show the leaderboards page if the user signed in Google Play. Otherwise, it will try to connect Google Play.
     * 
     * If it returns a conflict, you may customize the conflict UI by overriding {@link #useAchievementCustomUI()}. Otherwise, it will call {@link #showConflict(AuthV4HelperListener)}
     * with {@link AuthV4HelperResolveMode#SELECT} as a resolve strategy.
     * 
     * @param listener The listener object of AuthV4HelperListener. See {@link AuthV4HelperListener} for more information.
     */
    public void showLeaderboard(@NonNull final AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[showLeaderboard]");

        checkGoogleAccount(new AuthV4HelperListener() {

            @Override
            public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo) {
                if (result.isSuccess()) {
                    ProviderGoogle.showLeaderboards(new GoogleLeaderboardsListener() {

                        @Override
                        public void onLeaderboardsResult(ResultAPI result) {
                            // Same handling as in showAchievements: a Google logout signs the SDK
                            // out and the logout code is passed on to the caller.
                            if (result.code == Code.AuthV4GoogleLogout) {
                                // internal logout.
                                internalSignOut(new AuthV4HelperListener() {

                                    @Override
                                    public void onAuthV4Helper(ResultAPI signOutResult, PlayerInfo signOutPlayerInfo) {
                                        listener.onAuthV4Helper(result, null);

                                    }
                                });

                            } else {
                                listener.onAuthV4Helper(result, null);
                            }
                        }
                    });
                } else {
                    listener.onAuthV4Helper(result, playerInfo);
                }

            }
        });

    }

    /**
     * This function will display the conflict selection page. When the user confirms the selection, the conflict is resolved or the account is switched.
     * 
     * @param listener The listener object of AuthV4HelperListener. See {@link AuthV4HelperListener} for more information.
     */
    public void showConflict(final AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[showConflict]");

        if (!hasConflict()) {
            listener.onAuthV4Helper(new ResultAPI(-1, Code.AuthV4InvalidConflictInfo, "Not conflicted."), null);
            return;
        }

        // The selection activity reports through this public field, so it has to be set before the
        // activity is started below.
        conflictListener = new AuthV4HelperListener() {

            @Override
            public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo) {
                LoggerImpl.iB(AuthV4.Helper.TAG, "[conflictListener] - onAuthV4Helper()");

                // Save the reference of activity to close
                final Activity usedActivity = HiveInternalActivity.getRecentActivity();

                // A success result from the selection page means keep the current player and link
                // the conflicting provider. Any other result means switch to the conflict player.
                if (result.isSuccess()) {
                    resolveConflict(new AuthV4HelperListener() {

                        @Override
                        public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo) {
                            // The caller is notified before the dialog activity finishes, so the
                            // caller sees the result while the dialog is still open.
                            listener.onAuthV4Helper(result, playerInfo);

                            // Close activity
                            if (usedActivity != null) {
                                usedActivity.finish();
                            }
                        }
                    });
                } else {
                    switchAccount(new AuthV4HelperListener() {

                        @Override
                        public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo) {
                            listener.onAuthV4Helper(result, playerInfo);

                            // Close activity
                            if (usedActivity != null) {
                                usedActivity.finish();
                            }
                        }
                    });
                }

            }
        };

        // The activity is started on the main looper because showConflict can be reached from
        // network or SDK callbacks on other threads.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(HiveActivity.getRecentActivity(), HiveInternalActivity.class);
                intent.setAction("AuthV4HelperWebViewDialogShowConflictSelection");
                // The activity reads the provider type from this extra, which depends on
                // conflictProviderType being set alongside conflictPlayerInfo.
                intent.putExtra("conflictProviderType", conflictProviderType.getValue());

                HiveActivity.getRecentActivity().startActivity(intent);
            }
        });
    }

    /**
     * This function will display the single view conflict selection page. When the user confirms the selection, the selected player info is returned.
     * 
     * @param listener The listener object of AuthV4HelperListener. See {@link AuthV4HelperListener} for more information.
     */
    public void showConflict(ConflictSingleViewInfo conflictData, final AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[showConflict] ConflictSingleViewInfo : " + (conflictData != null ? conflictData.toString() : "conflictData is null"));

        if (!hasConflict()) {
            listener.onAuthV4Helper(new ResultAPI(-1, Code.AuthV4InvalidConflictInfo, "Not conflicted."), null);
            return;
        }

        // put conflict player id to website argument for conflict webview
        if (!"".equals(conflictData.getPlayerData().get("player_id"))) {
            conflictData.getPlayerData().put("player_id", conflictPlayerInfo.playerId);
        }

        AuthV4Impl.getInstance().showConflictSelection(null, conflictData.getPlayerData(), new AuthV4SignInListener() {

            @Override
            public void onAuthV4SignIn(ResultAPI result, PlayerInfo playerInfo) {

                // Conflict state is cleared whatever the selection outcome is, so after this call
                // hasConflict() is false even if the user cancelled.
                cleanUpConflictInfo();
                if (result.isSuccess()) {
                    // A successful selection is reported as a player change, the same code
                    // internalSwitchAccount uses, and not as plain success.
                    ResultAPI resultSw = new ResultAPI(-15, Code.AuthV4PlayerChange);
                    listener.onAuthV4Helper(resultSw, playerInfo);
                } else {
                    listener.onAuthV4Helper(result, playerInfo);
                }

            }
        });
    }

    /**
     * Resolve the conflict by linking all the conflict IDPs
     * 
     * See {@link #switchAccount(AuthV4HelperListener)}.
     * 
     * @param listener The listener object of AuthV4HelperListener. See {@link AuthV4HelperListener} for more information.
     */
    public void resolveConflict(final AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[resolveConflict]");

        if (!hasConflict()) {
            listener.onAuthV4Helper(new ResultAPI(-1, Code.AuthV4InvalidConflictInfo, "Not conflicted."), null);
            return;
        }
        internalResolveConflict(listener);

    }

    /**
     * Switch account to the conflict player of PlayerInfo data.
     * 
     * See {@link #resolveConflict(AuthV4HelperListener)}.
     * 
     * @param listener The listener object of AuthV4HelperListener. See {@link AuthV4HelperListener} for more information.
     */
    public void switchAccount(final AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[switchAccount]");

        if (!hasConflict()) {
            listener.onAuthV4Helper(new ResultAPI(-1, Code.AuthV4InvalidConflictInfo, "Not conflicted."), null);
            return;
        }

        internalSwitchAccount(listener);

    }

    /**
     * Get the list of providers available for linking.
     * 
     * @return list of {@link ProviderType}
     */
    public ArrayList<ProviderType> getIDPList() {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[getIDPList]");

        return AuthV4Impl.getInstance().getIDPList();
    }

    // ======================================================================================================
    // Private
    // ======================================================================================================

    private void explicitLogin() {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[explicitLogin]");

        // explicitLogin, save implified info into propertylist
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }
        // The flag is set before the explicit sign-in UI opens, so later sign-ins skip the
        // implicit Google attempt even if the user cancels this one.
        Property.getInstance().setValue("authv4.implified_signed_in_ever", "true");
        // When the property store does not autosave, it is written out here; without this the flag
        // would be lost on restart and the implicit attempt would run again.
        if (!Property.getInstance().isAutosave()) {
            Property.getInstance().writeProperties(Configuration.getContext());
        }

        if (useSignInCustomUI()) {
            // With custom sign-in UI the helper does not show its own sign-in screen. It ends the
            // flow with this code so the caller can show its own explicit sign-in.
            signInResult(new ResultAPI(-9, Code.AuthV4HelperImplifiedLoginFail, "Need explicit login."), null);
        } else {
            AuthV4Impl.getInstance().showSignIn(new AuthV4SignInListener() {

                @Override
                public void onAuthV4SignIn(ResultAPI result, PlayerInfo playerInfo) {
                    signInResult(result, playerInfo);
                }
            });
        }

    }

    private void implifiedLogin() {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[implifiedLogin]");

        // if first signin, use explicit signin
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }
        // The stored flag means an implicit or explicit sign-in has already happened at least
        // once; implicit Google sign-in is tried only while the flag is still false.
        Boolean hasSignedInEver = Boolean.valueOf(Property.getInstance().getValue("authv4.implified_signed_in_ever", "false"));
        // Implicit Google sign-in runs only when a Google provider exists and no earlier sign-in
        // was recorded; in every other case the explicit sign-in path is used.
        if (AuthV4Impl.getInstance().hasGoogleProvider() && !hasSignedInEver) {
            // implified login, google save
            internalImplifiedLogin();
        } else {

            // explicit login when: 1) no google, 2) first signin, 3) signin fail before for implified login
            explicitLogin();
        }

    }

    private void checkProvider(final ProviderType providerType, final ProviderInfo currentProviderInfo, final PlayerInfo playerInfo, final AuthV4HelperListener listener) {

        // The full objects are logged through i and only the player id through iR, which keeps the
        // iR output to ids.
        LoggerImpl.i(AuthV4.Helper.TAG, "[checkProvider] ProviderType : " + providerType + "\n" + "ProviderInfo : " + currentProviderInfo + "\n" + "PlayerInfo : " + playerInfo);
        LoggerImpl.iR(AuthV4.Helper.TAG, "[checkProvider] ProviderType : " + providerType + "\n" + "ProviderInfo : " + currentProviderInfo + "\n" + "PlayerInfo : "
                + (playerInfo != null ? playerInfo.playerId : ""));

        AuthV4Impl instance = AuthV4Impl.getInstance();
        instance.checkProvider(providerType, new AuthV4CheckProviderListener() {

            @Override
            public void onDeviceProviderInfo(ResultAPI result, ProviderInfo providerInfo) {

                // This switches on errorCode, not on the Code enum used elsewhere.
                switch (result.errorCode) {

                case ResultAPI.SUCCESS:
                    // check if same player id.
                    if (currentProviderInfo != null && currentProviderInfo.providerUserId != null
                            && providerInfo != null
                            && !currentProviderInfo.providerUserId.equals(providerInfo.providerUserId)) {
                        // player mismatch, provider user id does not match: conflict
                        final ResultAPI finalResult = new ResultAPI(-11, Code.AuthV4ConflictPlayer);
                        AuthV4Network authnet = AuthV4Network.getInstance();
                        authnet.playerGetIdpUid(providerType, providerInfo.providerUserId, new HttpRequestListener() {

                            @Override
                            public void onHttpRequest(ResultAPI result, HttpClientResponse response) {
                                if (result.isSuccess()) {

                                    ResponseProviderFriendsList providerFriends = new ResponseProviderFriendsList(response);
                                    // Conflict state is stored only after the lookup succeeds, so
                                    // a failed network call leaves any earlier conflict info
                                    // untouched and hasConflict() unchanged.
                                    conflictProviderType = providerType;
                                    // The map is keyed by the provider user id that the device
                                    // reported, so the looked-up value is the id of the player who
                                    // already owns that provider account; that player becomes the
                                    // conflict target.
                                    long playerId = providerFriends.mapIdpFromProviderUid.get(providerInfo.providerUserId);
                                    conflictPlayerInfo = createPlayer(playerId, providerInfo);
                                    // The conflict player is also handed to AuthV4Impl so its own
                                    // conflict-resolution calls work on the same player this
                                    // helper holds.
                                    AuthV4Impl.getInstance().setRecentConflictPlayerInfo(conflictPlayerInfo);
                                    listener.onAuthV4Helper(finalResult, conflictPlayerInfo);
                                } else {
                                    listener.onAuthV4Helper(result, null);
                                }

                            }
                        });

                    } else {
                        // player match
                        listener.onAuthV4Helper(result, playerInfo);
                    }

                    break;
                case -6:
                    listener.onAuthV4Helper(result, null);
                    break;
                default:
                    // other error
                    listener.onAuthV4Helper(result, null);
                    break;
                }

            }
        });
    }

    private void internalConnect(final ProviderType providerType, final boolean useCustomUI, final AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[internalConnect] ProviderType : " + providerType + "\n" + "useCustomUI : " + useCustomUI);

        AuthV4Impl api = AuthV4Impl.getInstance();
        final PlayerInfo currentPlayer = api.getPlayerInfo();
        api.connect(providerType, new AuthV4ConnectListener() {

            @Override
            public void onAuthV4Connect(ResultAPI result, PlayerInfo playerInfo) {
                LoggerImpl.iB(AuthV4.Helper.TAG, "internalConnect result: " + result);
                LoggerImpl.i(AuthV4.Helper.TAG, "internalConnect playerInfo: " + playerInfo);
                LoggerImpl.iR(AuthV4.Helper.TAG, "internalConnect playerInfo: " + (playerInfo != null ? playerInfo.playerId : ""));

                switch (result.code) {
                case Success:
                    // On success and on a Google cancel the player from before the connect is
                    // returned, not the one from the callback.
                    listener.onAuthV4Helper(result, currentPlayer);
                    break;
                case AuthV4GoogleLoginCancel:
                    listener.onAuthV4Helper(result, currentPlayer);
                    break;
                case AuthV4ConflictPlayer:
                    // Both conflict fields are set before either branch runs, so a custom UI can
                    // later call showConflict, resolveConflict or switchAccount on this state.
                    conflictProviderType = providerType;
                    conflictPlayerInfo = playerInfo;
                    if (useCustomUI) {
                        // provide the conflict player info so the developer can customize the UI.
                        listener.onAuthV4Helper(result, conflictPlayerInfo);
                    } else {
                        // display hive web dialog if no conflict UI.
                        handleHiveConflict(playerInfo, AuthV4HelperResolveMode.SELECT, result, listener);

                    }
                    break;
                default:
                    listener.onAuthV4Helper(result, null);
                    break;
                }

            }
        });
    }

    private void syncAccount(final ProviderType providerType, final boolean useCustomUI, final AuthV4HelperResolveMode resolveMode, final AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[syncAccount] ProviderType : " + providerType + "\n" + "useCustomUI : " + useCustomUI + "\n" + "ResolveMode : " + resolveMode);

        // Setup and a stored player are checked first, so checkProvider is never run without an
        // authorized user.
        ResultAPI syncResult = syncAccountStatus(providerType);
        if (!syncResult.isSuccess()) {
            listener.onAuthV4Helper(syncResult, null);
            return;
        }

        final PlayerInfo currentPlayer = currentPlayer();

        // AUTO is checked as GOOGLE because the player's provider map holds concrete provider
        // types, never AUTO.
        ProviderType checkType = providerType;
        if (checkType == ProviderType.AUTO) {
            checkType = ProviderType.GOOGLE;
        }

        ProviderInfo currentProviderInfo = getProviderInfo(currentPlayer, checkType);
        // A sync is possible only for a provider already linked to the current player. Otherwise
        // the caller gets AuthV4NotSupportedProviderType together with the current player.
        if (currentProviderInfo != null) {

            // If current provider type exist in the player info, this code will be run.
            checkProvider(checkType, currentProviderInfo, currentPlayer, new AuthV4HelperListener() {

                @Override
                public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo) {

                    switch (result.code) {
                    case AuthV4ConflictPlayer:
                        // show the conflict windows for user to confirm which player to use.
                        if (useCustomUI) {
                            listener.onAuthV4Helper(result, playerInfo);
                        } else {
                            handleHiveConflict(playerInfo, resolveMode, result, listener);
                        }
                        break;
                    default:
                        listener.onAuthV4Helper(result, playerInfo);
                        break;
                    }
                }
            });

        } else {

            // If current provider type not exist in the player info, this code will be run.
            listener.onAuthV4Helper(new ResultAPI(-2, Code.AuthV4NotSupportedProviderType, "Connected provider not found"), currentPlayer);

        }
    }

    private void handleHiveConflict(PlayerInfo conflictPlayer, AuthV4HelperResolveMode mode, ResultAPI result, AuthV4HelperListener listener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[handleHiveConflict] PlayerInfo : " + (conflictPlayer != null ? conflictPlayer.toString() : "conflictPlayer is null") + "\n" + "ResolveMode : "
                + mode + "\n" + "ResultAPI : " + (result != null ? result.toString() : "result is null"));
        LoggerImpl.iR(AuthV4.Helper.TAG, "[handleHiveConflict] PlayerInfo : " + (conflictPlayer != null ? conflictPlayer.playerId : "conflictPlayer is null") + "\n" + "ResolveMode : "
                + mode + "\n" + "ResultAPI : " + (result != null ? result.toString() : "result is null"));

        // NONE returns the conflict untouched, SELECT opens the selection page, and SWITCH moves
        // straight to the conflict player with no UI.
        switch (mode) {
        case NONE:
            listener.onAuthV4Helper(result, conflictPlayer);
            break;

        case SELECT:
            showConflict(new AuthV4HelperListener() {

                @Override
                public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo) {
                    listener.onAuthV4Helper(result, playerInfo);
                }
            });
            break;

        case SWITCH:
            switchAccount(new AuthV4HelperListener() {

                @Override
                public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo) {
                    listener.onAuthV4Helper(result, playerInfo);
                }
            });
            break;

        default:
            break;
        }
    }

    private void internalSignOut(final AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[internalSignOut]");

        AuthV4Impl api = AuthV4Impl.getInstance();
        api.signOut(new AuthV4SignOutListener() {

            @Override
            public void onAuthV4SignOut(ResultAPI result) {
                listener.onAuthV4Helper(result, null);
            }
        });
    }

    private void internalResolveConflict(final AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[internalResolveConflict]");

        AuthV4Impl api = AuthV4Impl.getInstance();
        api.resolveConflict(new AuthV4ResolveConflictListener() {

            @Override
            public void onAuthV4ResolveConflict(ResultAPI result) {
                if (result.isSuccess()) {
                    // A successful resolve is reported as AuthV4PlayerResolved, with the current
                    // player (now holding the linked provider), and not as plain success.
                    ResultAPI finalResult = new ResultAPI(-6, Code.AuthV4PlayerResolved);

                    // Conflict info is cleared only on success, so a failed resolve can be retried
                    // with the same conflict.
                    cleanUpConflictInfo();
                    listener.onAuthV4Helper(finalResult, currentPlayer());

                } else {
                    listener.onAuthV4Helper(result, null);
                }

            }

        });
    }

    private void internalSwitchAccount(final AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[internalSwitchAccount]");

        AuthV4Impl api = AuthV4Impl.getInstance();
        // This relies on hasConflict() having been checked by the caller; conflictPlayerInfo must
        // be non-null here.
        api.selectConflict(conflictPlayerInfo.playerId, new AuthV4SignInListener() {

            @Override
            public void onAuthV4SignIn(ResultAPI result, PlayerInfo playerInfo) {

                if (result.isSuccess()) {
                    // As with resolve, conflict info is cleared only on success, so a failed
                    // switch leaves the conflict open and available for retry.
                    cleanUpConflictInfo();
                    ResultAPI resultSw = new ResultAPI(-15, Code.AuthV4PlayerChange);
                    listener.onAuthV4Helper(resultSw, playerInfo);

                } else {
                    listener.onAuthV4Helper(result, null);
                }

            }

        });

    }

    private void internalImplifiedLogin() {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[internalImplifiedLogin]");

        AuthV4Impl api = AuthV4Impl.getInstance();
        api.signIn(ProviderType.GOOGLE, new AuthV4SignInListener() {

            @Override
            public void onAuthV4SignIn(ResultAPI result, PlayerInfo playerInfo) {
                // If implicit Google sign-in fails, the flow falls back to explicit sign-in. That
                // fallback also sets the flag, so the implicit attempt will not repeat.
                if (!result.isSuccess()) {
                    // Signin fail, google implified login fail, try explicit login
                    explicitLogin();
                } else {
                    // Signin success, google implified login success, save implified info into propertylist
                    if (!Property.getInstance().isLoaded()) {
                        Property.getInstance().loadProperties(Configuration.getContext());
                    }
                    // This records the successful implicit sign-in before the result is delivered,
                    // so the flag is already persisted by the time the caller reacts.
                    Property.getInstance().setValue("authv4.implified_signed_in_ever", "true");
                    if (!Property.getInstance().isAutosave()) {
                        Property.getInstance().writeProperties(Configuration.getContext());
                    }

                    signInResult(result, playerInfo);
                }
            }
        });
    }

    private void checkGoogleAccount(final AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[checkGoogleAccount]");

        ResultAPI sync = syncAccountStatus(ProviderType.GOOGLE);
        if (!sync.isSuccess()) {
            listener.onAuthV4Helper(sync, null);
            return;
        }

        // Not connected to Google Play
        if (!ProviderGoogle.isConnected()) {
            ResultAPI result = new ResultAPI(-2, Code.AuthV4GoogleNotSupported);
            listener.onAuthV4Helper(result, null);
            return;
        }

        // Google Play features need both a live Google Play connection and a Google provider
        // configured in AuthV4. Either one missing is reported as AuthV4GoogleNotSupported.
        if (AuthV4Impl.getInstance().hasGoogleProvider()) {
            final AuthV4HelperListener final_listener = new AuthV4HelperListener() {

                @Override
                public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo) {
                    listener.onAuthV4Helper(result, playerInfo);
                }
            };

            PlayerInfo currentPlayer = currentPlayer();
            ProviderInfo googleProviderInfo = getGoogleProviderInfo(currentPlayer);
            // If Google is already linked, it is checked for a mismatch with the device account.
            // If not, Google is connected first; either way a conflict may be returned.
            if (googleProviderInfo != null) {
                syncAccount(ProviderType.GOOGLE, useAchievementCustomUI(), AuthV4HelperResolveMode.SELECT, final_listener);
            } else {
                internalConnect(ProviderType.GOOGLE, useAchievementCustomUI(), final_listener);
            }

        } else {
            ResultAPI result = new ResultAPI(-2, Code.AuthV4GoogleNotSupported);
            listener.onAuthV4Helper(result, null);
            return;
        }

    }

    public void leaderboardsSubmitScore(final String leaderboardId, final long score, final AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[leaderboardsSubmitScore] leaderboardId : " + leaderboardId);

        checkGoogleAccount(new AuthV4HelperListener() {

            @Override
            public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo) {
                if (result.isSuccess()) {
                    // A null listener is allowed here: the score is submitted fire-and-forget, and
                    // failures of the account check are dropped.
                    if (listener == null) {
                        ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score);
                    } else {
                        ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score, new GoogleLeaderboardsListener() {

                            @Override
                            public void onLeaderboardsResult(ResultAPI result) {
                                listener.onAuthV4Helper(result, null);
                            }
                        });
                    }
                } else {
                    if (listener != null) {
                        listener.onAuthV4Helper(result, playerInfo);
                    }
                }
            }
        });

    }

    public void achievementsReveal(final String achievementId, final AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[achievementsReveal] achievementId : " + achievementId);

        checkGoogleAccount(new AuthV4HelperListener() {

            @Override
            public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo) {
                if (result.isSuccess()) {
                    // A null listener means no callback at all, including for account-check
                    // failures.
                    if (listener == null) {
                        ProviderGoogle.achievementsReveal(achievementId);
                    } else {
                        ProviderGoogle.achievementsReveal(achievementId, new GoogleAchievementsListener() {

                            @Override
                            public void onAchievementsResult(ResultAPI result) {
                                listener.onAuthV4Helper(result, null);
                            }
                        });
                    }
                } else {
                    if (listener != null) {
                        listener.onAuthV4Helper(result, playerInfo);
                    }
                }
            }
        });

    }

    public void achievementsUnlock(final String achievementId, final AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[achievementsUnlock] achievementId : " + achievementId);

        checkGoogleAccount(new AuthV4HelperListener() {

            @Override
            public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo) {
                if (result.isSuccess()) {
                    // A null listener means no callback at all, including for account-check
                    // failures.
                    if (listener == null) {
                        ProviderGoogle.achievementsUnlock(achievementId);
                    } else {
                        ProviderGoogle.achievementsUnlock(achievementId, new GoogleAchievementsListener() {

                            @Override
                            public void onAchievementsResult(ResultAPI result) {
                                listener.onAuthV4Helper(result, null);
                            }
                        });
                    }
                } else {
                    if (listener != null) {
                        listener.onAuthV4Helper(result, playerInfo);
                    }
                }
            }
        });

    }

    public void achievementsIncrement(final String achievementId, final int value, final AuthV4HelperListener listener) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[achievementsIncrement] achievementId : " + achievementId + ", value : " + value);

        checkGoogleAccount(new AuthV4HelperListener() {

            @Override
            public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo) {
                if (result.isSuccess()) {
                    // A null listener means no callback at all, including for account-check
                    // failures.
                    if (listener == null) {
                        ProviderGoogle.achievementsIncrement(achievementId, value);
                    } else {
                        ProviderGoogle.achievementsIncrement(achievementId, value, new GoogleAchievementsListener() {

                            @Override
                            public void onAchievementsResult(ResultAPI result) {
                                listener.onAuthV4Helper(result, null);

                            }
                        });
                    }
                } else {
                    if (listener != null) {
                        listener.onAuthV4Helper(result, playerInfo);
                    }
                }
            }
        });

    }

    /**
     * Maps each provider to its own cancel code. Providers not listed get the generic
     * AuthV4ProviderLoginCancel.
     */
    private Code cancelResultCodeBy(ProviderType providerType) {
        Code resultCode;
        switch (providerType) {
        case QQ:
            resultCode = Code.AuthV4QQCancelLogin;
            break;
        case VK:
            resultCode = Code.AuthV4VKCancelLogin;
            break;
        case HIVE:
            resultCode = Code.AuthV4HIVEDialogCancel;
            break;
        case GOOGLE:
            resultCode = Code.AuthV4GoogleLoginCancel;
            break;
        case WECHAT:
            resultCode = Code.AuthV4WechatLoginCancel;
            break;
        case FACEBOOK:
            resultCode = Code.AuthV4FacebookUserCanceled;
            break;
        default:
            resultCode = Code.AuthV4ProviderLoginCancel;
            break;
        }
        return resultCode;
    }

    private ProviderInfo getGoogleProviderInfo(PlayerInfo playerInfo) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[getGoogleProviderInfo] PlayerInfo : " + (playerInfo != null ? playerInfo.toString() : "playerInfo is null"));
        LoggerImpl.iR(AuthV4.Helper.TAG, "[getGoogleProviderInfo] PlayerInfo : " + (playerInfo != null ? playerInfo.playerId : "playerInfo is null"));
        return getProviderInfo(playerInfo, ProviderType.GOOGLE);
    }

    /**
     * This function will clean up the data of following.
     * <ul>
     * <li>conflictPlayerInfo = null;</li>
     * <li>conflictProviderType = null;</li>
     * </ul>
     */
    private void cleanUpConflictInfo() {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[cleanUpConflictInfo]");

        conflictPlayerInfo = null;
        conflictProviderType = null;
    }

    private ProviderInfo getProviderInfo(PlayerInfo playerInfo, ProviderType type) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[getProviderInfo] PlayerInfo : " + playerInfo + "\n" + "ProviderType : " + type);
        LoggerImpl.iR(AuthV4.Helper.TAG, "[getProviderInfo] PlayerInfo : " + (playerInfo != null ? playerInfo.playerId : "") + "\n" + "ProviderType : " + type);

        if (playerInfo != null && playerInfo.providerInfoData != null) {
            // The lookup compares by identity, so the first entry whose key equals type is
            // returned; null is returned when the player, its map or the entry is missing.
            for (ProviderType providerType : playerInfo.providerInfoData.keySet()) {
                if (type == providerType)
                    return playerInfo.providerInfoData.get(providerType);
            }
        }
        return null;
    }

    private PlayerInfo createPlayer(long playerId, ProviderInfo info) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[createPlayer] PlayerId : " + playerId + "\n" + "ProviderInfo : " + (info != null ? info.toString() : "providerInfo is null"));
        PlayerInfo playerInfo = new PlayerInfo();
        playerInfo.playerId = playerId;
        // info must be non-null; the new player holds just this one provider entry.
        playerInfo.providerInfoData.put(info.providerType, info);
        return playerInfo;
    }

    private PlayerInfo currentPlayer() {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[currentPlayer]");
        return AuthV4Impl.getInstance().getPlayerInfo();
    }

    private void connectResult(ResultAPI result, PlayerInfo playerInfo) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[connectResult] ResultAPI : " + result + "\n" + "PlayerInfo : " + playerInfo);
        LoggerImpl.iR(AuthV4.Helper.TAG, "[connectResult] ResultAPI : " + result + "\n" + "PlayerInfo : " + (playerInfo != null ? playerInfo.playerId : ""));
        // The listener is invoked and then cleared, so each connect gets at most one result and a
        // new connect is allowed afterwards.
        if (connectListener != null) {
            connectListener.onAuthV4Helper(result, playerInfo);
            connectListener = null;
        }
    }

    private void signInResult(ResultAPI result, PlayerInfo playerInfo) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[signInResult] ResultAPI : " + result + "\n" + "PlayerInfo : " + playerInfo);
        LoggerImpl.iR(AuthV4.Helper.TAG, "[signInResult] ResultAPI : " + result + "\n" + "PlayerInfo : " + (playerInfo != null ? playerInfo.playerId : ""));

        // The listener is invoked and then cleared, ending the sign-in in progress. Calls made
        // when no sign-in is active are ignored.
        if (signInListener != null) {
            signInListener.onAuthV4Helper(result, playerInfo);
            signInListener = null;
        }
    }

    private ResultAPI syncAccountStatus(ProviderType providerType) {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[syncAccountStatus] ProviderType : " + providerType);

        AuthV4Impl api = AuthV4Impl.getInstance();
        if (!api.isSetup()) {
            LoggerImpl.wB(AuthV4.Helper.TAG, "Need AuthV4 setup first");
            return new ResultAPI(-7, Code.AuthV4NotInitialized);
        }

        // Check player info is valid or not
        PlayerInfo playerInfo = PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));

        boolean isAuthorized = playerInfo != null;

        if (!isAuthorized) {
            LoggerImpl.wB(AuthV4.Helper.TAG, "User not authorized.");
            return new ResultAPI(-9, Code.AuthV4SigninFirst);
        }

        return new ResultAPI();
    }

    private ResultAPI signInStatus() {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[signInStatus]");

        AuthV4Impl api = AuthV4Impl.getInstance();
        if (!api.isSetup()) {
            LoggerImpl.wB(AuthV4.Helper.TAG, "[SignIn] Need AuthV4 setup first");
            return new ResultAPI(-7, Code.AuthV4NotInitialized, "[SignIn] Need AuthV4 setup first");
        }

        // signIn is refused once a player is present, so the helper never signs in over an
        // existing session.
        if (currentPlayer() != null) {
            return new ResultAPI(-1, Code.AuthV4AlreadyAuthorized);
        }

        return new ResultAPI();
    }

    private boolean hasConflict() {
        LoggerImpl.iB(AuthV4.Helper.TAG, "[hasConflict]");
        // Only the player info decides whether a conflict exists; conflictProviderType is not
        // checked.
        return conflictPlayerInfo != null;
    }

    // ======================================================================================================
    // Overridden: Divide AuthV4Helper API into sub steps.
    // ======================================================================================================

    /**
     * Tells {@link #syncAccount(ProviderType, AuthV4HelperListener) syncAccount} whether the developer handles a conflict with a custom UI.
     * 
     * @return true if the conflict is returned to the listener for a custom dialog; false to let the helper handle the conflict.
     */
    public boolean useSyncAccountCustomUI() {
        // The default is true, so a conflict goes back to the caller. Override to return false so
        // the helper handles it with the given resolve mode.
        return true;
    }

    /**
     * Tells {@link #signIn(AuthV4HelperListener) signIn} whether the developer handles a conflict with a custom UI.
     * 
     * @return true if the conflict is returned to the listener for a custom dialog; false to let the helper handle the conflict.
     */
    public boolean useSignInCustomUI() {
        // The default is true. With true, an implicit sign-in failure ends with "Need explicit
        // login" and no built-in sign-in screen.
        return true;
    }

    /**
     * Tells {@link #connect(ProviderType, AuthV4HelperListener) connect} whether the developer handles a conflict with a custom UI; otherwise
     * {@link #showConflict(AuthV4HelperListener) showConflict} is called.
     * 
     * @return true if the conflict is returned to the listener for a custom dialog; false to call {@link #showConflict(AuthV4HelperListener) showConflict}.
     */
    public boolean useConnectCustomUI() {
        // The default is true. Override to return false so connect conflicts open the helper's
        // selection page.
        return true;
    }

    /**
     * Tells {@link #showAchievements(AuthV4HelperListener) showAchievements}, {@link #showLeaderboard(AuthV4HelperListener) showLeaderboard} and the other Google Play APIs whether the
     * developer handles a conflict with a custom UI; otherwise {@link #showConflict(AuthV4HelperListener) showConflict} is called.
     * 
     * @return true if the conflict is returned to the listener for a custom dialog; false to call {@link #showConflict(AuthV4HelperListener) showConflict}.
     */
    public boolean useAchievementCustomUI() {
        // The default is true. Override to return false so Google Play conflicts open the helper's
        // selection page.
        return true;
    }
}
