package com.galvivo.impl.auth;

import android.app.Activity;

import com.galvivo.PermissionView;
import com.galvivo.base.Resource;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The permission view's contents (PermissionViewImpl.requestPermissionViewData): the denied
 * permissions (one per group) and the common ones, each with its title and description text from
 * the string resources hive_permission_&lt;group or permission&gt;_title / _desc, and its
 * category.
 */
public class CheckPermissionLayoutV2 {

    private final Activity activity;

    public CheckPermissionLayoutV2(Activity activity) {
        this.activity = activity;
    }

    /**
     * The denied permissions, the first of each group only.
     */
    public ArrayList<String> getPermissionList() {
        ArrayList<String> list = new ArrayList<>();
        ArrayList<PermissionView.PermissionCategory> listed = new ArrayList<>();
        for (String permission : CheckPermission.getInstance().getDeniedPermissionList(activity)) {
            PermissionView.PermissionCategory category = CheckPermission.getCategory(permission);
            // Manifest order decides which permission stands for a group. For example, with
            // READ_CONTACTS and GET_ACCOUNTS both denied, only the earlier one is listed.
            if (!listed.contains(category)) {
                listed.add(category);
                list.add(permission);
            }
        }
        return list;
    }

    /**
     * The requested permissions that are not dangerous and have a description of their own
     * (e.g. INTERNET).
     */
    public ArrayList<String> getCommonList() {
        ArrayList<String> list = new ArrayList<>();
        for (String permission : CheckPermission.getRequestedPermissions(activity)) {
            if (CheckPermission.getCategory(permission) == PermissionView.PermissionCategory.NONE
                    && getCommonContentsStr(permission, 0) != null) {
                list.add(permission);
            }
        }
        return list;
    }

    /**
     * index 0: title text, 1: description text, of the permission's group.
     */
    public String getContentsStr(String permission, int index) {
        // For example, CAMERA with index 0 gives "hive_permission_camera_title". Any index other
        // than 0 gives the description.
        String name = CheckPermission.getCategory(permission).name().toLowerCase(Locale.US);
        return Resource.getString(activity, "hive_permission_" + name + (index == 0 ? "_title" : "_desc"));
    }

    /**
     * index 0: title text, 1: description text, of the permission itself; null when it has none.
     */
    public String getCommonContentsStr(String permission, int index) {
        // The name is the text after the last dot, e.g. "android.permission.INTERNET" gives
        // "hive_permission_internet_title". A name with no dot is used whole. Locale.US keeps the
        // lowercasing the same on every device locale.
        String name = permission.substring(permission.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        return Resource.getString(activity, "hive_permission_" + name + (index == 0 ? "_title" : "_desc"));
    }

    public PermissionView.PermissionCategory getPermissionViewCategory(String permission) {
        return CheckPermission.getCategory(permission);
    }
}
