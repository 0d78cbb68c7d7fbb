package com.galvivo.impl;

import android.app.Activity;
import android.content.DialogInterface;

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
import com.galvivo.AuthV4.ProviderType;
import com.galvivo.PermissionView;
import com.galvivo.SocialHive;
import com.galvivo.impl.authv4.AuthV4AgreementDialog;
import com.galvivo.impl.authv4.AuthV4WebViewDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The AuthV4 hub: every AuthV4 facade, plugin and helper call goes through this singleton. It
 * holds the signed-in player and account, the IdP list, the conflict player, and the listeners
 * the dialogs of HiveInternalActivity answer to.
 * The constructor must not read Property, because Property calls isSetup().
 */
public class AuthV4Impl {

    private static volatile AuthV4Impl instance = null;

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
    public AuthV4WebViewDialog.AuthV4WebViewDialogListener showProfileListener = null;
    public AuthV4WebViewDialog.AuthV4WebViewDialogListener checkGDPRAgreementListener = null;
    public SocialHive.ShowHiveDialogListener showCafeListener = null;
    public SocialHive.ShowHiveDialogListener showInquiryListener = null;
    public DialogInterface.OnDismissListener showTermsDialogListener = null;

    private final AccountV4 accountV4 = new AccountV4();

    /**
     * The signed-in account (vid is the player id); never null, its fields are null while no
     * player is signed in.
     */
    public static AccountV4 getAccountV4() {
        return getInstance().accountV4;
    }

    /*
     * Life-Cycle (HiveActivity)
     */
    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    /*
     * API
     */
    public boolean isSetup() {
        return false;
    }

    public void setup(AuthV4SetupListener listener) {
    }

    public void signIn(ProviderType providerType, AuthV4SignInListener listener) {
    }

    public void signOut(AuthV4SignOutListener listener) {
    }

    public void connect(ProviderType providerType, AuthV4ConnectListener listener) {
    }

    public void disconnect(ProviderType providerType, AuthV4DisconnectListener listener) {
    }

    public void selectConflict(long playerId, AuthV4SignInListener listener) {
    }

    public void resolveConflict(AuthV4ResolveConflictListener listener) {
    }

    public void setRecentConflictPlayerInfo(PlayerInfo conflictPlayerInfo) {
    }

    public boolean isAutoSignIn() {
        return false;
    }

    public PlayerInfo getPlayerInfo() {
        return null;
    }

    public boolean hasGoogleProvider() {
        return false;
    }

    public void getProfile(ArrayList<Long> playerIds, AuthV4GetProfileListener listener) {
    }

    public void showSignIn(AuthV4SignInListener listener) {
    }

    public void showConflictSelection(Map<String, Object> localData, Map<String, Object> cloudData, AuthV4SignInListener listener) {
    }

    public void showProfile(long playerId, AuthV4ShowProfileListener listener) {
    }

    public void showCafe(AuthV4ShowCafeListener listener) {
    }

    public void showInquiry(AuthV4ShowInquiryListener listener) {
    }

    public void showTerms(AuthV4ShowTermsListener listener) {
    }

    public void checkProvider(ProviderType providerType, AuthV4CheckProviderListener listener) {
    }

    public void checkMaintenance(boolean showMaintenance, AuthV4MaintenanceListener listener) {
    }

    public void checkBlacklist(boolean showDialog, AuthV4MaintenanceListener listener) {
    }

    public void requestPermissionViewData(PermissionView.PermissionViewDataListener dataListener) {
    }

    public void setProviderChangedListener(AuthV4CheckProviderListener listener) {
    }

    public void reset() {
    }

    public void setFacebookPermission(List<String> permission) {
    }

    public void getProviderFriendsList(ProviderType providerType, AuthV4ProviderFriendsListener listener) {
    }

    public ArrayList<ProviderType> getIDPList() {
        return new ArrayList<>();
    }

    /**
     * The signed-in account as billing, push and configuration read it.
     */
    public static class AccountV4 {
        public String vid;
        public String vidType;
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
        public boolean show;
        public ViewMode viewMode;
        public String type;
        public String url;
        public String groupCode;
        public int version;
        public String reviewUrl;
        public String scheme;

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
        public String htmlMessage;

        public AuthV4MaintenanceInfoInternal(String title, String message, String htmlMessage, String button, AuthV4.AuthV4MaintenanceActionType action, String url, int remainingTime, String startDate, String endDate, String customerButton, String customerLink) {
            super(title, message, button, action, url, remainingTime, startDate, endDate, customerButton, customerLink);
            this.htmlMessage = htmlMessage;
        }
    }
}
