package com.galvivo.impl.authv4;

import android.app.Activity;
import android.app.Dialog;

/**
 * The AuthV4 web page dialog HiveInternalActivity opens (profile, GDPR agreement, Hive web
 * login): it posts postData to url in a WebView and reports to its listener when the page
 * reaches scheme://host or is closed, or when loading fails.
 */
public class AuthV4WebViewDialog extends Dialog {

    /**
     * Look of the close button; sent to HiveInternalActivity as a serializable intent extra.
     */
    public enum CloseButtonType {
        TYPE_CIRCLE
    }

    public interface AuthV4WebViewDialogListener {
        void onWebViewFinish(String url);

        void onReceivedError(int errorCode, String description, String failingUrl);
    }

    private final String url;
    private final String postData;
    private final String scheme;
    private final String host;
    private final CloseButtonType closeButtonType;
    private final AuthV4WebViewDialogListener listener;

    public AuthV4WebViewDialog(Activity activity, String url, String postData, String scheme, String host, CloseButtonType closeButtonType, AuthV4WebViewDialogListener listener) {
        super(activity);
        this.url = url;
        this.postData = postData;
        this.scheme = scheme;
        this.host = host;
        this.closeButtonType = closeButtonType;
        this.listener = listener;
    }

    /**
     * Called from HiveInternalActivity.onDestroy.
     */
    public void onDestroy() {
    }
}
