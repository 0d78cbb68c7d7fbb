package com.galvivo.impl.auth;

import android.app.Activity;
import android.app.Dialog;

import com.galvivo.ResultAPI;

/**
 * The Auth v1 login-center page (HiveInternalActivity action AuthLoginCenterSelectDialog): a
 * WebView posting postData to the login-center url, where the user picks the account to use.
 */
public class LoginCenterSelectDialog extends Dialog {

    public interface LoginCenterSelectDialogListener {
        /**
         * @param selectedVid the chosen account's vid; null when none was chosen
         */
        void onLoginCenterSelect(ResultAPI result, String selectedVid);
    }

    private final String url;
    private final String postData;
    private final LoginCenterSelectDialogListener listener;

    public LoginCenterSelectDialog(Activity activity, String url, String postData, LoginCenterSelectDialogListener listener) {
        super(activity);
        this.url = url;
        this.postData = postData;
        this.listener = listener;
    }
}
