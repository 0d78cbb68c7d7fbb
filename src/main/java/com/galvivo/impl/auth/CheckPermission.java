package com.galvivo.impl.auth;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.galvivo.PermissionView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Checks the app's runtime permissions for the permission view (PermissionViewImpl): whether the
 * check already ran, and which permissions are still denied.
 */
public class CheckPermission {

    /**
     * volatile makes the double-checked lock in getInstance hand out only a fully built instance.
     */
    private static volatile CheckPermission instance = null;

    /**
     * The dangerous permissions by group; the permission view describes one entry per group.
     */
    private static final HashMap<String, PermissionView.PermissionCategory> categories = new HashMap<>();
    static {
        categories.put(Manifest.permission.READ_PHONE_STATE, PermissionView.PermissionCategory.PHONE);
        categories.put(Manifest.permission.CALL_PHONE, PermissionView.PermissionCategory.PHONE);
        categories.put(Manifest.permission.READ_EXTERNAL_STORAGE, PermissionView.PermissionCategory.STORAGE);
        categories.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionView.PermissionCategory.STORAGE);
        categories.put(Manifest.permission.READ_CONTACTS, PermissionView.PermissionCategory.CONTACTS);
        categories.put(Manifest.permission.WRITE_CONTACTS, PermissionView.PermissionCategory.CONTACTS);
        categories.put(Manifest.permission.GET_ACCOUNTS, PermissionView.PermissionCategory.CONTACTS);
        categories.put(Manifest.permission.RECORD_AUDIO, PermissionView.PermissionCategory.MICROPHONE);
        categories.put(Manifest.permission.ACCESS_FINE_LOCATION, PermissionView.PermissionCategory.LOCATION);
        categories.put(Manifest.permission.ACCESS_COARSE_LOCATION, PermissionView.PermissionCategory.LOCATION);
        categories.put(Manifest.permission.CAMERA, PermissionView.PermissionCategory.CAMERA);
        categories.put(Manifest.permission.READ_CALENDAR, PermissionView.PermissionCategory.CALENDAR);
        categories.put(Manifest.permission.WRITE_CALENDAR, PermissionView.PermissionCategory.CALENDAR);
        categories.put(Manifest.permission.SEND_SMS, PermissionView.PermissionCategory.SMS);
        categories.put(Manifest.permission.RECEIVE_SMS, PermissionView.PermissionCategory.SMS);
        categories.put(Manifest.permission.READ_SMS, PermissionView.PermissionCategory.SMS);
        categories.put(Manifest.permission.BODY_SENSORS, PermissionView.PermissionCategory.SENSORS);
    }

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

    /**
     * The permission's group, NONE for a permission that is not dangerous.
     */
    static PermissionView.PermissionCategory getCategory(String permission) {
        PermissionView.PermissionCategory category = categories.get(permission);
        return category != null ? category : PermissionView.PermissionCategory.NONE;
    }

    /**
     * The permissions the app's manifest requests; empty when none.
     */
    static String[] getRequestedPermissions(Context context) {
        try {
            // requestedPermissions is null when the manifest requests none. That case, and a
            // failed package lookup, both answer an empty array.
            String[] permissions = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (permissions != null) {
                return permissions;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String[0];
    }

    /**
     * Whether the permission check already ran for this app (the "hive_permission" preference
     * "checked"); then the permission view is skipped.
     */
    public boolean isChecked(Context context) {
        // This is only read here. "checked" defaults to false, so the check counts as not run
        // until something stores true.
        SharedPreferences preferences = context.getSharedPreferences("hive_permission", Context.MODE_PRIVATE);
        return preferences.getBoolean("checked", false);
    }

    /**
     * The denied permissions: the dangerous ones the manifest requests that are not granted.
     * Empty when none, never null.
     */
    public String[] getDeniedPermissionList(Context context) {
        ArrayList<String> denied = new ArrayList<>();
        // The result follows the manifest's order.
        for (String permission : getRequestedPermissions(context)) {
            if (getCategory(permission) == PermissionView.PermissionCategory.NONE) {
                continue;
            }
            // Below API 23, permissions are granted at install and checkSelfPermission does not
            // exist, so the list is always empty there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied.toArray(new String[0]);
    }
}
