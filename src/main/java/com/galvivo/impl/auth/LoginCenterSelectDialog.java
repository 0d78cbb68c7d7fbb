package com.galvivo.impl.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvivo.ResultAPI;
import com.galvivo.impl.social.SocialDialog;

import java.nio.charset.Charset;

/**
 * The Auth v1 login-center page (HiveInternalActivity action AuthLoginCenterSelectDialog): a
 * WebView posting postData to the login-center url, where the user picks the account to use.
 * The page ends by going to {@value #SCHEME}://select?vid=... (the chosen account) or
 * {@value #SCHEME}://close; the close button and the back key close it with no account chosen.
 * Closing answers the listener and finishes the activity.
 */
public class LoginCenterSelectDialog extends Dialog {

    /** Scheme of the urls the login-center page goes to when it is done. */
    private static final String SCHEME = "hivelogincenter";

    public interface LoginCenterSelectDialogListener {
        /**
         * @param selectedVid the chosen account's vid; null when none was chosen
         */
        void onLoginCenterSelect(ResultAPI result, String selectedVid);
    }

    private final Activity activity;
    private final String url;
    private final String postData;
    private final LoginCenterSelectDialogListener listener;

    private WebView webView;
    private String selectedVid = null;
    private ResultAPI errorResult = null;
    private boolean isAnswered = false;

    public LoginCenterSelectDialog(Activity activity, String url, String postData, LoginCenterSelectDialogListener listener) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.activity = activity;
        this.url = url;
        this.postData = postData;
        this.listener = listener;

        // Every way of closing goes through onDismiss: the page's end url, a page error, the close
        // button and the back key. The answer is therefore given here.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                answer();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(activity);
        webView.setWebViewClient(new LoginCenterWebViewClient());
        setContentView(SocialDialog.webViewLayout(this, webView));

        // With postData, the UTF-8 bytes are sent as a POST body. Without it, the url is loaded
        // with a plain GET.
        if (postData != null) {
            webView.postUrl(url, postData.getBytes(Charset.forName("UTF-8")));
        } else {
            webView.loadUrl(url);
        }
    }

    private class LoginCenterWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            // Urls with any other scheme load in the WebView as usual.
            if (!SCHEME.equals(uri.getScheme())) {
                return false;
            }
            if ("select".equals(uri.getHost())) {
                selectedVid = uri.getQueryParameter("vid");
            }
            dismiss();
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request overload, from API 24, forwards to the string one so both API levels
            // follow one rule.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            errorResult = new ResultAPI(ResultAPI.Code.CommonNetworkError, description + " (" + failingUrl + ")");
            dismiss();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only a main-frame error closes the page. Failed sub-resources are ignored.
            if (request.isForMainFrame()) {
                onReceivedError(view, error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
            }
        }
    }

    /**
     * Answers once: the page's error, the chosen vid, or a cancel when none was chosen; then
     * finishes the activity.
     */
    private void answer() {
        // Guards against answering the listener twice.
        if (isAnswered) {
            return;
        }
        isAnswered = true;

        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        if (listener != null) {
            // An error wins over a vid chosen before it. An empty vid counts as no choice.
            if (errorResult != null) {
                listener.onLoginCenterSelect(errorResult, null);
            } else if (selectedVid != null && !selectedVid.isEmpty()) {
                listener.onLoginCenterSelect(new ResultAPI(), selectedVid);
            } else {
                listener.onLoginCenterSelect(new ResultAPI(ResultAPI.Code.AuthV4HIVEDialogCancel, "no account was chosen."), null);
            }
        }
        // Closing always ends the host activity unless it is already finishing.
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }
}
