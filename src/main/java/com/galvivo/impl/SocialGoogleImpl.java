package com.galvivo.impl;

import com.galvivo.SocialGoogle;

/**
 * Implementation behind SocialGoogle: the profile of the signed-in Google account.
 */
public class SocialGoogleImpl {

    private static final SocialGoogleImpl socialGoogleImpl = new SocialGoogleImpl();

    public static SocialGoogleImpl getInstance() {
        return socialGoogleImpl;
    }

    private SocialGoogleImpl() {
    }

    public void getMyProfile(SocialGoogle.SocialProfileGoogleListener listener) {
    }
}
