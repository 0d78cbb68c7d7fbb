package com.galvivo.impl;

import com.galvivo.SocialFacebook;

/**
 * Implementation behind SocialFacebook and ProviderFacebookImpl: the Facebook connection
 * (isConnected, getAccessToken, disconnect), profile and friends, messages, invitations and
 * posts. HiveActivity.onCreate creates the instance early.
 */
public class SocialFacebookImpl {

    private static final SocialFacebookImpl socialFacebookImpl = new SocialFacebookImpl();

    public static SocialFacebookImpl getInstance() {
        return socialFacebookImpl;
    }

    private SocialFacebookImpl() {
    }

    public void getMyProfile(SocialFacebook.ProfileListener listener) {
    }

    public void getFriends(SocialFacebook.ProfileListener listener) {
    }

    public void sendMessageFacebook(SocialFacebook.SocialFacebookMessage socialFacebookMessage, SocialFacebook.SendMessageFacebookListener listener) {
    }

    public void showInvitationDialog(SocialFacebook.SocialFacebookMessage socialFacebookMessage, SocialFacebook.ShowInvitationDialogListener listener) {
    }

    public void postFacebook(String contentUrl, SocialFacebook.PostFacebookListener listener) {
    }

    public boolean isLogin() {
        return false;
    }

    public boolean isConnected() {
        return false;
    }

    public String getAccessToken() {
        return null;
    }

    public void disconnect() {
    }
}
