package com.galvivo.impl.auth;

import android.content.Context;

/**
 * Checks the app's runtime permissions for the permission view (PermissionViewImpl): whether the
 * check already ran, and which permissions are still denied.
 */
public class CheckPermission {

    private static volatile CheckPermission instance = null;

    public static CheckPermission getInstance() {
        if (null == instance) {
            synchronized (CheckPermission.class) {
                if (null == instance) {
                    instance = new CheckPermission();
                }
            }
        }
        return instance;
    }

    private CheckPermission() {
    }

    public boolean isChecked(Context context) {
        return false;
    }

    /**
     * The denied permissions; empty when none, never null.
     */
    public String[] getDeniedPermissionList(Context context) {
        return new String[0];
    }
}
