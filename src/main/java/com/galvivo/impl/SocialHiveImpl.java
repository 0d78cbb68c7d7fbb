package com.galvivo.impl;

import android.app.Activity;
import android.content.Intent;

import com.galvivo.SocialHive;

/**
 * Implementation behind SocialHive: profiles, friends and messages of the Hive social service,
 * the Hive dialog (shown by HiveInternalActivity through showHiveDialogListener) and the badge
 * count.
 */
public class SocialHiveImpl {

    private static final SocialHiveImpl socialHiveImpl = new SocialHiveImpl();

    /**
     * Listener of the Hive dialog in progress; HiveInternalActivity hands it to SocialDialog for
     * the "ShowHiveDialog" action.
     */
    public SocialHive.ShowHiveDialogListener showHiveDialogListener;

    public static SocialHiveImpl getInstance() {
        return socialHiveImpl;
    }

    private SocialHiveImpl() {
    }

    public void getMyProfile(SocialHive.ProfileListener listener) {
    }

    public void setMyProfile(String name, SocialHive.ProfileListener listener) {
    }

    public void getFriends(SocialHive.FriendType friendType, SocialHive.ProfileListener listener) {
    }

    public void getProfiles(String[] vidList, SocialHive.ProfileListener listener) {
    }

    public void sendMessage(SocialHive.MessageContent messageContent, SocialHive.SendMessageListener listener) {
    }

    public void sendInvitationMessage(SocialHive.MessageContent messageContent, SocialHive.SendMessageListener listener) {
    }

    public void showHiveDialog(SocialHive.HiveDialogType hiveDialogType, String vid, SocialHive.ShowHiveDialogListener listener) {
    }

    public void getBadgeInfo(SocialHive.SocialBadgeListener listener) {
    }

    // Activity lifecycle (called from HiveActivity); the Hive social module has nothing to do here.
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }
}
