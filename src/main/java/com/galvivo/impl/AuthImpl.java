package com.galvivo.impl;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.galvivo.Auth;
import com.galvivo.PermissionView;
import com.galvivo.impl.auth.LoginCenterSelectDialog;
import com.galvivo.impl.social.SocialDialog;

import java.util.List;
import java.util.Map;

/**
 * The Auth v1 hub behind the Auth facade: initialize, login (guest, account, login selection),
 * logout, the account, terms, maintenance and the permission view. It also holds the listeners
 * the dialogs of HiveInternalActivity answer to.
 */
public class AuthImpl {

    private static volatile AuthImpl instance = null;

    public static AuthImpl getInstance() {
        if (null == instance) {
            synchronized (AuthImpl.class) {
                if (null == instance) {
                    instance = new AuthImpl();
                }
            }
        }
        return instance;
    }

    private AuthImpl() {
    }

    // Listeners of the dialogs HiveInternalActivity opens for Auth v1.
    public SocialDialog.LoginHiveListener socialLoginHiveListener = null;
    public SocialDialog.LogoutHiveListener socialLogoutHiveListener = null;
    public DialogInterface.OnDismissListener showTermsDialogListener = null;
    public LoginCenterSelectDialog.LoginCenterSelectDialogListener loginCenterSelectDialogListener = null;

    /*
     * Life-Cycle (HiveActivity)
     */
    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    /*
     * API
     */
    public boolean getIsInitialize() {
        return false;
    }

    public void initialize(Auth.AuthInitializeListener listener, Map<String, Object> extraParams) {
    }

    public Auth.LoginType getLoginType() {
        return null;
    }

    public void login(Auth.LoginType loginType, Auth.AuthLoginListener listener) {
    }

    public void showLoginSelection(Map<String, Object> customPages, Map<String, Object> extraParams, Auth.AuthLoginListener listener) {
    }

    public void bindLogin(String authToken, Auth.AuthLoginListener listener) {
    }

    public void logout(Auth.AuthLogoutListener listener) {
    }

    public Auth.Account getAccount() {
        return null;
    }

    public void showTerms(Auth.AuthShowTermsListener listener) {
    }

    public void checkMaintenance(boolean isShow, Auth.AuthMaintenanceListener listener) {
    }

    public void requestPermissionViewData(PermissionView.PermissionViewDataListener listener) {
    }

    public void reset() {
    }

    public void setFacebookPermission(List<String> permissionList) {
    }

    public boolean setEmergencyMode() {
        return false;
    }
}
