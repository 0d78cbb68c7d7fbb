/*
 * Offers one Google social call, getMyProfile, which logs the request under TAG, asks the
 * SocialGoogleImpl singleton for the signed-in profile, and logs the return. The profile list
 * arrives through SocialProfileGoogleListener as ProfileGoogle objects.
 */
package com.galvivo;

import com.galvivo.base.DataModel;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.SocialGoogleImpl;

import java.util.ArrayList;

@SuppressWarnings({"DefaultFileTemplate", "UnusedDeclaration"})
public class SocialGoogle {

    public final static String TAG = SocialGoogle.class.getSimpleName();

    @SuppressWarnings("UnusedDeclaration")
    public static class ProfileGoogle extends DataModel {
        public String userId;
        public String displayName;
        public String profileImageUrl;
        public String email;

        public ProfileGoogle() {
        }

        /**
         * Arguments come in the order userId, email, displayName, profileImageUrl, which is not
         * the order the fields are declared in, so callers must match this signature.
         */
        public ProfileGoogle(String userId, String email, String displayName, String profileImageUrl) {
            this.userId = userId;
            this.email = email;
            this.displayName = displayName;
            this.profileImageUrl = profileImageUrl;
        }
    }

    public interface SocialProfileGoogleListener {

        /**
         * @param resultAPI : com.galvivo 에서 발생한 에러
         */
        void onProfile(ResultAPI resultAPI, ArrayList<ProfileGoogle> profileGoogles);
    }

    /**
     * @discussion 로그인 된 google 계정의 프로필 정보를 얻습니다.
     *
     * @param getProfileGoogleListener : SocialProfileGoogleListener
     */
    public static void getMyProfile(SocialProfileGoogleListener getProfileGoogleListener) {
        String requestMsg = String.format("listener = %s", getProfileGoogleListener);
        LoggerImpl.apiCalledLog(TAG, requestMsg);

        SocialGoogleImpl.getInstance().getMyProfile(getProfileGoogleListener);

        LoggerImpl.apiReturnLog(TAG, "");
    }
}
