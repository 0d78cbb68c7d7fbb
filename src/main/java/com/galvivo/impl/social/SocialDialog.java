package com.galvivo.impl.social;

import android.app.Activity;
import android.app.Dialog;

import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;

import org.json.JSONObject;

/**
 * Web dialog that HiveInternalActivity shows for the Hive social pages (Hive dialog, Cafe,
 * Inquiry), and, through loginHive/logoutHive, for the Auth v1 Hive login and logout pages.
 */
public class SocialDialog extends Dialog {

    /**
     * Result of the Auth v1 Hive login page.
     */
    public interface LoginHiveListener {
        /**
         * @param result : com.galvivo 에서 발생한 에러
         * @param loginData : 로그인 페이지가 전달한 계정 정보
         */
        void onLoginHive(ResultAPI result, JSONObject loginData);
    }

    /**
     * Result of the Auth v1 Hive logout page.
     */
    public interface LogoutHiveListener {
        /**
         * @param result : com.galvivo 에서 발생한 에러
         */
        void onLogoutHive(ResultAPI result);
    }

    private final Activity activity;
    private final String url;
    private final boolean shouldShow;
    private final SocialHive.ShowHiveDialogListener showHiveDialogListener;
    private LoginHiveListener loginHiveListener;
    private LogoutHiveListener logoutHiveListener;

    public SocialDialog(Activity activity, String url, boolean shouldShow, SocialHive.ShowHiveDialogListener listener) {
        super(activity);
        this.activity = activity;
        this.url = url;
        this.shouldShow = shouldShow;
        this.showHiveDialogListener = listener;
    }

    /**
     * Dialog for the Auth v1 Hive login page.
     */
    public static SocialDialog loginHive(Activity activity, LoginHiveListener listener) {
        SocialDialog dialog = new SocialDialog(activity, null, true, null);
        dialog.loginHiveListener = listener;
        return dialog;
    }

    /**
     * Dialog for the Auth v1 Hive logout page.
     */
    public static SocialDialog logoutHive(Activity activity, LogoutHiveListener listener) {
        SocialDialog dialog = new SocialDialog(activity, null, true, null);
        dialog.logoutHiveListener = listener;
        return dialog;
    }

    /**
     * Called from HiveInternalActivity.onDestroy to release the dialog.
     */
    public void onDestroy() {
    }
}
