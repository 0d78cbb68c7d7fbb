/*
 * Exposes authentication as static entry points that, for the most part, log the call through
 * LoggerImpl, pass the arguments to the object returned by AuthV4Impl.getInstance() (or
 * AuthV4HelperImpl.getInstance() for the nested Helper), and then log the return. Results come
 * back only through the listener interfaces declared here. Each listener carries a ResultAPI plus
 * a payload such as a PlayerInfo, a ProfileInfo list or an AuthV4MaintenanceInfo list. The nested
 * data classes hold no logic beyond construction, string formatting and, for PlayerInfo, a string
 * round trip through Android.serialize and Android.deserialize. Apart from string constants and
 * the ProviderType lookup map, no state is kept in this class.
 */
package com.galvivo;

import android.text.TextUtils;

import com.galvivo.base.Android;
import com.galvivo.base.DataModel;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.AuthV4HelperImpl;
import com.galvivo.impl.AuthV4Impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static facade; the shown code never instantiates it. Most methods write a called log, delegate,
 * then write a return log. setup skips the called log, and setFacebookPermission logs nothing at
 * all.
 */
public class AuthV4 {
    /**
     * Provider Type
     *
     */
    public enum ProviderType implements Serializable {
        //@formatter:off
        GUEST("GUEST"),
        HIVE("HIVE"),
        FACEBOOK("FACEBOOK"),
        GOOGLE("GOOGLE"),
        QQ("QQ"),
        WEIBO("WEIBO"),
        VK("VK"),
        WECHAT("WECHAT"),
        APPLE("APPLE"),
        SIGNIN_APPLE("SIGNIN_APPLE"),
        AUTO("AUTO");
        //@formatter:on

        private String value;

        /**
         * Each constant stores its own name as its value. getProviderType depends on these strings
         * staying distinct, because the static map keys on them and a duplicate would let the
         * later constant overwrite the earlier one.
         */
        private ProviderType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Java does not let an enum constructor read a non-constant static field like this one.
         * That is why the map is filled in the static block below, after every constant exists,
         * rather than from the constructor.
         */
        private static HashMap<String, ProviderType> map = new HashMap<>();

        static {
            for (ProviderType type : ProviderType.values()) {
                map.put(type.value, type);
            }
        }

        /**
         * Exact, case-sensitive lookup: getProviderType("GOOGLE") returns GOOGLE, while "google",
         * an unknown string or null all return null. Callers must handle a null result before
         * calling getValue on it.
         */
        public static ProviderType getProviderType(String value) {
            return map.get(value);
        }
    }

    /**
     * Provider Info
     *
     */
    public static class ProviderInfo extends DataModel implements Serializable {
        /**
         * Fixes the stream version Java serialization uses for this class. Changing it makes
         * previously serialized instances fail to deserialize with an InvalidClassException.
         */
        private static final long serialVersionUID = 9834592837492L;

        public ProviderType providerType;
        public String providerUserId;
        /**
         * Left null by the no-argument and the two-argument constructors, so any reader must
         * accept a missing app id.
         */
        public String providerAppId;

        public ProviderInfo() {
        }

        public ProviderInfo(ProviderType providerType, String providerUserId) {
            this.providerType = providerType;
            this.providerUserId = providerUserId;
            this.providerAppId = null;
        }

        public ProviderInfo(ProviderType providerType, String providerUserId, String providerAppId) {
            this.providerType = providerType;
            this.providerUserId = providerUserId;
            this.providerAppId = providerAppId;
        }

        @Override
        public String toString() {
            // Starts with a newline and uses deeper indentation so the text nests under the "key :
            // " line that PlayerInfo.toString writes before it. A null field prints as the word
            // null.
            String info = "";
            info += "\n      providerType: " + this.providerType;
            info += "\n      providerUserId: " + this.providerUserId;
            info += "\n      providerAppId: " + this.providerAppId;
            info += "\n";
            return info;
        }
    }

    /**
     * Profile Info
     *
     */
    public static class ProfileInfo extends DataModel implements Serializable {
        private static final long serialVersionUID = 4839752348329L;
        /**
         * A primitive long, so the no-argument constructor leaves it at 0, not null. Zero is
         * therefore indistinguishable from an unset id here.
         */
        public long playerId;
        public String playerName;
        public String playerImageUrl;

        public ProfileInfo() {
        }

        public ProfileInfo(long playerId, String playerName, String playerImageUrl) {
            this.playerId = playerId;
            this.playerName = playerName;
            this.playerImageUrl = playerImageUrl;
        }

        @Override
        public String toString() {
            // Uses the runtime class name, so a subclass that does not override this method would
            // be labelled with its own name. PlayerInfo overrides it, and so does not inherit this
            // format.
            return this.getClass().getSimpleName() + " =\n" +
                    "    playerId: " + this.playerId + "\n" +
                    "    playerName: " + this.playerName + "\n" +
                    "    playerImageUrl: " + this.playerImageUrl + "\n\n";
        }
    }

    /**
     * Player Info
     *
     */
    public static class PlayerInfo extends ProfileInfo implements Serializable {
        /**
         * Separate from ProfileInfo's serialVersionUID. Each Serializable class in the hierarchy
         * keeps its own stream version.
         */
        private static final long serialVersionUID = 3738492374234L;
        public String playerToken;
        public String did;
        /**
         * Starts as an empty map so toString can iterate a default instance. The full constructor
         * replaces it with the caller's map reference without copying, so later changes to that
         * map show through here. toString expects the map to be non-null.
         */
        public HashMap<ProviderType, ProviderInfo> providerInfoData = new HashMap<>();

        public PlayerInfo() {
        }

        /**
         * Assigns the inherited profile fields directly instead of calling ProfileInfo's
         * three-argument constructor. The implicit super() runs first and leaves them at defaults,
         * which these lines then overwrite.
         */
        public PlayerInfo(long playerId, String playerName, String playerImageUrl, String playerToken, String did, HashMap<ProviderType, ProviderInfo> providerInfoData) {
            this.playerId = playerId;
            this.playerName = playerName;
            this.playerImageUrl = playerImageUrl;
            this.playerToken = playerToken;
            this.did = did;
            this.providerInfoData = providerInfoData;
        }

        /**
         * Returns the string form produced by Android.serialize for this whole object, including
         * the token and the provider map. deserialize below reads such a string back through
         * Android.deserialize.
         */
        public String serialize() {
            return Android.serialize(this);
        }

        /**
         * Returns null for a null or empty string, since TextUtils.isEmpty covers both, and for
         * any exception. That includes a ClassCastException when the decoded object is not a
         * PlayerInfo, so every failure reaches the caller as the same null result.
         */
        public static PlayerInfo deserialize(String data) {
            if (TextUtils.isEmpty(data)) {
                return null;
            }

            try {
                return (PlayerInfo) Android.deserialize(data);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String toString() {
            // Unlike ProfileInfo.toString, this includes playerToken and did, so the resulting
            // text carries the token wherever it is printed.
            StringBuilder builder = new StringBuilder();
            builder.append(this.getClass().getSimpleName());
            builder.append(" =\n");
            builder.append("    playerId : ");
            builder.append(this.playerId);
            builder.append("\n");
            builder.append("    playerName : ");
            builder.append(this.playerName);
            builder.append("\n");
            builder.append("    playerImageUrl : ");
            builder.append(this.playerImageUrl);
            builder.append("\n");
            builder.append("    playerToken : ");
            builder.append(this.playerToken);
            builder.append("\n");
            builder.append("    did : ");
            builder.append(this.did);
            builder.append("\n");
            builder.append("    providerInfoData : ");
            builder.append("\n\n");

            // HashMap iteration order is unspecified, so provider entries may appear in any order.
            // Each value is printed through ProviderInfo.toString, which supplies its own leading
            // newline after the key.
            for (ProviderType key : this.providerInfoData.keySet()) {
                builder.append("    " + key + " : ");
                builder.append(this.providerInfoData.get(key));
                builder.append("\n");
            }

            return builder.toString();
        }
    }

    /**
     * Maintenance Data
     *
     */
    public enum AuthV4MaintenanceActionType {
        //@formatter:off
        UNDEFINED(-1),
        /**
         * Codes 0 to 3 are the only ones findValue maps back. UNDEFINED's -1 is reachable only by
         * naming the constant directly.
         */
        TIMEOVER(0),
        OPEN_URL(1),
        EXIT(2),
        DONE(3);
        //@formatter:on

        private int value;

        private AuthV4MaintenanceActionType(int value) {
            this.value = value;
        }

        /**
         * Decimal text of the code: EXIT gives "2" and UNDEFINED gives "-1".
         */
        public String getStringValue() {
            return String.valueOf(this.value);
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Maps 0 to 3 to their constants. Any other input, including -1, returns null rather than
         * UNDEFINED. For example, findValue(1) gives OPEN_URL and findValue(7) gives null, so
         * callers need a null check.
         */
        public static AuthV4MaintenanceActionType findValue(int value) {
            switch (value) {
                case 0:
                    return TIMEOVER;
                case 1:
                    return OPEN_URL;
                case 2:
                    return EXIT;
                case 3:
                    return DONE;
                default:
                    return null;
            }
        }
    }

    /**
     * Holds one extra maintenance button: the action it triggers, a url and its label text, stored
     * as given with no checks. The no-argument constructor leaves all three null.
     */
    public static class AuthV4MaintenanceExtraButton {
        public AuthV4MaintenanceActionType action;
        public String url;
        public String button;

        public AuthV4MaintenanceExtraButton() {
        }

        public AuthV4MaintenanceExtraButton(AuthV4MaintenanceActionType action, String url, String button) {
            this.action = action;
            this.url = url;
            this.button = button;
        }
    }

    public enum AuthV4MaintenanceDialogType {
        // @formatter:off
        UNDEFINED(-1),
        DEFAULT(0),
        BLACKLIST(1);
        // @formatter:on

        private int value;

        private AuthV4MaintenanceDialogType(int value) {
            this.value = value;
        }

        /**
         * Decimal text of the code: BLACKLIST gives "1" and UNDEFINED gives "-1".
         */
        public String getStringValue() {
            return String.valueOf(this.value);
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Only 0 and 1 map to constants; -1 and every other code return null, as in the action
         * type. For example, findValue(1) gives BLACKLIST and findValue(2) gives null.
         */
        public static AuthV4MaintenanceDialogType findValue(int value) {
            switch (value) {
                case 0:
                    return DEFAULT;
                case 1:
                    return BLACKLIST;
                default:
                    return null;
            }
        }
    }

    /**
     * Describes one maintenance or blacklist notice. Which constructor builds it decides
     * dialogType and which of the optional fields are filled.
     */
    public static class AuthV4MaintenanceInfo extends DataModel {
        public String title;
        public String message;
        public String button;
        public AuthV4MaintenanceActionType action;
        public String url;
        /**
         * Plain int copied from the constructor argument. Nothing here limits its range or counts
         * it down.
         */
        public int remainingTime;
        public String startDate;
        public String endDate;
        /**
         * Stays null unless the nine-argument constructor sets it, so code reading it must
         * null-check even when no extra buttons exist.
         */
        public List<AuthV4MaintenanceExtraButton> exButtons = null;
        /**
         * Set to DEFAULT by the eight- and nine-argument constructors and to BLACKLIST by the
         * ten-argument one. The no-argument constructor leaves it null.
         */
        public AuthV4MaintenanceDialogType dialogType;

        /**
         * Filled only by the ten-argument BLACKLIST constructor; the other constructors leave both
         * customer fields null.
         */
        public String customerLink;
        public String customerButton;


        /**
         * Leaves every reference field null and remainingTime at 0, including dialogType, so
         * readers cannot assume DEFAULT for such an instance.
         */
        public AuthV4MaintenanceInfo() {
        }

        public AuthV4MaintenanceInfo(String title, String message, String button, AuthV4MaintenanceActionType action, String url, int remainingTime, String startDate, String endDate) {
            this.title = title;
            this.message = message;
            this.button = button;
            this.action = action;
            this.url = url;
            this.remainingTime = remainingTime;
            this.startDate = startDate;
            this.endDate = endDate;
            this.dialogType = AuthV4MaintenanceDialogType.DEFAULT;
        }

        /**
         * The list is stored by reference, not copied. The constructors differ in argument count,
         * so passing null for exButtons still picks this one unambiguously.
         */
        public AuthV4MaintenanceInfo(String title, String message, String button, AuthV4MaintenanceActionType action, String url, int remainingTime, String startDate, String endDate, List<AuthV4MaintenanceExtraButton> exButtons) {
            this.title = title;
            this.message = message;
            this.button = button;
            this.action = action;
            this.url = url;
            this.remainingTime = remainingTime;
            this.startDate = startDate;
            this.endDate = endDate;
            this.dialogType = AuthV4MaintenanceDialogType.DEFAULT;
            this.exButtons = exButtons;
        }

        /**
         * Sets the blacklist variant. exButtons stays null, so an extra-button list and customer
         * fields never come from the same constructor.
         */
        public AuthV4MaintenanceInfo(String title, String message, String button, AuthV4MaintenanceActionType action, String url, int remainingTime, String startDate, String endDate, String customerButton, String customerLink) {
            this.title = title;
            this.message = message;
            this.button = button;
            this.action = action;
            this.url = url;
            this.remainingTime = remainingTime;
            this.startDate = startDate;
            this.endDate = endDate;
            this.dialogType = AuthV4MaintenanceDialogType.BLACKLIST;
            this.customerButton = customerButton;
            this.customerLink = customerLink;
        }

        @Override
        public String toString() {
            // Leaves out exButtons and dialogType, so this text alone cannot tell a DEFAULT notice
            // from a BLACKLIST one.
            String info = "";
            info += "AuthV4MaintenanceInfo: \n";
            info += "    title: " + this.title + "\n";
            info += "    message: " + this.message + "\n";
            info += "    button: " + this.button + "\n";
            info += "    action: " + this.action + "\n";
            info += "    url: " + this.url + "\n";
            info += "    remainingTime: " + this.remainingTime + "\n";
            info += "    startDate: " + this.startDate + "\n";
            info += "    endDate: " + this.endDate + "\n";
            info += "    customerButton: " + this.customerButton + "\n";
            info += "    customerLink: " + this.customerLink + "\n\n";
            return info;
        }
    }

    public interface AuthV4SetupListener {
        /**
         * Besides the result, it receives whether auto sign-in is possible, the last provider as a
         * plain string and a list of federation providers. The string can be turned back into a
         * type with ProviderType.getProviderType, which may return null.
         */
        void onAuthV4Setup(ResultAPI result, boolean canAutoSignIn, String lastLoggedProvider, ArrayList<ProviderType> federationProviders);
    }

    public interface AuthV4SignInListener {
        /**
         * Shared by signIn, selectConflict, showSignIn and showConflictSelection, so one
         * implementation can serve every flow that ends with a PlayerInfo.
         */
        void onAuthV4SignIn(ResultAPI result, PlayerInfo player);
    }

    public interface AuthV4SignOutListener {
        void onAuthV4SignOut(ResultAPI result);
    }

    public interface AuthV4ConnectListener {
        void onAuthV4Connect(ResultAPI result, PlayerInfo player);
    }

    public interface AuthV4DisconnectListener {
        void onAuthV4Disconnect(ResultAPI result);
    }

    public interface AuthV4GetProfileListener {
        void onAuthV4GetProfile(ResultAPI result, ArrayList<ProfileInfo> profiles);
    }

    public interface AuthV4ShowProfileListener {
        void onAuthV4ShowProfile(ResultAPI result);
    }

    public interface AuthV4ShowCafeListener {
        void onAuthV4ShowCafe(ResultAPI result);
    }

    public interface AuthV4ShowInquiryListener {
        void onAuthV4ShowInquiry(ResultAPI result);
    }

    public interface AuthV4ShowTermsListener {
        void onAuthV4ShowTerms(ResultAPI result);
    }

    public interface AuthV4CheckProviderListener {
        /**
         * Used both for the one-shot checkProvider request and for the listener registered through
         * setProviderChangedListener.
         */
        void onDeviceProviderInfo(ResultAPI result, ProviderInfo providerInfo);
    }

    public interface AuthV4MaintenanceListener {
        /**
         * Used by both checkMaintenance and checkBlacklist. Each entry's dialogType, set by its
         * constructor, is what separates maintenance notices from blacklist notices.
         */
        void onAuthV4Maintenance(ResultAPI result, ArrayList<AuthV4MaintenanceInfo> maintenanceList);
    }

    public interface AuthV4ResolveConflictListener {
        void onAuthV4ResolveConflict(ResultAPI result);
    }

    public interface AuthV4ProviderFriendsListener {
        /**
         * Carries a provider type together with a map from String keys to Long values.
         */
        void onGetProviderFriendsList(ResultAPI result, ProviderType providerType, Map<String, Long> friendData);
    }

    /**
     * Passed as the first argument to each LoggerImpl call in the outer class. Helper declares its
     * own TAG, which shadows this one inside Helper.
     */
    public static final String TAG = "AuthV4";

    /**
     * Setup AuthV4
     *
     * @param listener
     *        Response setup(...) when the action is complete for request
     */
    public static void setup(final AuthV4SetupListener listener) {
        // Unlike the other entry points, no called log is written before delegating. Only the
        // return log with empty text follows, so the listener never reaches the log here.
        AuthV4Impl.getInstance().setup(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Sign-in to specified provider
     *
     * @param providerType
     *        ProviderType.HIVE or ProviderType(Facebook, Google, ...)
     * @param listener
     *        Response signIn(...) when the action is complete for request
     */
    public static void signIn(final ProviderType providerType, final AuthV4SignInListener listener) {
        // providerType.getValue() is evaluated while building the log text, so a null providerType
        // throws NullPointerException here, before AuthV4Impl is reached.
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = %s, listener = %s", providerType.getValue(), listener));
        AuthV4Impl.getInstance().signIn(providerType, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Sign-out from sign-in provider
     *
     * @param listener
     *        Response signOut(...) when the action is complete for request
     */
    public static void signOut(final AuthV4SignOutListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthV4Impl.getInstance().signOut(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Connect specified provider to currently signed-in account
     *
     * @param providerType
     *        ProviderType(GUEST, Facebook, Google, ...)
     * @param listener
     *        Response connect(...) when the action is complete for request
     */
    public static void connect(final ProviderType providerType, final AuthV4ConnectListener listener) {
        // As in signIn, the log formatting dereferences providerType, so it must be non-null
        // before the connect request is forwarded.
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = %s, listener = %s", providerType.getValue(), listener));
        AuthV4Impl.getInstance().connect(providerType, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Disconnect specified provider to currently signed-in account
     *
     * @param providerType
     *        ProviderType(GUEST, Facebook, Google, ...)
     * @param listener
     *        Response disconnect(...) when the action is complete for request
     */
    public static void disconnect(final ProviderType providerType, final AuthV4DisconnectListener listener) {
        // Same precondition as connect: a null providerType fails in the format call before
        // delegation.
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = %s, listener = %s", providerType.getValue(), listener));
        AuthV4Impl.getInstance().disconnect(providerType, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Select player to use when accounts conflict
     *
     * @param playerId
     *        selected player Id
     * @param listener
     *        Response selectConflict(...) when the action is complete for request
     */
    public static void selectConflict(final long playerId, final AuthV4SignInListener listener) {
        // Logs the raw id under the label PlayerInfo; %s renders the long as decimal digits.
        LoggerImpl.apiCalledLog(TAG, String.format("PlayerInfo = %s, listener = %s", playerId, listener));
        AuthV4Impl.getInstance().selectConflict(playerId, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Resolve conflict
     *
     * @param listener
     *        Response resolveConflict(...) when the action is complete for request
     */
    public static void resolveConflict(final AuthV4ResolveConflictListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthV4Impl.getInstance().resolveConflict(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }


    /**
     * Whether device can auto sign-in on next launch
     *
     * @return true if device can auto sign-in on next launch
     */
    public static boolean isAutoSignIn() {
        LoggerImpl.apiCalledLog(TAG, "");
        // The value from AuthV4Impl goes into the return log and is then handed back unchanged.
        boolean isAutoSignIn = AuthV4Impl.getInstance().isAutoSignIn();
        LoggerImpl.apiReturnLog(TAG, "isAutoSignIn : " + isAutoSignIn);
        return isAutoSignIn;
    }

    /**
     * Whether is age gate u13
     *
     * @return true if player is under 13 year-old age
     */
    @Deprecated
    public static boolean getAgeGateU13() {
        LoggerImpl.apiCalledLog(TAG, "");
        // Reads Configuration rather than AuthV4Impl, so this value does not pass through the
        // object that handles sign-in.
        boolean ageGateU13 = Configuration.getAgeGateU13();
        LoggerImpl.apiReturnLog(TAG, "getAgeGateU13 : " + ageGateU13);
        return ageGateU13;
    }

    /**
     * Get player information (valid only when signed-in)
     *
     * @return Player information (null if not signed-in)
     */
    public static PlayerInfo getPlayerInfo() {
        LoggerImpl.apiCalledLog(TAG, "");
        PlayerInfo info = AuthV4Impl.getInstance().getPlayerInfo();
        // Only playerId reaches the log, or an empty string when the result is null, so
        // playerToken and did stay out of this log line.
        LoggerImpl.apiReturnLog(TAG, "PlayerInfo : " + (info != null ? info.playerId : ""));
        return info;
    }

    /**
     * Get profiles of the given players
     *
     * @param listener
     *        Response getProfile(...) when the action is complete for request
     */
    public static void getProfile(final ArrayList<Long> playerIds, final AuthV4GetProfileListener listener) {
        // playerIds is forwarded unchanged and is not logged; only the listener appears in the
        // called log.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthV4Impl.getInstance().getProfile(playerIds, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Show sign-in View
     *
     * @param listener
     *        Response showSignIn(...) when the action is complete for request
     */
    public static void showSignIn(final AuthV4SignInListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthV4Impl.getInstance().showSignIn(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Show Game Data Selection View
     *
     * @param localData
     *        Data of local game
     * @param cloudData
     *        Data of cloud
     * @param listener
     *        Response showConflictSelection(...) when the action is complete for request
     */
    public static void showConflictSelection(final Map<String, Object> localData, final Map<String, Object> cloudData, final AuthV4SignInListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        // Both maps are passed through as given. This layer neither copies nor checks them.
        AuthV4Impl.getInstance().showConflictSelection(localData, cloudData, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Show user profile View
     *
     * @param playerId
     *        Player id of target user
     * @param listener
     *        Response showProfile(...) when the action is complete for request
     */
    public static void showProfile(long playerId, final AuthV4ShowProfileListener listener) {
        // playerId is a primitive long here, so it cannot be null, unlike the boxed ids in
        // getProfile's list.
        LoggerImpl.apiCalledLog(TAG, String.format("playerId = %s, listener = %s", playerId, listener));
        AuthV4Impl.getInstance().showProfile(playerId, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Show cafe
     *
     * @param listener
     *        Response showCafe(...) when the action is complete for request
     */
    public static void showCafe(final AuthV4ShowCafeListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthV4Impl.getInstance().showCafe(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Show support-web view
     *
     * @param listener
     *        Response showInquiry(...) when the action is complete for request
     */
    public static void showInquiry(final AuthV4ShowInquiryListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthV4Impl.getInstance().showInquiry(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Show term-web view
     *
     * @param listener
     *        Response showTerms(...) when the action is complete for request
     */
    public static void showTerms(final AuthV4ShowTermsListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthV4Impl.getInstance().showTerms(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Check provider info of device
     *
     * @param exProvider
     *        Provider to check
     * @param listener
     *        Response onDeviceProviderInfo(...) when the action is complete for request
     */
    public static void checkProvider(ProviderType exProvider, final AuthV4CheckProviderListener listener) {
        // exProvider is formatted directly rather than through getValue, so a null provider logs
        // as null instead of throwing.
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = %s, listener = %s", exProvider, listener));
        AuthV4Impl.getInstance().checkProvider(exProvider, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Check Maintenance
     *
     * @param showMaintenance
     *        Whether to show maintenance popup when there is maintenance
     * @param listener
     *        Response checkMaintenance(...) when the action is complete for request
     */
    public static void checkMaintenance(boolean showMaintenance, final AuthV4MaintenanceListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("isShow = %b, listener = %s", showMaintenance, listener));
        // The flag is forwarded unchanged; this layer shows nothing itself.
        AuthV4Impl.getInstance().checkMaintenance(showMaintenance, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Request permission view data
     *
     * @param dataListener
     *        Response requestPermissionViewData(...) when the action is complete for request
     */
    public static void requestPermissionViewData(final PermissionView.PermissionViewDataListener dataListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", dataListener));
        // The listener type comes from PermissionView, not from the listener set declared in this
        // class.
        AuthV4Impl.getInstance().requestPermissionViewData(dataListener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Check if the account is black listed
     *
     * @param showDialog
     *        Whether to show popup when black listed
     * @param listener
     *        Response AuthV4MaintenanceListener(...) when the action is complete for request
     */
    public static void checkBlacklist(boolean showDialog, final AuthV4MaintenanceListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("isShow = %b, listener = %s", showDialog, listener));
        // Reuses the maintenance listener type, so blacklist results arrive as
        // AuthV4MaintenanceInfo entries, like maintenance results.
        AuthV4Impl.getInstance().checkBlacklist(showDialog, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Sets a listener for provider changes.
     *
     * @param listener
     *      Response AuthV4CheckProviderListener(...) when the provider changes
     */
    public static void setProviderChangedListener(final AuthV4CheckProviderListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        // Registers a listener with AuthV4Impl instead of issuing a single request, unlike
        // checkProvider, which takes the same listener type.
        AuthV4Impl.getInstance().setProviderChangedListener(listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Reset AuthV4 data
     */
    public static void reset() {
        LoggerImpl.apiCalledLog(TAG, "");
        // Only delegates. Which stored data is cleared is decided by AuthV4Impl.
        AuthV4Impl.getInstance().reset();
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Set Facebook permission before sign-in
     *
     * @param permission
     *        String list (ex. ["public_profile", "email"])
     */
    public static void setFacebookPermission(List<String> permission) {
        // A null list is dropped with no log and no delegation, so passing null leaves whatever
        // AuthV4Impl already holds untouched.
        if (permission != null) {
            AuthV4Impl.getInstance().setFacebookPermission(permission);
        }
    }

    /**
     * Get Friends List from provider
     *
     * @param listener
     *        Response ProviderFriendsListener(...) when the action is complete for request
     */
    public static void getProviderFriendsList(ProviderType providerType, final AuthV4ProviderFriendsListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
        // providerType is neither logged nor checked here; it is forwarded even if null.
        AuthV4Impl.getInstance().getProviderFriendsList(providerType, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Get the list of IdP ProviderTypes
     *
     * @return ArrayList of ProviderType
     */
    public static ArrayList<ProviderType> getIDPList() {
        LoggerImpl.apiCalledLog(TAG, "");
        // Returns AuthV4Impl's list as received. The return log holds fixed text, not the list
        // contents.
        ArrayList<ProviderType> types = AuthV4Impl.getInstance().getIDPList();
        LoggerImpl.apiReturnLog(TAG, "getIDPList");
        return types;
    }

    /**
     * Helper Class
     *
     */
    public static class Helper {
        /**
         * Shadows the outer TAG, so logs from Helper methods are tagged apart from the outer API.
         */
        public static final String TAG = "AuthV4$Helper";

        /**
         * Sync Account
         *
         * @param providerType
         *        ProviderType(GUEST, Facebook, Google, ...)
         * @param listener
         *        Response syncAccount(...) when the action is complete for request
         */
        public static void syncAccount(final ProviderType providerType, final AuthV4HelperListener listener) {
            // providerType is forwarded but not logged; only the listener appears in the called
            // log.
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
            AuthV4HelperImpl.getInstance().syncAccount(providerType, listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void signIn(final AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
            AuthV4HelperImpl.getInstance().signIn(listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void signOut(final AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
            AuthV4HelperImpl.getInstance().signOut(listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void connect(ProviderType providerType, final AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
            AuthV4HelperImpl.getInstance().connect(providerType, listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void disconnect(final ProviderType providerType, final AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
            AuthV4HelperImpl.getInstance().disconnect(providerType, listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void showLeaderboard(final AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
            AuthV4HelperImpl.getInstance().showLeaderboard(listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        /**
         * This overload passes a null listener, so no result callback is requested. The log shows
         * only the leaderboard id, not the score.
         */
        public static void leaderboardsSubmitScore(final String leaderboardId, long score) {
            LoggerImpl.apiCalledLog(TAG, leaderboardId);
            AuthV4HelperImpl.getInstance().leaderboardsSubmitScore(leaderboardId, score, null);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        /**
         * Same as the overload above but forwards the caller's listener, which may itself be null.
         */
        public static void leaderboardsSubmitScore(final String leaderboardId, long score, final AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, leaderboardId);
            AuthV4HelperImpl.getInstance().leaderboardsSubmitScore(leaderboardId, score, listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void showAchievements(final AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
            AuthV4HelperImpl.getInstance().showAchievements(listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        /**
         * Passes a null listener to AuthV4HelperImpl; use the two-argument overload to receive a
         * result.
         */
        public static void achievementsReveal(final String achievementId) {
            LoggerImpl.apiCalledLog(TAG, achievementId);
            AuthV4HelperImpl.getInstance().achievementsReveal(achievementId, null);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void achievementsReveal(final String achievementId, final AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, achievementId);
            AuthV4HelperImpl.getInstance().achievementsReveal(achievementId, listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        /**
         * Like achievementsReveal, the one-argument form forwards a null listener.
         */
        public static void achievementsUnlock(final String achievementId) {
            LoggerImpl.apiCalledLog(TAG, achievementId);
            AuthV4HelperImpl.getInstance().achievementsUnlock(achievementId, null);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void achievementsUnlock(final String achievementId, final AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, achievementId);
            AuthV4HelperImpl.getInstance().achievementsUnlock(achievementId, listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        /**
         * Logs the id and step count joined by ", ", so id "a1" with 5 steps logs as "a1, 5". The
         * listener passed on is null.
         */
        public static void achievementsIncrement(final String achievementId, int numSteps) {
            LoggerImpl.apiCalledLog(TAG, achievementId + ", " + numSteps);
            AuthV4HelperImpl.getInstance().achievementsIncrement(achievementId, numSteps, null);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void achievementsIncrement(final String achievementId, int numSteps, final AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, achievementId + ", " + numSteps);
            AuthV4HelperImpl.getInstance().achievementsIncrement(achievementId, numSteps, listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void showConflict(final AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
            AuthV4HelperImpl.getInstance().showConflict(listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        /**
         * The ConflictSingleViewInfo contents are not logged here, only the listener.
         */
        public static void showConflict(final ConflictSingleViewInfo info, final AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
            AuthV4HelperImpl.getInstance().showConflict(info, listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void switchAccount(final AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
            AuthV4HelperImpl.getInstance().switchAccount(listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        public static void resolveConflict(final AuthV4HelperListener listener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
            AuthV4HelperImpl.getInstance().resolveConflict(listener);
            LoggerImpl.apiReturnLog(TAG, "");
        }

        /**
         * Get the list of IdP ProviderTypes
         *
         * @return ArrayList of ProviderType
         */
        public static ArrayList<ProviderType> getIDPList() {
            LoggerImpl.apiCalledLog(TAG, "");
            // Reads from AuthV4HelperImpl, not AuthV4Impl, so it can differ from the outer
            // getIDPList.
            ArrayList<ProviderType> types = AuthV4HelperImpl.getInstance().getIDPList();
            LoggerImpl.apiReturnLog(TAG, "getIDPList");
            return types;
        }

        /**
         * ConflictSingleViewInfo
         *
         */
        public static class ConflictSingleViewInfo {
            /**
             * In the shown code this only ever holds the "game_data" entry, which getPlayerData
             * adds.
             */
            private Map<String, Object> playerData = new HashMap<>();
            private Map<String, Object> gameData = new HashMap<>();
            /**
             * Stays -1 when the no-argument constructor is used, and that -1 is written into
             * ToJSONObject's output as is.
             */
            private long playerId = -1;

            public ConflictSingleViewInfo() {
            }

            public ConflictSingleViewInfo(long playerId) {
                this.playerId = playerId;
            }

            /**
             * Stores decimal text: setValue("ratio", 2.5) stores "2.5", and a whole double such as
             * 3 stores "3.0".
             */
            public void setValue(String key, double value) {
                this.setValue(key, String.valueOf(value));
            }

            /**
             * Every setValue overload ends here. A repeated key replaces the earlier value, and
             * the write goes into whichever map gameData currently refers to.
             */
            public void setValue(String key, String value) {
                this.gameData.put(key, value);
            }

            /**
             * setValue("level", 5) stores "5". Because all three overloads store strings, numbers
             * appear quoted in ToJSONObject's output.
             */
            public void setValue(String key, int value) {
                this.setValue(key, String.valueOf(value));
            }

            /**
             * Replaces the map reference without copying, so later setValue calls write into the
             * caller's map. Values placed there directly need not be strings.
             */
            public void setGameData(Map<String, Object> data) {
                this.gameData = data;
            }

            /**
             * Puts the current gameData reference each time, so a map swapped in by setGameData is
             * picked up. The returned map is the live internal one, not a copy.
             */
            public Map<String, Object> getPlayerData() {
                this.playerData.put("game_data", this.gameData);
                return this.playerData;
            }

            public long getPlayerId() {
                return playerId;
            }

            /**
             * After new ConflictSingleViewInfo() and setValue("level", 5), this yields
             * {"playerId":-1,"conflictSingleViewInfo":{"game_data":{"level":"5"}}}. Any exception
             * is swallowed, and whatever was put before the failure is returned.
             */
            public JSONObject ToJSONObject() {
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("playerId", playerId);
                    JSONObject playerDataJSONObject = new JSONObject();
                    Iterator<String> playerDataKey = getPlayerData().keySet().iterator();
                    // keySet().iterator() on a HashMap always returns an iterator, so this guard
                    // never fails. getPlayerData() first puts the current gameData under
                    // "game_data", which goes out as a nested object.
                    if (playerDataKey != null) {
                        while (playerDataKey.hasNext()) {
                            String key = playerDataKey.next();
                            // Reads the playerData field directly, the same map getPlayerData just
                            // returned. JSONObject.wrap turns the nested game map into a
                            // JSONObject.
                            playerDataJSONObject.put(key, JSONObject.wrap(playerData.get(key)));
                        }
                    }

                    jsonObject.put("conflictSingleViewInfo", playerDataJSONObject);
                } catch (Exception e) {

                }

                return jsonObject;
            }
        }

        /**
         * Single callback for all Helper operations. It carries the result and a PlayerInfo,
         * whatever the operation.
         */
        public interface AuthV4HelperListener {
            void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo);
        }
    }
}
