/*
 * Provides the public authentication entry points as static methods that forward to the single
 * AuthImpl instance from getInstance. Most methods log the call with LoggerImpl.apiCalledLog,
 * delegate, and then log the return with apiReturnLog. Outcomes of login, logout, terms,
 * maintenance and initialization come back through the listener interfaces, each paired with a
 * ResultAPI. The nested enums translate between stored strings or integers and constants. The
 * nested data classes carry the maintenance dialog contents, the initialization result and account
 * identifiers.
 */
package com.galvivo;

import com.galvivo.base.Android;
import com.galvivo.base.DataModel;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.AuthImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Auth {
    public static final String TAG = "Auth";

    // Enum Definition
    public enum LoginType {
        GUEST("guest"),
        ACCOUNT("account"),
        SELECT("select"),
        AUTO("auto");

        /**
         * Filled once in the static block from values(), keyed by each constant's lowercase
         * string. getLoginType does an exact lookup: "auto" gives AUTO, while "Auto" or any
         * unknown string gives null.
         */
        private static HashMap<String, LoginType> map = new HashMap<>();
        private String value;
        static {
            for (LoginType loginType : LoginType.values()) {
                map.put(loginType.value, loginType);
            }
        }

        LoginType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static LoginType getLoginType(String value){ return map.get(value); }
    }

    public enum AuthMaintenanceDialogType {
        UNDEFINED(-1),
        DEFAULT(0),
        BLACKLIST(1);

        private int value;
        AuthMaintenanceDialogType(int dialogType) {
            value = dialogType;
        }

        public String getStringValue() {
            return String.valueOf(value);
        }

        public int getValue() {
            return value;
        }

        /**
         * Only 0 and 1 are mapped. -1 and every other number return null, not UNDEFINED, so
         * callers must check for null.
         */
        public static AuthMaintenanceDialogType findValue(int dialogType) {
            switch(dialogType) {
                case 0:
                    return DEFAULT;
                case 1:
                    return BLACKLIST;
            }
            return null;
        }
    }

    // 0 : TimeOver, 1 : OpenURL, 2 : Exit 3 : Done
    public enum AuthMaintenanceActionType {
        UNDEFINED(-1),
        TIMEOVER(0),
        OPEN_URL(1),
        EXIT(2),
        DONE(3);

        private int value;
        AuthMaintenanceActionType(int actionType) {
            value = actionType;
        }

        public String getStringValue() {
            return String.valueOf(value);
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps 0 through 3 to TIMEOVER, OPEN_URL, EXIT and DONE. -1 or any other number returns
         * null rather than UNDEFINED.
         */
        public static AuthMaintenanceActionType findValue(int actionType) {
            switch(actionType) {
                case 0:
                    return TIMEOVER;
                case 1:
                    return OPEN_URL;
                case 2:
                    return EXIT;
                case 3:
                    return DONE;
            }
            return null;
        }
    }

    // Class Definition
    public static class AuthMaintenanceExtraButton {
        /**
         * Pairs a button label with the action constant it triggers and a URL string.
         */
        public AuthMaintenanceActionType action;
        public String url;
        public String button;

        public AuthMaintenanceExtraButton() {}
        public AuthMaintenanceExtraButton(AuthMaintenanceActionType action, String url, String button) {
            this.action = action;
            this.url = url;
            this.button = button;
        }
    }

    /**
     * The constructor used decides dialogType. The six-argument and extra-button forms set
     * DEFAULT, and the form with customerButton and customerLink sets BLACKLIST. The no-argument
     * form leaves dialogType null.
     */
    public static class AuthMaintenanceInfo extends DataModel{
        public String title;
        public String message;
        public String button;
        public AuthMaintenanceActionType action;
        public String url;
        public int remainingTime;
        public AuthMaintenanceDialogType dialogType;
        /**
         * Stays null unless the extra-button constructor supplies a list.
         */
        public List<AuthMaintenanceExtraButton> exButtons = null;
        public String customerButton;
        public String customerLink;

        public AuthMaintenanceInfo() {}

        public AuthMaintenanceInfo(String title, String message, String button, AuthMaintenanceActionType action, String url, int remainingTime) {
            this.title = title;
            this.message = message;
            this.button = button;
            this.action = action;
            this.url = url;
            this.remainingTime = remainingTime;
            this.dialogType = AuthMaintenanceDialogType.DEFAULT;
        }

        public AuthMaintenanceInfo(String title, String message, String button, AuthMaintenanceActionType action, String url, int remainingTime, String customerButton, String customerLink){
            this.title = title;
            this.message = message;
            this.button = button;
            this.action = action;
            this.url = url;
            this.remainingTime = remainingTime;
            this.dialogType = AuthMaintenanceDialogType.BLACKLIST;
            this.customerButton = customerButton;
            this.customerLink = customerLink;
        }

        public AuthMaintenanceInfo(String title, String message, String button, AuthMaintenanceActionType action, String url, int remainingTime, List<AuthMaintenanceExtraButton> exButtons) {
            this.title = title;
            this.message = message;
            this.button = button;
            this.action = action;
            this.url = url;
            this.remainingTime = remainingTime;
            this.dialogType = AuthMaintenanceDialogType.DEFAULT;
            this.exButtons = exButtons;
        }
    }

    public static class AuthInitResult extends DataModel {
        public Boolean isAuthorized;
        /**
         * Defaults to GUEST when the no-argument constructor is used. The Boolean fields there
         * stay null, so readers must handle null as well as true and false.
         */
        public LoginType loginType = LoginType.GUEST;
        public String did;
        public Boolean isPGSLogin;
        public String playerName;
        public String playerId;

        public AuthInitResult(){}
        public AuthInitResult(Boolean isAuthorized, LoginType loginType, String did, Boolean isPGSLogin, String playerName, String playerId) {
            this.isAuthorized = isAuthorized;
            this.loginType = loginType;
            this.did = did;
            this.isPGSLogin = isPGSLogin;
            this.playerName = playerName;
            this.playerId = playerId;
        }
    }

    public static class Account extends DataModel{
        public String vid;
        public String uid;
        public String did;
        public String accessToken;
        public Account(){}
        public Account(String vid, String uid, String did, String accessToken){
            this.vid = vid;
            this.uid = uid;
            this.did = did;
            this.accessToken = accessToken;
        }
    }

    // Listener Definition
    public interface AuthInitializeListener {
        /**
         * Each listener interface has one callback receiving a ResultAPI for the outcome, plus the
         * data that operation produces.
         */
        void onAuthInitialize(ResultAPI result, AuthInitResult initResultData);
    }

    public interface AuthLoginListener {
        void onAuthLogin(ResultAPI result, Auth.LoginType loginType, Account accountInfo, Account prevAccountInfo);
    }

    public interface AuthLogoutListener {
        void onAuthLogout(ResultAPI result);
    }

    public interface AuthShowTermsListener {
        void onAuthShowTerms(ResultAPI result);
    }

    public interface AuthMaintenanceListener {
        void onAuthMaintenance(ResultAPI result, AuthMaintenanceInfo maintenanceInfo);
    }

    // Method Definition
    public static void initialize(final AuthInitializeListener listener) {
        // Unlike the other methods, no apiCalledLog is written before delegating. The second
        // argument to AuthImpl.initialize is always null from this entry point.
        AuthImpl.getInstance().initialize(listener, null);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static Auth.LoginType getLoginType() {
        LoggerImpl.apiCalledLog(TAG, "");
        Auth.LoginType loginType = AuthImpl.getInstance().getLoginType();

        LoggerImpl.apiReturnLog(TAG, "LoginType : " + loginType);
        return loginType;
    }

    public static void login(LoginType authType, final AuthLoginListener listener) {
        // authType must be non-null, since getValue is called on it to format the log before
        // delegation.
        LoggerImpl.apiCalledLog(TAG, String.format("authType = %s, listener = %s", authType.getValue(), listener));
        AuthImpl.getInstance().login(authType, listener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void showLoginSelection(Map<String, Object> custompages, Map<String, Object> extraparams, final AuthLoginListener listener){
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthImpl.getInstance().showLoginSelection(custompages, extraparams, listener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void bindLogin(String authToken, final AuthLoginListener listener)
    {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthImpl.getInstance().bindLogin(authToken, listener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void logout(final AuthLogoutListener listener) {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthImpl.getInstance().logout(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static Auth.Account getAccount() {
        LoggerImpl.apiCalledLog(TAG, "");
        Auth.Account accountInfo = AuthImpl.getInstance().getAccount();

        LoggerImpl.apiReturnLog(TAG, "Account : " + accountInfo);
        return accountInfo;
    }

    public static void showTerms(final AuthShowTermsListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        // The AuthImpl call is wrapped in a Runnable and posted through Android.runOnMainThread.
        // As a result, apiReturnLog can be written before the terms are actually shown. The
        // listener is captured by the anonymous class, which is why the parameter is final.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AuthImpl.getInstance().showTerms(listener);
            }
        };
        Android.runOnMainThread(runnable);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void checkMaintenance(boolean pauseTimer, final AuthMaintenanceListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        // pauseTimer is passed through unchanged. The outcome arrives through the listener's
        // onAuthMaintenance, together with an AuthMaintenanceInfo.
        AuthImpl.getInstance().checkMaintenance(pauseTimer, listener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void requestPermissionViewData(final PermissionView.PermissionViewDataListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthImpl.getInstance().requestPermissionViewData(listener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void reset() {
        LoggerImpl.apiCalledLog(TAG, "");
        AuthImpl.getInstance().reset();

        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void setFacebookPermission(List<String> permissionList) {
        // A null list never reaches AuthImpl, and this method writes no call or return log either
        // way.
        if(permissionList != null) AuthImpl.getInstance().setFacebookPermission(permissionList);
    }

    public static boolean setEmergencyMode() {
        LoggerImpl.apiCalledLog(TAG, "");
        // The boolean from AuthImpl is logged and then returned unchanged.
        boolean result = AuthImpl.getInstance().setEmergencyMode();

        LoggerImpl.apiReturnLog(TAG, "result = " + result);

        return result;
    }
}
