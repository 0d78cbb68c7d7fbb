package com.galvivo.impl.auth;

import android.app.Activity;

import com.galvivo.PermissionView;

import java.util.ArrayList;

/**
 * The permission view's contents (PermissionViewImpl.requestPermissionViewData): the denied
 * permissions and the common ones, each with its icon resource name and title string key, and
 * its category.
 */
public class CheckPermissionLayoutV2 {

    private final Activity activity;

    public CheckPermissionLayoutV2(Activity activity) {
        this.activity = activity;
    }

    public ArrayList<String> getPermissionList() {
        return new ArrayList<>();
    }

    public ArrayList<String> getCommonList() {
        return new ArrayList<>();
    }

    /**
     * index 0: icon resource name, 1: title string key.
     */
    public String getContentsStr(String permission, int index) {
        return null;
    }

    /**
     * index 0: icon resource name, 1: title string key.
     */
    public String getCommonContentsStr(String permission, int index) {
        return null;
    }

    public PermissionView.PermissionCategory getPermissionViewCategory(String permission) {
        return null;
    }
}
