/*
 * Exposes Facebook social calls as static methods. Each one formats a request message, logs the
 * call under TAG, hands the work to the SocialFacebookImpl singleton, and then logs a return
 * entry. Results reach callers through the listener interfaces declared here; only isLogin returns
 * its answer directly. Profiles and messages travel as DataModel subclasses with public fields.
 */
package com.galvivo;

import com.galvivo.base.DataModel;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.SocialFacebookImpl;

import java.util.List;

@SuppressWarnings({"DefaultFileTemplate", "UnusedDeclaration"})
public class SocialFacebook {

    // Log tag for every call in this class; getSimpleName yields "SocialFacebook".
    public final static String TAG = SocialFacebook.class.getSimpleName();

    public static class ProfileFacebook extends DataModel {
        public String uid;
        public String username;
        public String email;
        public String profileImageUrl;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static class SocialFacebookMessage extends DataModel {
        public String message;
        public String data;
        public String dialogTitle;
        /**
         * Recipient identifiers as a plain array, passed to the implementation with the rest of
         * this object by both sendMessageFacebook and showInvitationDialog.
         */
        public String[] recipients;

    }

    public interface ProfileListener {

        /**
         * @param resultAPI : com.galvivo 에서 발생한 에러
         * @param profileFacebooks : com.galvivo.SocialFacebook.ProfileFacebook
         */
        void onProfile(ResultAPI resultAPI, List<ProfileFacebook> profileFacebooks);
    }

    public interface SendMessageFacebookListener {

        /**
         * @param resultAPI : com.galvivo 에서 발생한 에러
         */
        void onSendMessageFacebook(ResultAPI resultAPI);
    }

    // Reports the uid list picked in the dialog opened by showInvitationDialog, together with the
    // ResultAPI outcome.
    public interface ShowInvitationDialogListener {

        /**
         * @param resultAPI : com.galvivo 에서 발생한 에러
         * @param uidList : 유저id
         */
        void onShowInvitationDialog(ResultAPI resultAPI, List<String> uidList);
    }

    public interface PostFacebookListener {

        /**
         * @param resultAPI : com.galvivo 에서 발생한 에러
         */
        void onPostFacebook(ResultAPI resultAPI);
    }

    /**
     * @discussion 로그인 된 facebook 계정의 Social 정보를 얻습니다.
     *
     * @param profileListener : ProfileListener
     */
    public static void getMyProfile(ProfileListener profileListener) {
        String requestMsg = String.format("listener = %s", profileListener);
        LoggerImpl.apiCalledLog(TAG, requestMsg);

        // The return log below is written only after this delegate call returns; if it throws,
        // only the call log is written.
        SocialFacebookImpl.getInstance().getMyProfile(profileListener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * 유저의 친구목록을 얻습니다.
     *
     * @param profileListener : ProfileListener
     */
    public static void getFriends(ProfileListener profileListener) {
        String requestMsg = String.format("listener = %s", profileListener);
        LoggerImpl.apiCalledLog(TAG, requestMsg);

        SocialFacebookImpl.getInstance().getFriends(profileListener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void sendMessageFacebook(SocialFacebookMessage socialFacebookMessage, SendMessageFacebookListener sendMessageFacebookListener) {
        // Only the listener goes into the log message; the contents of socialFacebookMessage are
        // not logged.
        String requestMsg = String.format("listener = %s", sendMessageFacebookListener);
        LoggerImpl.apiCalledLog(TAG, requestMsg);

        SocialFacebookImpl.getInstance().sendMessageFacebook(socialFacebookMessage, sendMessageFacebookListener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    public static void showInvitationDialog(SocialFacebookMessage socialFacebookMessage, ShowInvitationDialogListener showInvitationDialogListener) {
        String requestMsg = String.format("listener = %s", showInvitationDialogListener);
        LoggerImpl.apiCalledLog(TAG, requestMsg);

        SocialFacebookImpl.getInstance().showInvitationDialog(socialFacebookMessage, showInvitationDialogListener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * 사용자님의 타임라인에 게시물을 작성합니다.
     *
     * @param contentUrl : contentUrl
     * @param postFacebookListener : postFacebookListener
     */
    public static void postFacebookWithContentURL(String contentUrl, PostFacebookListener postFacebookListener) {
        String requestMsg = String.format("listener = %s", postFacebookListener);
        LoggerImpl.apiCalledLog(TAG, requestMsg);

        // Delegates to postFacebook on the implementation, whose name differs from this method's;
        // contentUrl and the listener are passed as given, and the URL itself is not logged.
        SocialFacebookImpl.getInstance().postFacebook(contentUrl, postFacebookListener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * 로그인 여부를 확인합니다.
     */
    public static boolean isLogin() {
        LoggerImpl.apiCalledLog(TAG, "");

        boolean isLogin = SocialFacebookImpl.getInstance().isLogin();

        // Unlike the listener-based calls, the result is logged as text, such as "true", before it
        // is returned.
        LoggerImpl.apiReturnLog(TAG, isLogin + "");
        return isLogin;
    }
}
