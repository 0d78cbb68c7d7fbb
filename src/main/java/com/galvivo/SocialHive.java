/*
 * Wraps the Hive social service in static methods for profiles, friends, messages, dialogs and
 * badge counts. Each method formats a request message from some of its arguments, logs it under
 * TAG with apiCalledLog, forwards the call to the SocialHiveImpl singleton, and logs an empty
 * return entry afterwards. Outcomes are delivered through the listener interfaces declared here,
 * carrying a ResultAPI and, where relevant, ProfileHive or SocialBadge data. The three enums map
 * constants to the lowercase strings returned by getValue.
 */
package com.galvivo;

import com.galvivo.base.DataModel;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.SocialHiveImpl;

import java.util.List;

@SuppressWarnings({"DefaultFileTemplate", "UnusedDeclaration"})
public class SocialHive {

    // Log tag shared by every method below; getSimpleName gives "SocialHive".
    public final static String TAG = SocialHive.class.getSimpleName();

    // Shared payload for sendMessage and sendInvitationMessage; both pass it whole to the
    // implementation. usePush is a Boolean, so unlike a primitive it stays null when the
    // no-argument constructor is used.
    public static class MessageContent extends DataModel {

        public String vid;
        public String uid;
        public String message;
        public String imageUrl;
        public String thumbnailUrl;
        public Boolean usePush;

        public MessageContent() {
        }

        public MessageContent(String vid, String uid, String message, String imageUrl, String thumbnailUrl, Boolean usePush) {
            this.vid = vid;
            this.uid = uid;
            this.message = message;
            this.imageUrl = imageUrl;
            this.thumbnailUrl = thumbnailUrl;
            this.usePush = usePush;
        }
    }

    // Profile record delivered through ProfileListener by getMyProfile, setMyProfile, getFriends
    // and getProfiles. The flags gameFriend, cached and testAccount are Boolean objects, so each
    // may be null when the data does not set it.
    public static class ProfileHive extends DataModel {

        public String vid;
        public String uid;
        public String identifier;
        public String userName;
        public String profileImageUrl;
        public String country; // country
        public String facebookId; // 유저의 페이스북 계정에 연결된 아이디
        public String googleplusId; // 유저의 구글플러스 계정에 연결된 아이디
        public String assnet;
        public String email;
        public String gender;
        public String birthday;
        public String comment;
        public Boolean gameFriend;
        public HiveRelationRoute relationRoute;
        public Boolean cached; // cache 값 여부
        public Boolean testAccount;
    }

    public static class SocialBadge extends DataModel {
        /**
         * Primitive int, so it reads 0 when not set.
         */
        public int messageCount;
    }

    // Each constant keeps a lowercase string in value, returned by getValue; for example
    // FACEBOOK.getValue() gives "facebook".
    public enum HiveRelationRoute {

        DEFAULT("default"),
        HIVE("hive"),
        FACEBOOK("facebook"),
        GAME("game"),
        CONTACT("contact");

        private String value;

        HiveRelationRoute(String type) {
            this.value = type;
        }

        public String getValue() {
            return value;
        }
    }

    // The friend filter for getFriends; its getValue string, such as "ingame" for IN_GAME, is what
    // the request log shows.
    public enum FriendType {
        IN_GAME("ingame"),
        OUT_GAME("outgame"),
        INVITED("invited"),
        ALL_GAME("allgame");

        private String value;

        FriendType(String type) {
            this.value = type;
        }

        public String getValue() {
            return value;
        }
    }

    // Selects which dialog showHiveDialog opens, with string values ranging from "home" to
    // "message".
    public enum HiveDialogType {
        HOME("home"),
        GAME("game"),
        USER("user"),
        CAFE("cafe"),
        INQUIRY("inquiry"),
        MESSAGE("message");

        private String value;

        HiveDialogType(String type) {
            this.value = type;
        }

        public String getValue() {
            return value;
        }
    }

    public interface ProfileListener {

        /**
         * @param resultAPI : com.galvivo 에서 발생한 에러
         * @param profileHives : com.galvivo.SocialHive.ProfileHive
         */
        void onProfile(ResultAPI resultAPI, List<ProfileHive> profileHives);
    }

    public interface SendMessageListener {

        /**
         * @param resultAPI : com.galvivo 에서 발생한 에러
         */
        void onSendMessage(ResultAPI resultAPI);
    }

    public interface ShowHiveDialogListener {

        /**
         * @param resultAPI : com.galvivo 에서 발생한 에러
         */
        void onShowHiveDialog(ResultAPI resultAPI);
    }

    public interface SocialBadgeListener {

        /**
         * @param resultAPI : com.galvivo 에서 발생한 에러
         * @param socialBadge : socialBadge
         */
        void onSocialBadge(ResultAPI resultAPI, SocialBadge socialBadge);
    }

    /**
     * @discussion 내 Hive 프로필 정보를 가져옵니다.
     *
     * @param hiveListener : hiveListener
     */
    public static void getMyProfile(ProfileListener hiveListener) {
        String requestMsg = String.format("listener = %s", hiveListener);
        LoggerImpl.apiCalledLog(TAG, requestMsg);

        // Same delegate-then-return-log order as every method here; if the implementation throws,
        // the return entry is skipped.
        SocialHiveImpl.getInstance().getMyProfile(hiveListener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * 내 Hive 프로필을 수정합니다
     *
     * @param name : name
     * @param getProfileHiveListener : getProfileHiveListener
     */
    public static void setMyProfile(String name, ProfileListener getProfileHiveListener) {
        // Only the listener is logged; the new name goes straight to the implementation.
        String requestMsg = String.format("listener = %s", getProfileHiveListener);
        LoggerImpl.apiCalledLog(TAG, requestMsg);

        SocialHiveImpl.getInstance().setMyProfile(name, getProfileHiveListener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * 현재 로그인된 게임유저가 가지고 있는 친구목록(관계정보)을 가져옵니다.
     *
     * @param friendType : friendType
     * @param getFriendsHiveListener : getFriendsHiveListener
     */
    public static void getFriends(FriendType friendType, ProfileListener getFriendsHiveListener) {
        // friendType.getValue() runs before anything is logged, so friendType must not be null or
        // a NullPointerException is thrown before the call reaches the implementation.
        String requestMsg = String.format("friendType = %s, listener = %s", friendType.getValue(), getFriendsHiveListener);
        LoggerImpl.apiCalledLog(TAG, requestMsg);

        SocialHiveImpl.getInstance().getFriends(friendType, getFriendsHiveListener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * 전달한 vid 목록에 해당하는 유저의 profile을 가져옵니다.
     *
     * @param vidList : vidList
     * @param hiveListener : hiveListener
     */
    public static void getProfiles(String[] vidList, ProfileListener hiveListener) {
        // vidList is formatted with %s, so the log shows the array's type and hash code, not the
        // vids it holds.
        String requestMsg = String.format("vidList = %s, listener = %s", vidList, hiveListener);
        LoggerImpl.apiCalledLog(TAG, requestMsg);

        SocialHiveImpl.getInstance().getProfiles(vidList, hiveListener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * vid에 해당하는 유저에게 message를 보냅니다.
     *
     * @param messageContent : messageContent
     * @param sendMessageListener : sendMessageListener
     */
    public static void sendMessage(MessageContent messageContent, SendMessageListener sendMessageListener) {
        // messageContent.toString() is called here, so a null messageContent throws
        // NullPointerException before logging or delegation.
        String requestMsg = String.format("messageContent = %s, listener = %s", messageContent.toString(), sendMessageListener);
        LoggerImpl.apiCalledLog(TAG, requestMsg);

        SocialHiveImpl.getInstance().sendMessage(messageContent, sendMessageListener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * 게임 초대를 위해 vid에 해당하는 유저에게 message를 보냅니다.
     *
     * @param messageContent : messageContent
     * @param sendMessageListener : sendMessageListener
     */
    public static void sendInvitationMessage(MessageContent messageContent, SendMessageListener sendMessageListener) {
        String requestMsg = String.format("messageContent = %s, listener = %s", messageContent.toString(), sendMessageListener);
        LoggerImpl.apiCalledLog(TAG, requestMsg);

        // Same flow as sendMessage, but delegates to sendInvitationMessage on the implementation.
        SocialHiveImpl.getInstance().sendInvitationMessage(messageContent, sendMessageListener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Hive의 dialog를 띄웁니다.
     *
     * @param hiveDialogType : hiveDialogType
     * @param vid : vid
     * @param showHiveDialogListener : showHiveDialogListener
     */
    public static void showHiveDialog(HiveDialogType hiveDialogType, String vid, ShowHiveDialogListener showHiveDialogListener) {
        // The log holds the vid and listener only; hiveDialogType is passed on without being
        // logged.
        String requestMsg = String.format("vid = %s, listener = %s", vid, showHiveDialogListener);
        LoggerImpl.apiCalledLog(TAG, requestMsg);

        SocialHiveImpl.getInstance().showHiveDialog(hiveDialogType, vid, showHiveDialogListener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * 배지정보를 가져옵니다.
     *
     * @param socialBadgeListener : socialBadgeListener
     */
    public static void getBadgeInfo(SocialBadgeListener socialBadgeListener) {
        String requestMsg = String.format("listener = %s", socialBadgeListener);
        LoggerImpl.apiCalledLog(TAG, requestMsg);

        // The badge result, a SocialBadge with messageCount, comes back through
        // socialBadgeListener rather than as a return value.
        SocialHiveImpl.getInstance().getBadgeInfo(socialBadgeListener);

        LoggerImpl.apiReturnLog(TAG, "");
    }
}
