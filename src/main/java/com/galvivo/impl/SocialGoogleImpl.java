/*
 * Answers the profile of the signed-in Google account. When the Google provider already reports a
 * login, the account is read at once; otherwise a Google login runs first, and its callback either
 * passes the login's failure on or reads the account. answerProfile reads the last signed-in
 * account through the app context. It hands the listener a one-element list, or a failure with a
 * null list when no account is found.
 */
package com.galvivo.impl;

import android.net.Uri;

import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.SocialGoogle;
import com.galvivo.impl.Provider.ProviderGoogleImpl;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.ArrayList;

/**
 * Implementation behind SocialGoogle: the profile of the signed-in Google account.
 */
public class SocialGoogleImpl {

    /**
     * Eager singleton, created when the class loads; the private constructor leaves getInstance as
     * the only way in.
     */
    private static final SocialGoogleImpl socialGoogleImpl = new SocialGoogleImpl();

    public static SocialGoogleImpl getInstance() {
        return socialGoogleImpl;
    }

    private SocialGoogleImpl() {
    }

    /**
     * One ProfileGoogle of the signed-in Google account; signs in with Google first when no
     * account is signed in, and answers that sign-in's failure as it is.
     */
    public void getMyProfile(final SocialGoogle.SocialProfileGoogleListener listener) {
        // Skips the login round trip when the provider reports a login; answerProfile still checks
        // the stored account on its own.
        if (ProviderGoogleImpl.getInstance().isLoggedIn()) {
            answerProfile(listener);
            return;
        }
        ProviderImpl.login(AuthV4.ProviderType.GOOGLE, new ProviderImpl.ProviderLoginListener() {
            @Override
            public void onProviderLoginListener(ResultAPI result) {
                // A failed or cancelled login reaches the listener unchanged with a null list, and
                // no account is read.
                if (!result.isSuccess()) {
                    listener.onProfile(result, null);
                    return;
                }
                answerProfile(listener);
            }
        });
    }

    private static void answerProfile(SocialGoogle.SocialProfileGoogleListener listener) {
        // Even after isLoggedIn or a successful login this can be null, so the null case is
        // answered as a login failure rather than left to throw.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(Configuration.getContext());
        if (account == null) {
            listener.onProfile(new ResultAPI(ResultAPI.Code.AuthV4GoogleResponseFailLogin, "no signed-in google account."), null);
            return;
        }
        Uri photo = account.getPhotoUrl();
        ArrayList<SocialGoogle.ProfileGoogle> profiles = new ArrayList<>();
        // The photo url is optional, so a missing one becomes a null string rather than calling
        // toString on null.
        profiles.add(new SocialGoogle.ProfileGoogle(account.getId(), account.getEmail(), account.getDisplayName(), photo != null ? photo.toString() : null));
        listener.onProfile(new ResultAPI(), profiles);
    }
}
