/*
 * Runs the AuthV4 sign-in flow for an Android app from one process-wide singleton. Setup chains
 * provision integration, then get-agreement with an optional terms dialog, then the IdP list, and
 * only then sets the setup flag that most public calls check first; calls bound to a player also
 * need a signed-in player. Sign-in, connect, disconnect and conflict selection combine
 * ProviderImpl logins with AuthV4Network requests, and store the resulting player through
 * setPlayer, which keeps memory, Property and AccountV4 in step. Dialogs open by starting
 * HiveInternalActivity with an action string; each flow sets its public listener field first and
 * clears it in the callback. Most answers are posted to the main looper and are skipped for a null
 * listener.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.AuthV4.AuthV4CheckProviderListener;
import com.galvivo.AuthV4.AuthV4ConnectListener;
import com.galvivo.AuthV4.AuthV4DisconnectListener;
import com.galvivo.AuthV4.AuthV4GetProfileListener;
import com.galvivo.AuthV4.AuthV4MaintenanceListener;
import com.galvivo.AuthV4.AuthV4ProviderFriendsListener;
import com.galvivo.AuthV4.AuthV4ResolveConflictListener;
import com.galvivo.AuthV4.AuthV4SetupListener;
import com.galvivo.AuthV4.AuthV4ShowCafeListener;
import com.galvivo.AuthV4.AuthV4ShowInquiryListener;
import com.galvivo.AuthV4.AuthV4ShowProfileListener;
import com.galvivo.AuthV4.AuthV4ShowTermsListener;
import com.galvivo.AuthV4.AuthV4SignInListener;
import com.galvivo.AuthV4.AuthV4SignOutListener;
import com.galvivo.AuthV4.PlayerInfo;
import com.galvivo.AuthV4.ProviderInfo;
import com.galvivo.AuthV4.ProviderType;
import com.galvivo.Configuration;
import com.galvivo.HiveInternalActivity;
import com.galvivo.PermissionView;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.base.Crypto;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.auth.MaintenanceDialog;
import com.galvivo.impl.authv4.AuthV4AgreementDialog;
import com.galvivo.impl.authv4.AuthV4Network;
import com.galvivo.impl.authv4.AuthV4WebViewDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The AuthV4 hub: every AuthV4 facade, plugin and helper call goes through this singleton. It
 * holds the signed-in player and account, the IdP list, the conflict player, and the listeners
 * the dialogs of HiveInternalActivity answer to.
 * The constructor must not read Property, because Property calls isSetup().
 */
public class AuthV4Impl {

    /**
     * Volatile so that a thread reading the field outside the lock sees a fully constructed object
     * once another thread has assigned it.
     */
    private static volatile AuthV4Impl instance = null;

    /**
     * Double-checked locking: the outer null check avoids taking the lock on every call, and the
     * inner check stops two threads that both saw null from each building an instance.
     */
    public static AuthV4Impl getInstance() {
        if (null == instance) {
            synchronized (AuthV4Impl.class) {
                if (null == instance) {
                    instance = new AuthV4Impl();
                }
            }
        }
        return instance;
    }

    /**
     * Field initializers only create empty containers and the account holder, so the first
     * getInstance call touches no storage or network.
     */
    private AuthV4Impl() {
    }

    /**
     * Told of every provider change (ProviderImpl.notifyChangedProviderInfo); null when nobody
     * listens.
     */
    public static AuthV4CheckProviderListener checkProviderListener = null;

    /**
     * Age gate per hardware id (ConfigurationImpl.getAgeGateU13(hwId)); never null.
     */
    public HashMap<String, Boolean> hwIds = new HashMap<>();

    // Listeners of the dialogs HiveInternalActivity opens for AuthV4.
    public AuthV4AgreementDialog.AuthV4AgreementDialogListener authV4AgreementDialogListener = null;
    /**
     * Each of these is set just before its activity is started and reset to null inside its own
     * callback, so a second show call made before the first page closes replaces the pending
     * listener.
     */
    public AuthV4WebViewDialog.AuthV4WebViewDialogListener showProfileListener = null;
    public AuthV4WebViewDialog.AuthV4WebViewDialogListener checkGDPRAgreementListener = null;
    public SocialHive.ShowHiveDialogListener showCafeListener = null;
    public SocialHive.ShowHiveDialogListener showInquiryListener = null;
    public DialogInterface.OnDismissListener showTermsDialogListener = null;

    /**
     * Final and mutated in place by setPlayer, so a reference obtained from getAccountV4 sees
     * later sign-ins and sign-outs without being fetched again.
     */
    private final AccountV4 accountV4 = new AccountV4();

    // Set once setup has gone through provision, agreement and the IdP list.
    private volatile boolean isSetup = false;
    // The signed-in player (also kept in Property as authv4.player_info_json); null when signed out.
    private PlayerInfo playerInfo = null;
    // The IdP list of the last setup.
    private ArrayList<ProviderType> providerTypeList = new ArrayList<>();
    // The player a connect or a provider check collided with; its providerInfoData holds the one
    // provider the conflict is about.
    private PlayerInfo conflictPlayerInfo = null;

    /**
     * The signed-in account (vid is the player id); never null, its fields are null while no
     * player is signed in.
     */
    public static AccountV4 getAccountV4() {
        // Goes through getInstance, so a static caller creates the singleton if nothing has yet.
        return getInstance().accountV4;
    }

    /*
     * Life-Cycle (HiveActivity)
     */
    public void onStart(Activity activity) {
    }

    /**
     * The lifecycle hooks do no work; AuthV4 state lives in this singleton and in Property, so it
     * outlasts activity stops and destroys.
     */
    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    /*
     * API
     */
    public boolean isSetup() {
        // True only after setupIdp succeeds; reset sets it back to false, and a setup that fails
        // at any step leaves it as it was.
        return isSetup;
    }

    /**
     * Provision integration (did, country, timezone, mirror domain), then get-agreement (company,
     * the terms agreement dialog when the server asks), then the IdP list. Answers (result,
     * isAutoSignIn, did, IdP list); on success analytics and push start.
     */
    public void setup(final AuthV4SetupListener listener) {
        // The age gate AuthV4Network stored from the last policy answer.
        String ageGate = Property.getInstance().getValue("authv4.age_gate_u13");
        // Boolean.valueOf gives true only for "true" in any letter case, so any other stored text
        // sets the gate to false; an empty value leaves the configuration untouched.
        if (!TextUtils.isEmpty(ageGate)) {
            ConfigurationImpl.getInstance().setAgeGateU13(Boolean.valueOf(ageGate));
        }

        // First of the three setup requests; each later step starts only from inside the previous
        // step's success callback.
        AuthV4Network.getInstance().provisionIntegration(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse httpResponse) {
                // The response is built from the HTTP reply when the request itself succeeded and
                // from the failed result otherwise, so one isSuccess check on the response decides
                // the next step in both cases.
                AuthV4Network.ResponseProvisionIntegration response = result.isSuccess()
                        ? new AuthV4Network.ResponseProvisionIntegration(httpResponse)
                        : new AuthV4Network.ResponseProvisionIntegration(result);
                // Any failure here ends setup: answerSetup then reports isAutoSignIn false and an
                // empty IdP list, and isSetup is not changed.
                if (!response.isSuccess()) {
                    answerSetup(listener, response.result);
                    return;
                }

                Property property = Property.getInstance();
                // The did is stored only when the server sent one, so a did kept from an earlier
                // run survives an empty answer.
                if (!TextUtils.isEmpty(response.did)) {
                    property.setValue("authv4.did", response.did);
                }
                // Unlike the did, the mirror domain is always written; a missing domain stores an
                // empty string and so replaces any earlier one.
                property.setValue("authv4.mirror_server_domain", response.mirrorDomain != null ? response.mirrorDomain.toString() : "");
                property.writeProperties();

                ConfigurationImpl configuration = ConfigurationImpl.getInstance();
                // Country and timezone overwrite the configuration only when present;
                // get-agreement may set them again in the next step.
                if (!TextUtils.isEmpty(response.hiveCountry)) {
                    configuration.setHiveCountry(response.hiveCountry);
                }
                if (response.timezone != null) {
                    configuration.setHiveTimeZone(response.timezone);
                }

                // Get-agreement runs only after integration succeeded and its did was stored.
                setupAgreement(listener);
            }
        });
    }

    private void setupAgreement(final AuthV4SetupListener listener) {
        AuthV4Network.getInstance().provisionGetAgreement(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse httpResponse) {
                final AuthV4Network.ResponseProvisionGetAgreement response = result.isSuccess()
                        ? new AuthV4Network.ResponseProvisionGetAgreement(httpResponse)
                        : new AuthV4Network.ResponseProvisionGetAgreement(result);
                if (!response.isSuccess()) {
                    answerSetup(listener, response.result);
                    return;
                }

                ConfigurationImpl configuration = ConfigurationImpl.getInstance();
                // Company and company index are taken as returned, even when null, while country
                // and timezone below are only applied when present.
                configuration.setCompany(response.company);
                configuration.setCompanyIndex(response.company_index);
                if (!TextUtils.isEmpty(response.hiveCountry)) {
                    configuration.setHiveCountry(response.hiveCountry);
                }
                if (response.timezone != null) {
                    configuration.setHiveTimeZone(response.timezone);
                }

                // The terms the server wants shown; none means nothing to agree to now.
                final ArrayList<Agreement> toShow = new ArrayList<>();
                final ArrayList<String> urls = new ArrayList<>();
                for (Agreement agreement : response.agreementList) {
                    if (agreement.show) {
                        toShow.add(agreement);
                        urls.add(agreement.url);
                    }
                }
                // With no entry flagged show, no dialog opens, saveAgreedData is not called, and
                // the agreement data stored earlier stays as it was.
                if (toShow.isEmpty()) {
                    setupIdp(listener);
                    return;
                }

                // Installed before the activity is started so the dialog can find it when it
                // answers.
                authV4AgreementDialogListener = new AuthV4AgreementDialog.AuthV4AgreementDialogListener() {
                    @Override
                    public void onAuthV4AgreementDialog(ResultAPI agreementResult) {
                        // Cleared first so that this closure is not reused by a later agreement
                        // dialog.
                        authV4AgreementDialogListener = null;
                        // A declined or failed dialog ends setup with the dialog's result; nothing
                        // is saved and the IdP list is not fetched.
                        if (!agreementResult.isSuccess()) {
                            answerSetup(listener, agreementResult);
                            return;
                        }
                        saveAgreedData(toShow);
                        // addset-info sends the agreement before any player exists.
                        AuthV4Network.getInstance().provisionSet(false, new HttpClient.HttpRequestListener() {
                            @Override
                            public void onHttpRequest(ResultAPI setResult, HttpClient.HttpClientResponse setResponse) {
                                AuthV4Network.ResponseProvisionSet response = setResult.isSuccess()
                                        ? new AuthV4Network.ResponseProvisionSet(setResponse)
                                        : new AuthV4Network.ResponseProvisionSet(setResult);
                                if (response.isSuccess()) {
                                    // On failure the flag keeps the "false" that saveAgreedData
                                    // just wrote, so the agreement still counts as unsent before
                                    // login.
                                    Property.getInstance().setValue("authv4.agreement_is_sent_before_login", "true");
                                    Property.getInstance().writeProperties();
                                }
                                setupIdp(listener);
                            }
                        });
                    }
                };
                // Started on the main thread; the action string selects the agreement dialog in
                // HiveInternalActivity and urls travels as a string ArrayList extra.
                toMain(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Configuration.getContext(), HiveInternalActivity.class);
                        intent.setAction("AuthV4AgreementDialog");
                        intent.putExtra("agreementList", urls);
                        Configuration.getContext().startActivity(intent);
                    }
                });
            }
        });
    }

    /**
     * Keeps what was agreed (type, group, version and the time) in Property; every later request
     * sends it as "agreement".
     */
    private void saveAgreedData(List<Agreement> agreements) {
        // Builds one JSON object per agreed entry; for example two agreements produce an array of
        // two objects that share the same agreed_at.
        JSONArray agreed = new JSONArray();
        // Seconds since the epoch, taken once so that every entry gets the same timestamp.
        long now = System.currentTimeMillis() / 1000L;
        for (Agreement agreement : agreements) {
            // A failing put only drops that entry; the rest are still stored.
            try {
                JSONObject item = new JSONObject();
                item.put("type", agreement.type);
                item.put("group_code", agreement.groupCode);
                item.put("version", agreement.version);
                item.put("agreed_at", now);
                agreed.put(item);
            } catch (Exception e) {
                LoggerImpl.wB(AuthV4.TAG, "agreed data exception: " + e);
            }
        }
        Property property = Property.getInstance();
        // The new array replaces earlier agreed data, and the three sent markers are reset so the
        // new agreement counts as unsent before login and for every player.
        property.setValue("authv4.agreement_agreed_data", agreed.toString());
        property.setValue("authv4.agreement_is_sent_before_login", "false");
        property.setValue("authv4.agreement_is_sent", "false");
        property.setValue("authv4.agreement_sent_player_list", "");
        property.writeProperties();
    }

    private void setupIdp(final AuthV4SetupListener listener) {
        AuthV4Network.getInstance().idp(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse httpResponse) {
                AuthV4Network.ResponseIDP response = result.isSuccess()
                        ? new AuthV4Network.ResponseIDP(httpResponse)
                        : new AuthV4Network.ResponseIDP(result);
                if (!response.isSuccess()) {
                    answerSetup(listener, response.result);
                    return;
                }
                // The list replaces the previous one as a whole; isSetup is set before the answer
                // is posted, so calls made from the listener already pass the setup check.
                providerTypeList = response.providerTypeList;
                isSetup = true;

                // Posted to the main looper before answerSetup posts its own runnable; posts to
                // the same looper run in order, so analytics and push are initialized before the
                // listener runs.
                toMain(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing else starts analytics and push in AuthV4.
                        AnalyticsImpl.getInstance().initialize();
                        AnalyticsImpl.getInstance().initializeTrackers();
                        PushImpl.getInstance().initialize(null);
                    }
                });
                answerSetup(listener, response.result);
            }
        });
    }

    /**
     * Every setup path ends here, with failures from any of the three steps and with the final
     * success.
     */
    private void answerSetup(final AuthV4SetupListener listener, final ResultAPI result) {
        toMain(new Runnable() {
            @Override
            public void run() {
                // A null listener makes the posted runnable return without reading anything.
                if (listener == null) {
                    return;
                }
                String did = Property.getInstance().getValue("authv4.did");
                // isAutoSignIn is read when the answer runs, not when the request finished. For
                // example, a success with a stored player answers (success, true, did, IdP copy);
                // any failure answers (failure, false, did, empty list) even when a player is
                // stored.
                listener.onAuthV4Setup(result, result.isSuccess() && isAutoSignIn(), did, result.isSuccess() ? getIDPList() : new ArrayList<ProviderType>());
            }
        });
    }

    /**
     * GUEST (/auth/signin), AUTO (/auth/signinplayer with the stored player) or an IdP (its login,
     * then /auth/signinidp with its user id, app id and token).
     */
    public void signIn(final ProviderType providerType, final AuthV4SignInListener listener) {
        // The setup check comes before the signed-in check, so before setup every caller gets
        // NotInitialized.
        if (!isSetup) {
            answerSignIn(listener, notInitialized(), null);
            return;
        }
        if (playerInfo != null) {
            // Already signed in: no request is made, and the current player is answered with
            // AuthV4AlreadyAuthorized.
            answerSignIn(listener, new ResultAPI(ResultAPI.Code.AuthV4AlreadyAuthorized, "already signed in."), playerInfo);
            return;
        }

        // Three routes: GUEST and AUTO go straight to the server, any other type first logs in
        // with its provider.
        if (providerType == ProviderType.GUEST) {
            AuthV4Network.getInstance().authSignIn(new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse httpResponse) {
                    AuthV4Network.ResponseAuthSignIn response = result.isSuccess()
                            ? new AuthV4Network.ResponseAuthSignIn(httpResponse)
                            : new AuthV4Network.ResponseAuthSignIn(result);
                    // signedIn decides from the result and player whether anything is stored.
                    signedIn(response.result, response.playerInfo, null, listener);
                }
            });
        } else if (providerType == ProviderType.AUTO) {
            AuthV4Network.getInstance().authSignInPlayer(new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse httpResponse) {
                    AuthV4Network.ResponseAuthSignInPlayer response;
                    // The result is passed on unchanged and no player is stored.
                    if (httpResponse == null) {
                        // No saved player: AuthV4Network answered without a request.
                        answerSignIn(listener, result, null);
                        return;
                    }
                    response = result.isSuccess()
                            ? new AuthV4Network.ResponseAuthSignInPlayer(httpResponse)
                            : new AuthV4Network.ResponseAuthSignInPlayer(result);
                    signedIn(response.result, response.playerInfo, null, listener);
                }
            });
        } else {
            // Only after the provider login succeeds are its user id and app id read and sent to
            // the server.
            ProviderImpl.login(providerType, new ProviderImpl.ProviderLoginListener() {
                @Override
                public void onProviderLoginListener(ResultAPI loginResult) {
                    if (!loginResult.isSuccess()) {
                        answerSignIn(listener, loginResult, null);
                        return;
                    }
                    // Looked up after the login, so getUserId and getAppId return what that login
                    // produced.
                    final ProviderImpl provider = ProviderImpl.getInstance(providerType);
                    AuthV4Network.getInstance().authSignInIDP(providerType, provider.getUserId(), provider.getAppId(), new HttpClient.HttpRequestListener() {
                        @Override
                        public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse httpResponse) {
                            AuthV4Network.ResponseAuthSignInIDP response = result.isSuccess()
                                    ? new AuthV4Network.ResponseAuthSignInIDP(httpResponse)
                                    : new AuthV4Network.ResponseAuthSignInIDP(result);
                            // The provider is passed on so its profile is uploaded only after the
                            // server accepted the sign-in.
                            signedIn(response.result, response.playerInfo, provider, listener);
                        }
                    });
                }
            });
        }
    }

    /**
     * Keeps a signed-in player (memory, Property, account), sends the agreement for it
     * (addset-info) and uploads the provider's profile, then answers.
     */
    private void signedIn(ResultAPI result, PlayerInfo player, ProviderImpl provider, AuthV4SignInListener listener) {
        // Nothing is stored on failure or a missing player; a result that reports success with a
        // null player is still answered as is, with a null player.
        if (!result.isSuccess() || player == null) {
            answerSignIn(listener, result, null);
            return;
        }
        // Stored before answering, so getPlayerInfo and the account already show the new player
        // when the listener runs.
        setPlayer(player);
        // The agreement upload runs on its own; its outcome neither delays nor changes the sign-in
        // answer.
        sendAgreementForPlayer(player.playerId);
        if (provider != null) {
            provider.uploadProfile();
        }
        answerSignIn(listener, result, player);
    }

    /**
     * Records each player the agreement was sent for, once the server accepts the per-player
     * addset-info.
     */
    private void sendAgreementForPlayer(final long playerId) {
        AuthV4Network.getInstance().provisionSet(true, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse httpResponse) {
                AuthV4Network.ResponseProvisionSet response = result.isSuccess()
                        ? new AuthV4Network.ResponseProvisionSet(httpResponse)
                        : new AuthV4Network.ResponseProvisionSet(result);
                // A failed send leaves the sent list unchanged; nothing here retries it.
                if (!response.isSuccess()) {
                    return;
                }
                Property property = Property.getInstance();
                JSONObject sent;
                try {
                    // The list is a JSON object of player id to true; a stored value that fails to
                    // parse starts a fresh object.
                    sent = new JSONObject(property.getValue("authv4.agreement_sent_player_list", "{}"));
                } catch (Exception e) {
                    sent = new JSONObject();
                }
                try {
                    // For example {"123":true} plus player 456 becomes {"123":true,"456":true};
                    // sending again for a player only rewrites its key.
                    sent.put(String.valueOf(playerId), true);
                } catch (Exception e) {
                    LoggerImpl.wB(AuthV4.TAG, "sent player list exception: " + e);
                }
                property.setValue("authv4.agreement_sent_player_list", sent.toString());
                property.writeProperties();
            }
        });
    }

    /**
     * Synchronized so that two updates cannot interleave across memory, Property and the account.
     * A null player clears all three: stored JSON becomes empty, vid and vidType become null.
     */
    private synchronized void setPlayer(PlayerInfo player) {
        playerInfo = player;
        Property property = Property.getInstance();
        property.setValue("authv4.player_info_json", player != null ? player.serialize() : "");
        property.writeProperties();
        // The vid is the player id as decimal text, for example 100 becomes "100"; uid is always
        // cleared.
        accountV4.vid = player != null ? String.valueOf(player.playerId) : null;
        accountV4.vidType = player != null ? "v4" : null;
        accountV4.uid = null;
    }

    /**
     * Logs out of every provider, then forgets the player (memory and Property), so the next
     * launch does not sign in automatically.
     */
    public void signOut(final AuthV4SignOutListener listener) {
        // With a null listener answer() posts nothing, so this runnable never runs without a
        // listener.
        if (!isSetup) {
            answer(new Runnable() {
                @Override
                public void run() {
                    listener.onAuthV4SignOut(notInitialized());
                }
            }, listener);
            return;
        }
        // The player is cleared whatever the logout result, and the listener is called directly
        // from the logout callback rather than posted through toMain.
        ProviderImpl.allLogout(new ProviderImpl.ProviderLogoutListener() {
            @Override
            public void onProviderLogoutListener(final ResultAPI result) {
                setPlayer(null);
                // Any kept conflict is dropped too, so selectConflict cannot act on a conflict
                // from the signed-out player.
                conflictPlayerInfo = null;
                if (listener != null) {
                    listener.onAuthV4SignOut(result);
                }
            }
        });
    }

    /**
     * Logs in with the provider and links it to the signed-in player (/auth/connect). A conflict
     * (1002) answers the player that provider user already belongs to and keeps it for
     * selectConflict / resolveConflict.
     */
    public void connect(final ProviderType providerType, final AuthV4ConnectListener listener) {
        // Needs setup and a signed-in player before any provider login is attempted.
        ResultAPI check = checkSignedIn();
        if (check != null) {
            answerConnect(listener, check, null);
            return;
        }
        ProviderImpl.login(providerType, new ProviderImpl.ProviderLoginListener() {
            @Override
            public void onProviderLoginListener(ResultAPI loginResult) {
                if (!loginResult.isSuccess()) {
                    answerConnect(listener, loginResult, null);
                    return;
                }
                final ProviderImpl provider = ProviderImpl.getInstance(providerType);
                // User id and app id are read once, so the server request and the stored
                // ProviderInfo use the same values.
                final String userId = provider.getUserId();
                final String appId = provider.getAppId();
                AuthV4Network.getInstance().authConnect(providerType, userId, appId, new HttpClient.HttpRequestListener() {
                    @Override
                    public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse httpResponse) {
                        AuthV4Network.ResponseAuthConnect response = result.isSuccess()
                                ? new AuthV4Network.ResponseAuthConnect(httpResponse)
                                : new AuthV4Network.ResponseAuthConnect(result);
                        if (response.isSuccess()) {
                            // Read into a local because signOut may clear the field meanwhile;
                            // then nothing is stored locally, yet the connect result is still
                            // answered, with a null player.
                            PlayerInfo player = playerInfo;
                            if (player != null) {
                                // The link is added to the player's own map, and setPlayer writes
                                // the updated player back to Property.
                                player.providerInfoData.put(providerType, new ProviderInfo(providerType, userId, appId));
                                setPlayer(player);
                            }
                            provider.uploadProfile();
                            answerConnect(listener, response.result, player);
                        } else if (response.result.code == ResultAPI.Code.AuthV4ConflictPlayer) {
                            // Kept for selectConflict and showConflictSelection; the listener gets
                            // the conflict player, not the signed-in one.
                            conflictPlayerInfo = response.conflictPlayerInfo;
                            answerConnect(listener, response.result, response.conflictPlayerInfo);
                        } else {
                            answerConnect(listener, response.result, null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Unlinks the provider from the signed-in player (/auth/disconnect), then logs the provider
     * out.
     */
    public void disconnect(final ProviderType providerType, final AuthV4DisconnectListener listener) {
        ResultAPI check = checkSignedIn();
        if (check != null) {
            answerDisconnect(listener, check);
            return;
        }
        // playerInfo is not null here because checkSignedIn just passed.
        ProviderInfo linked = playerInfo.providerInfoData.get(providerType);
        ProviderImpl provider = ProviderImpl.getInstance(providerType);
        // The user id of the stored link is preferred; when the player has no link for this type,
        // the provider's current user id is sent instead. The app id always comes from the
        // provider.
        String userId = linked != null ? linked.providerUserId : (provider != null ? provider.getUserId() : null);
        String appId = provider != null ? provider.getAppId() : null;
        AuthV4Network.getInstance().authDisconnect(providerType, userId, appId, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse httpResponse) {
                final AuthV4Network.ResponseAuthDisconnect response = result.isSuccess()
                        ? new AuthV4Network.ResponseAuthDisconnect(httpResponse)
                        : new AuthV4Network.ResponseAuthDisconnect(result);
                // On failure the local link and the provider's login both stay as they are.
                if (!response.isSuccess()) {
                    answerDisconnect(listener, response.result);
                    return;
                }
                PlayerInfo player = playerInfo;
                if (player != null) {
                    // The link is removed from the player's own map and the player is stored
                    // again.
                    player.providerInfoData.remove(providerType);
                    setPlayer(player);
                }
                // The provider logout happens only after the server unlinked it, and its own
                // result is ignored; the listener gets the disconnect result.
                ProviderImpl.logout(providerType, new ProviderImpl.ProviderLogoutListener() {
                    @Override
                    public void onProviderLogoutListener(ResultAPI logoutResult) {
                        answerDisconnect(listener, response.result);
                    }
                });
            }
        });
    }

    /**
     * Settles the kept conflict with the chosen player (/auth/selectidp). Choosing the signed-in
     * player links the conflicting provider to it; choosing the conflict player signs in as that
     * player through the provider.
     */
    public void selectConflict(final long playerId, final AuthV4SignInListener listener) {
        ResultAPI check = checkSignedIn();
        if (check != null) {
            answerSignIn(listener, check, null);
            return;
        }
        // Only the conflict player's id or the signed-in player's id is accepted. For example with
        // player 100 signed in and conflict 200, 100 or 200 goes on and 300 answers
        // InvalidConflictInfo.
        final PlayerInfo conflict = conflictPlayerInfo;
        if (conflict == null || conflict.providerInfoData == null || conflict.providerInfoData.isEmpty()
                || (playerId != conflict.playerId && playerId != playerInfo.playerId)) {
            answerSignIn(listener, new ResultAPI(ResultAPI.Code.AuthV4InvalidConflictInfo, "no conflict with this player."), null);
            return;
        }
        // Takes the map's first entry, which is the provider the conflict was recorded for.
        final ProviderInfo conflictProvider = conflict.providerInfoData.values().iterator().next();
        final ProviderType providerType = conflictProvider.providerType;

        AuthV4Network.getInstance().authSelectIDP(providerType, conflictProvider.providerUserId, playerId, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse httpResponse) {
                AuthV4Network.ResponseAuthSelectIDP response = result.isSuccess()
                        ? new AuthV4Network.ResponseAuthSelectIDP(httpResponse)
                        : new AuthV4Network.ResponseAuthSelectIDP(result);
                if (!response.isSuccess()) {
                    answerSignIn(listener, response.result, null);
                    return;
                }
                // The conflict is dropped as soon as the server accepts the choice, before any
                // further sign-in; if that sign-in fails, the old player stays signed in and no
                // conflict is kept.
                conflictPlayerInfo = null;
                PlayerInfo current = playerInfo;
                // Keeping the signed-in player only needs a local link; no provider login or
                // further request is made.
                if (current != null && current.playerId == playerId) {
                    current.providerInfoData.put(providerType, conflictProvider);
                    setPlayer(current);
                    answerSignIn(listener, response.result, current);
                    return;
                }
                // The conflict player was chosen: sign in as it through the provider it owns.
                final ProviderImpl provider = ProviderImpl.getInstance(providerType);
                // With no provider instance the app id is sent as null; signedIn then replaces the
                // current player, and with no provider passed no profile is uploaded.
                AuthV4Network.getInstance().authSignInIDP(providerType, conflictProvider.providerUserId, provider != null ? provider.getAppId() : null, new HttpClient.HttpRequestListener() {
                    @Override
                    public void onHttpRequest(ResultAPI signInResult, HttpClient.HttpClientResponse signInResponse) {
                        AuthV4Network.ResponseAuthSignInIDP response = signInResult.isSuccess()
                                ? new AuthV4Network.ResponseAuthSignInIDP(signInResponse)
                                : new AuthV4Network.ResponseAuthSignInIDP(signInResult);
                        signedIn(response.result, response.playerInfo, null, listener);
                    }
                });
            }
        });
    }

    /**
     * Keeps the signed-in player and links the conflicting provider to it.
     */
    public void resolveConflict(final AuthV4ResolveConflictListener listener) {
        PlayerInfo current = playerInfo;
        // With no player, -1 matches neither id, but selectConflict already answers SigninFirst
        // from its own check. Only the result is forwarded; the player from the sign-in answer is
        // dropped.
        selectConflict(current != null ? current.playerId : -1, new AuthV4SignInListener() {
            @Override
            public void onAuthV4SignIn(ResultAPI result, PlayerInfo player) {
                if (listener != null) {
                    listener.onAuthV4ResolveConflict(result);
                }
            }
        });
    }

    public void setRecentConflictPlayerInfo(PlayerInfo conflictPlayerInfo) {
        // Replaces the kept conflict without checks; null clears it, and selectConflict then
        // answers InvalidConflictInfo.
        this.conflictPlayerInfo = conflictPlayerInfo;
    }

    /**
     * True when a player is stored, so AUTO can sign in without a prompt.
     */
    public boolean isAutoSignIn() {
        // Reads Property, not memory, so it stays true across restarts after a sign-in until
        // setPlayer(null) clears the stored JSON.
        return PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json")) != null;
    }

    public PlayerInfo getPlayerInfo() {
        return playerInfo;
    }

    /**
     * True when the setup's IdP list offers Google.
     */
    public boolean hasGoogleProvider() {
        // Reflects the last successful setup; after reset the list is empty and this returns
        // false.
        return providerTypeList != null && providerTypeList.contains(ProviderType.GOOGLE);
    }

    /**
     * Profiles (name, image) of the given players from the profile server.
     */
    public void getProfile(ArrayList<Long> playerIds, final AuthV4GetProfileListener listener) {
        // Like every player-bound call, fails before building any request when setup or sign-in is
        // missing.
        ResultAPI check = checkSignedIn();
        if (check != null) {
            answerProfile(listener, check, new ArrayList<AuthV4.ProfileInfo>());
            return;
        }
        JSONObject data = new JSONObjectCI();
        try {
            data.put("appid", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getAppId()));
            data.put("did", AuthV4Network.checkNull(Property.getInstance().getValue("authv4.did")));
            // playerInfo is not null here because checkSignedIn passed above; its token also goes
            // in the Authorization header below.
            data.put("player_id", playerInfo.playerId);
            JSONArray ids = new JSONArray();
            // A null id list sends an empty array rather than failing.
            if (playerIds != null) {
                for (Long id : playerIds) {
                    ids.put(id);
                }
            }
            data.put("player_id_list", ids);
        } catch (Exception e) {
            LoggerImpl.wB(AuthV4.TAG, "getProfile param exception: " + e);
        }
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROFILE_API) + "/profile/get");
        httpClient.addHeader("Authorization", playerInfo.playerToken);
        httpClient.requestHttp(data.toString(), Crypto.CryptoHashType.SHA256, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse httpResponse) {
                AuthV4Network.Response response = result.isSuccess()
                        ? new AuthV4Network.Response(httpResponse)
                        : new AuthV4Network.Response(result);
                ArrayList<AuthV4.ProfileInfo> profiles = new ArrayList<>();
                ResultAPI answer = response.result;
                if (response.isSuccess()) {
                    // A missing data array or entries that are not objects give an empty or
                    // shorter list; absent fields read as 0 for the id and an empty string for the
                    // name and image url.
                    JSONArray list = response.jsonObject.optJSONArray("data");
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject item = list.optJSONObject(i);
                        if (item != null) {
                            profiles.add(new AuthV4.ProfileInfo(item.optLong("player_id"), item.optString("player_name"), item.optString("player_image_url")));
                        }
                    }
                }
                // Failures are answered with an empty profile list.
                answerProfile(listener, answer, profiles);
            }
        });
    }

    /**
     * A choice among getIDPList(); the chosen provider signs in, backing out answers a cancel.
     */
    public void showSignIn(final AuthV4SignInListener listener) {
        if (!isSetup) {
            answerSignIn(listener, notInitialized(), null);
            return;
        }
        // A copy is taken now, so the dialog and the click handler use the list as it stood at the
        // call.
        final ArrayList<ProviderType> list = getIDPList();
        toMain(new Runnable() {
            @Override
            public void run() {
                String[] names = new String[list.size()];
                for (int i = 0; i < names.length; i++) {
                    // Item i shows the value of list entry i, so the clicked index maps back to
                    // the same provider type.
                    names[i] = list.get(i).getValue();
                }
                new AlertDialog.Builder(Configuration.getContext())
                        .setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The choice goes back through signIn, which repeats the setup and
                                // already-signed-in checks.
                                signIn(list.get(which), listener);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Called directly, since dialog callbacks already run on the main
                                // thread; cancelling with back or an outside touch answers
                                // AuthV4ProviderLoginCancel with a null player.
                                listener.onAuthV4SignIn(new ResultAPI(ResultAPI.Code.AuthV4ProviderLoginCancel, "sign-in cancelled."), null);
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Asks which player to keep: the signed-in one (localData) or the conflict player
     * (cloudData), then selectConflict with the choice.
     */
    public void showConflictSelection(final Map<String, Object> localData, final Map<String, Object> cloudData, final AuthV4SignInListener listener) {
        ResultAPI check = checkSignedIn();
        // The signed-in check runs first; only when it passes does a missing conflict turn into
        // InvalidConflictInfo.
        if (check == null && conflictPlayerInfo == null) {
            check = new ResultAPI(ResultAPI.Code.AuthV4InvalidConflictInfo, "not conflicted.");
        }
        if (check != null) {
            answerSignIn(listener, check, null);
            return;
        }
        // Both ids are captured before posting, so later changes to the player or conflict do not
        // alter the dialog's buttons.
        final long currentId = playerInfo.playerId;
        final long conflictId = conflictPlayerInfo.playerId;
        toMain(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(Configuration.getContext())
                        .setMessage("Player " + currentId + (localData != null ? " " + localData.get("game_data") : "")
                                + "\nPlayer " + conflictId + (cloudData != null ? " " + cloudData.get("game_data") : ""))
                        .setCancelable(false)
                        .setPositiveButton(String.valueOf(currentId), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each button passes its id to selectConflict, which checks the
                                // kept conflict again and settles it with the server.
                                selectConflict(currentId, listener);
                            }
                        })
                        .setNegativeButton(String.valueOf(conflictId), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectConflict(conflictId, listener);
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * The profile page (PROFILE_WEB) in AuthV4WebViewDialog; answers when it closes.
     */
    public void showProfile(long playerId, final AuthV4ShowProfileListener listener) {
        ResultAPI check = checkSignedIn();
        if (check != null) {
            answerResult(listener, check);
            return;
        }
        // player_id and player_token identify the viewer; target_player_id is the player whose
        // profile the page shows.
        JSONObject data = new JSONObjectCI();
        try {
            data.put("appid", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getAppId()));
            data.put("did", AuthV4Network.checkNull(Property.getInstance().getValue("authv4.did")));
            data.put("player_id", playerInfo.playerId);
            data.put("player_token", AuthV4Network.checkNull(playerInfo.playerToken));
            data.put("target_player_id", playerId);
            data.put("game_language", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getHiveLanguage()));
        } catch (Exception e) {
            LoggerImpl.wB(AuthV4.TAG, "showProfile param exception: " + e);
        }
        // Both outcomes clear the field before answering, so each page answers once.
        showProfileListener = new AuthV4WebViewDialog.AuthV4WebViewDialogListener() {
            @Override
            public void onWebViewFinish(String url) {
                showProfileListener = null;
                // Closing the page answers a default-constructed result; a load error answers
                // AuthV4NetworkError with the WebView's description.
                answerResult(listener, new ResultAPI());
            }

            @Override
            public void onReceivedError(int errorCode, String description, String failingUrl) {
                showProfileListener = null;
                answerResult(listener, new ResultAPI(ResultAPI.Code.AuthV4NetworkError, description));
            }
        };
        final String postData = data.toString();
        toMain(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Configuration.getContext(), HiveInternalActivity.class);
                intent.setAction("AuthV4WebViewDialogShowProfile");
                // The page is opened with the body above as post data instead of query parameters.
                intent.putExtra("url", UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROFILE_WEB) + "/profile");
                intent.putExtra("postData", postData);
                intent.putExtra("scheme", "interwork");
                intent.putExtra("host", "close");
                intent.putExtra("closeButtonType", AuthV4WebViewDialog.CloseButtonType.TYPE_CIRCLE);
                Configuration.getContext().startActivity(intent);
            }
        });
    }

    public void showCafe(final AuthV4ShowCafeListener listener) {
        ResultAPI check = checkSignedIn();
        if (check != null) {
            answerResult(listener, check);
            return;
        }
        // The result the cafe dialog reports is passed on unchanged.
        showCafeListener = new SocialHive.ShowHiveDialogListener() {
            @Override
            public void onShowHiveDialog(ResultAPI result) {
                showCafeListener = null;
                answerResult(listener, result);
            }
        };
        // The page url is the SOCIAL_WEB base with the cafe path appended.
        startSocialDialog("AuthV4ShowCafe", UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_WEB) + "/cafe");
    }

    public void showInquiry(final AuthV4ShowInquiryListener listener) {
        ResultAPI check = checkSignedIn();
        if (check != null) {
            answerResult(listener, check);
            return;
        }
        // Same pattern as the cafe page, with its own listener field, so a cafe and an inquiry
        // page do not overwrite each other's listener.
        showInquiryListener = new SocialHive.ShowHiveDialogListener() {
            @Override
            public void onShowHiveDialog(ResultAPI result) {
                showInquiryListener = null;
                answerResult(listener, result);
            }
        };
        startSocialDialog("AuthV4Inquiry", UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_WEB) + "/inquiry");
    }

    /**
     * Shared by the cafe and inquiry pages; the action string selects which listener field
     * HiveInternalActivity answers through.
     */
    private void startSocialDialog(final String action, final String url) {
        toMain(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Configuration.getContext(), HiveInternalActivity.class);
                intent.setAction(action);
                intent.putExtra("url", url);
                intent.putExtra("shouldShow", true);
                Configuration.getContext().startActivity(intent);
            }
        });
    }

    /**
     * The terms page (review url from get-agreement) in TermsDialog; answers when it closes.
     */
    public void showTerms(final AuthV4ShowTermsListener listener) {
        // Only setup is needed; the terms page does not require a signed-in player.
        if (!isSetup) {
            answerResult(listener, notInitialized());
            return;
        }
        // Fetches get-agreement again to obtain the current review url; unlike setup, it changes
        // neither the configuration nor the stored agreement data.
        AuthV4Network.getInstance().provisionGetAgreement(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse httpResponse) {
                final AuthV4Network.ResponseProvisionGetAgreement response = result.isSuccess()
                        ? new AuthV4Network.ResponseProvisionGetAgreement(httpResponse)
                        : new AuthV4Network.ResponseProvisionGetAgreement(result);
                if (!response.isSuccess()) {
                    answerResult(listener, response.result);
                    return;
                }
                // Any dismissal answers success, and it is called directly from the dialog
                // callback.
                showTermsDialogListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showTermsDialogListener = null;
                        if (listener != null) {
                            listener.onAuthV4ShowTerms(new ResultAPI());
                        }
                    }
                };
                toMain(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Configuration.getContext(), HiveInternalActivity.class);
                        intent.setAction("TermsDialogV4");
                        // The review url comes from the fresh get-agreement answer, not from the
                        // Agreement entries.
                        intent.putExtra("reviewUrl", response.reviewUrl);
                        Configuration.getContext().startActivity(intent);
                    }
                });
            }
        });
    }

    /**
     * The provider's own login state on this device: logs in with it and answers its info.
     */
    public void checkProvider(final ProviderType providerType, final AuthV4CheckProviderListener listener) {
        if (!isSetup) {
            answerProvider(listener, notInitialized(), null);
            return;
        }
        // A null type and a type with no provider instance both answer InvalidProviderType,
        // without attempting a login.
        final ProviderImpl provider = providerType != null ? ProviderImpl.getInstance(providerType) : null;
        if (provider == null) {
            answerProvider(listener, new ResultAPI(ResultAPI.Code.AuthV4InvalidProviderType, "invalid provider type: " + providerType), null);
            return;
        }
        ProviderImpl.login(providerType, new ProviderImpl.ProviderLoginListener() {
            @Override
            public void onProviderLoginListener(ResultAPI result) {
                // Provider info is only read after a successful login; a failed login answers its
                // result with null info.
                answerProvider(listener, result, result.isSuccess() ? provider.getMyProviderInfo() : null);
            }
        });
    }

    /**
     * The maintenance entries of get-maintenance; with showMaintenance the first one is shown in
     * MaintenanceDialog and the answer waits for it to close.
     */
    public void checkMaintenance(final boolean showMaintenance, final AuthV4MaintenanceListener listener) {
        if (!isSetup) {
            answerMaintenance(listener, notInitialized(), new ArrayList<AuthV4.AuthV4MaintenanceInfo>());
            return;
        }
        AuthV4Network.getInstance().provisionMaintenance(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse httpResponse) {
                final AuthV4Network.ResponseProvisionMaintenance response = result.isSuccess()
                        ? new AuthV4Network.ResponseProvisionMaintenance(httpResponse)
                        : new AuthV4Network.ResponseProvisionMaintenance(result);
                // The full list is always the one answered, even when only its first entry is
                // shown.
                final ArrayList<AuthV4.AuthV4MaintenanceInfo> list = response.maintenanceInfoList;
                // Answered right away on failure, on an empty list, or when the caller asked for
                // no dialog.
                if (!response.isSuccess() || list.isEmpty() || !showMaintenance) {
                    answerMaintenance(listener, response.result, list);
                    return;
                }
                toMain(new Runnable() {
                    @Override
                    public void run() {
                        // Only the first entry is shown; the answer waits until this dialog
                        // closes.
                        new MaintenanceDialog(Configuration.getContext(), list.get(0), new MaintenanceDialog.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Both ways of closing answer the same result and list; the
                                // button's action type is not passed on.
                                listener.onAuthV4Maintenance(response.result, list);
                            }

                            @Override
                            public void onDismissWithButtonAction(DialogInterface dialog, Auth.AuthMaintenanceActionType actionType) {
                                listener.onAuthV4Maintenance(response.result, list);
                            }
                        }).show();
                    }
                });
            }
        });
    }

    /**
     * /blacklist: 2001 means the player is blocked; with showDialog its MaintenanceDialog is shown
     * and the answer comes when it closes.
     */
    public void checkBlacklist(final boolean showDialog, final AuthV4MaintenanceListener listener) {
        if (!isSetup) {
            answerMaintenance(listener, notInitialized(), new ArrayList<AuthV4.AuthV4MaintenanceInfo>());
            return;
        }
        AuthV4Network.getInstance().blacklist(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse httpResponse) {
                final AuthV4Network.ResponseBlacklist response = result.isSuccess()
                        ? new AuthV4Network.ResponseBlacklist(httpResponse)
                        : new AuthV4Network.ResponseBlacklist(result);
                // Only a blocked player with showDialog set hands the answer to the response's
                // dialog; any other outcome, including blocked without a dialog, is answered here
                // with an empty list.
                if (response.result.code == ResultAPI.Code.AuthV4UserInBlacklist && showDialog) {
                    response.showBlacklistDialog(listener);
                    return;
                }
                answerMaintenance(listener, response.result, new ArrayList<AuthV4.AuthV4MaintenanceInfo>());
            }
        });
    }

    public void requestPermissionViewData(PermissionView.PermissionViewDataListener dataListener) {
        // Passed straight to PermissionViewImpl; no setup or sign-in check is made here.
        PermissionViewImpl.getInstance().requestPermissionViewData(dataListener);
    }

    public void setProviderChangedListener(AuthV4CheckProviderListener listener) {
        // Sets the static field from the instance; null stops change notifications.
        checkProviderListener = listener;
    }

    /**
     * Forgets everything AuthV4 kept: providers log out, the player, the conflict, the stored
     * player, did and agreement; setup has to run again.
     */
    public void reset() {
        // The provider logout is not awaited; the player is cleared right after it starts.
        ProviderImpl.allLogout(null);
        setPlayer(null);
        conflictPlayerInfo = null;
        providerTypeList = new ArrayList<>();
        // With the flag down, every checked call answers NotInitialized until setup succeeds
        // again.
        isSetup = false;
        Property property = Property.getInstance();
        // Clears the did and all agreement keys; the stored age gate and mirror domain are not
        // touched, and setPlayer above already cleared the stored player.
        property.setValue("authv4.did", "");
        property.setValue("authv4.agreement_agreed_data", "");
        property.setValue("authv4.agreement_is_sent_before_login", "");
        property.setValue("authv4.agreement_is_sent", "");
        property.setValue("authv4.agreement_sent_player_list", "");
        property.writeProperties();
    }

    public void setFacebookPermission(List<String> permission) {
        // Passed straight to the configuration, with no setup check.
        ConfigurationImpl.getInstance().setFacebookPermissions(permission);
    }

    /**
     * The provider's friends, then /player/get-idpuid for their user ids: user id to player id
     * of the friends who play.
     */
    public void getProviderFriendsList(final ProviderType providerType, final AuthV4ProviderFriendsListener listener) {
        // The signed-in check comes first; an invalid provider type is only reported when setup
        // and sign-in are fine.
        ResultAPI check = checkSignedIn();
        final ProviderImpl provider = providerType != null ? ProviderImpl.getInstance(providerType) : null;
        if (check == null && provider == null) {
            check = new ResultAPI(ResultAPI.Code.AuthV4InvalidProviderType, "invalid provider type: " + providerType);
        }
        if (check != null) {
            answerFriends(listener, check, providerType, new HashMap<String, Long>());
            return;
        }
        provider.getFriends(new ProviderImpl.ProviderFriendsListener() {
            @Override
            public void onProviderFriendsListener(ResultAPI result, List<String> friends) {
                // A provider failure or no friends answers an empty map with the provider's
                // result, so an empty friend list is answered as a success.
                if (!result.isSuccess() || friends == null || friends.isEmpty()) {
                    answerFriends(listener, result, providerType, new HashMap<String, Long>());
                    return;
                }
                // Friend ids are joined with commas, for example "a" and "b" become "a,b".
                AuthV4Network.getInstance().playerGetIdpUid(providerType, TextUtils.join(",", friends), new HttpClient.HttpRequestListener() {
                    @Override
                    public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse httpResponse) {
                        AuthV4Network.ResponseProviderFriendsList response = result.isSuccess()
                                ? new AuthV4Network.ResponseProviderFriendsList(httpResponse)
                                : new AuthV4Network.ResponseProviderFriendsList(result);
                        // The map links each friend's provider user id to the player id of that
                        // friend.
                        answerFriends(listener, response.result, providerType, response.mapIdpFromProviderUid);
                    }
                });
            }
        });
    }

    public ArrayList<ProviderType> getIDPList() {
        // Returns a copy, so callers cannot change the kept list; before any setup it is empty.
        return providerTypeList != null ? new ArrayList<>(providerTypeList) : new ArrayList<ProviderType>();
    }

    /*
     * Answers: every listener is called on the main thread.
     */
    private static ResultAPI notInitialized() {
        // The shared failure for every call made before setup succeeded.
        return new ResultAPI(ResultAPI.Code.AuthV4NotInitialized, "AuthV4 is not set up. Call setup first.");
    }

    /**
     * Null when set up with a signed-in player, otherwise the failure to answer.
     */
    private ResultAPI checkSignedIn() {
        // Setup is checked before sign-in, so before setup callers get NotInitialized even when a
        // player is stored.
        if (!isSetup) {
            return notInitialized();
        }
        if (playerInfo == null) {
            return new ResultAPI(ResultAPI.Code.AuthV4SigninFirst, "sign in first.");
        }
        return null;
    }

    private static void toMain(Runnable runnable) {
        // Posts even when already on the main thread, so an answer never runs inside the caller's
        // own call.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void answer(Runnable runnable, Object listener) {
        // Nothing is posted for a null listener, which lets the answer runnables call their
        // listener without a null check.
        if (listener != null) {
            toMain(runnable);
        }
    }

    /**
     * The result and player are captured as final values, so later changes to the fields do not
     * alter the answer.
     */
    private static void answerSignIn(final AuthV4SignInListener listener, final ResultAPI result, final PlayerInfo player) {
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onAuthV4SignIn(result, player);
            }
        }, listener);
    }

    private static void answerConnect(final AuthV4ConnectListener listener, final ResultAPI result, final PlayerInfo player) {
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onAuthV4Connect(result, player);
            }
        }, listener);
    }

    private static void answerDisconnect(final AuthV4DisconnectListener listener, final ResultAPI result) {
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onAuthV4Disconnect(result);
            }
        }, listener);
    }

    private static void answerProfile(final AuthV4GetProfileListener listener, final ResultAPI result, final ArrayList<AuthV4.ProfileInfo> profiles) {
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onAuthV4GetProfile(result, profiles);
            }
        }, listener);
    }

    private static void answerProvider(final AuthV4CheckProviderListener listener, final ResultAPI result, final ProviderInfo providerInfo) {
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceProviderInfo(result, providerInfo);
            }
        }, listener);
    }

    private static void answerMaintenance(final AuthV4MaintenanceListener listener, final ResultAPI result, final ArrayList<AuthV4.AuthV4MaintenanceInfo> list) {
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onAuthV4Maintenance(result, list);
            }
        }, listener);
    }

    private static void answerFriends(final AuthV4ProviderFriendsListener listener, final ResultAPI result, final ProviderType providerType, final Map<String, Long> friends) {
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onGetProviderFriendsList(result, providerType, friends);
            }
        }, listener);
    }

    /**
     * The page listeners that only take a result (profile, cafe, inquiry, terms).
     */
    private static void answerResult(final Object listener, final ResultAPI result) {
        answer(new Runnable() {
            @Override
            public void run() {
                // Dispatches by listener interface, trying them in the order shown; a listener
                // implementing none of the four gets no call.
                if (listener instanceof AuthV4ShowProfileListener) {
                    ((AuthV4ShowProfileListener) listener).onAuthV4ShowProfile(result);
                } else if (listener instanceof AuthV4ShowCafeListener) {
                    ((AuthV4ShowCafeListener) listener).onAuthV4ShowCafe(result);
                } else if (listener instanceof AuthV4ShowInquiryListener) {
                    ((AuthV4ShowInquiryListener) listener).onAuthV4ShowInquiry(result);
                } else if (listener instanceof AuthV4ShowTermsListener) {
                    ((AuthV4ShowTermsListener) listener).onAuthV4ShowTerms(result);
                }
            }
        }, listener);
    }

    /**
     * The signed-in account as billing, push and configuration read it.
     */
    public static class AccountV4 {
        /**
         * The signed-in player id as decimal text, or null when no player is signed in.
         */
        public String vid;
        /**
         * "v4" while a player is signed in, otherwise null.
         */
        public String vidType;
        /**
         * setPlayer sets this to null on every sign-in and sign-out.
         */
        public String uid;
    }

    /**
     * One terms entry of the provision get-agreement answer (AuthV4Network).
     */
    public static class Agreement {

        /**
         * How an agreement is presented; an unknown view_mode reads as null.
         */
        public enum ViewMode {
            OPTION("option");

            private final String value;

            ViewMode(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }

            /**
             * Matches ignoring letter case, so "OPTION" and "option" both give OPTION; null or any
             * other text gives null.
             */
            public static ViewMode getViewMode(String value) {
                for (ViewMode viewMode : values()) {
                    if (viewMode.value.equalsIgnoreCase(value)) {
                        return viewMode;
                    }
                }
                return null;
            }
        }

        public String id;
        public String hiveCountry;
        /**
         * setupAgreement shows only the entries with this flag set.
         */
        public boolean show;
        public ViewMode viewMode;
        /**
         * type, groupCode and version are what saveAgreedData stores for each agreed entry.
         */
        public String type;
        /**
         * The entry's terms page; setupAgreement passes these urls to the agreement dialog.
         */
        public String url;
        public String groupCode;
        public int version;
        public String reviewUrl;
        public String scheme;

        /**
         * Stores every value as given, without checks.
         */
        public Agreement(String id, String hiveCountry, boolean show, ViewMode viewMode, String type, String url, String groupCode, int version, String reviewUrl, String scheme) {
            this.id = id;
            this.hiveCountry = hiveCountry;
            this.show = show;
            this.viewMode = viewMode;
            this.type = type;
            this.url = url;
            this.groupCode = groupCode;
            this.version = version;
            this.reviewUrl = reviewUrl;
            this.scheme = scheme;
        }
    }

    /**
     * Blacklist info (AuthV4Network.Response): the public maintenance info with the BLACKLIST
     * dialog type and customer fields, plus the HTML form of the message.
     */
    public static class AuthV4MaintenanceInfoInternal extends AuthV4.AuthV4MaintenanceInfo {
        /**
         * The message as HTML, kept beside the plain message that the parent class holds.
         */
        public String htmlMessage;

        public AuthV4MaintenanceInfoInternal(String title, String message, String htmlMessage, String button, AuthV4.AuthV4MaintenanceActionType action, String url, int remainingTime, String startDate, String endDate, String customerButton, String customerLink) {
            // Every other field goes to the public maintenance info unchanged.
            super(title, message, button, action, url, remainingTime, startDate, endDate, customerButton, customerLink);
            this.htmlMessage = htmlMessage;
        }
    }
}
