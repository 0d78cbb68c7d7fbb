package com.galvivo.impl.social;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.base.UrlManager;

import org.json.JSONObject;

/**
 * Web dialog that HiveInternalActivity shows for the Hive social pages (Hive dialog, Cafe,
 * Inquiry), and, through loginHive/logoutHive, for the Auth v1 Hive login and logout pages.
 *
 * The page runs with the social cookies (HiveGraph.restoreCookie). It ends by going to
 * {@value #SCHEME}://login (the account as query parameters), {@value #SCHEME}://logout or
 * {@value #SCHEME}://close; the close button and the back key close it too. Closing answers the
 * listener and finishes the activity.
 */
public class SocialDialog extends Dialog {

    /** Scheme of the urls a social page goes to when it is done. */
    private static final String SCHEME = "hivesocial";
    /** Paths of the Hive login and logout pages on the social web server (UrlKeys.SOCIAL_WEB). */
    private static final String PATH_LOGIN = "/login";
    private static final String PATH_LOGOUT = "/logout";

    /**
     * Result of the Auth v1 Hive login page.
     */
    public interface LoginHiveListener {
        /**
         * @param result : com.galvivo 에서 발생한 에러
         * @param loginData : 로그인 페이지가 전달한 계정 정보 (vid, uid, did, access_token)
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
    /** Shown at once; otherwise kept hidden until the page has loaded (the logout page). */
    private final boolean shouldShow;
    private final SocialHive.ShowHiveDialogListener showHiveDialogListener;
    private LoginHiveListener loginHiveListener;
    private LogoutHiveListener logoutHiveListener;

    private WebView webView;
    private JSONObject loginData = null;
    private boolean isLoggedOut = false;
    private ResultAPI errorResult = null;
    /**
     * answer() may be reached from dismiss and from onDestroy; this keeps it to one call.
     */
    private boolean isAnswered = false;

    public SocialDialog(Activity activity, String url, boolean shouldShow, SocialHive.ShowHiveDialogListener listener) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.activity = activity;
        this.url = url;
        this.shouldShow = shouldShow;
        this.showHiveDialogListener = listener;

        // Every way out (close button, back key, scheme url, load error, onDestroy) passes through
        // dismiss(). So the listener is answered here and nowhere else.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                answer();
            }
        });
    }

    /**
     * Dialog for the Auth v1 Hive login page.
     */
    public static SocialDialog loginHive(Activity activity, LoginHiveListener listener) {
        // The show-dialog listener is null, so answer() takes the login branch.
        SocialDialog dialog = new SocialDialog(activity, UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_WEB) + PATH_LOGIN, true, null);
        dialog.loginHiveListener = listener;
        return dialog;
    }

    /**
     * Dialog for the Auth v1 Hive logout page, which runs unseen.
     */
    public static SocialDialog logoutHive(Activity activity, LogoutHiveListener listener) {
        // Not shown at once (shouldShow false); the window stays invisible until onPageFinished.
        SocialDialog dialog = new SocialDialog(activity, UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_WEB) + PATH_LOGOUT, false, null);
        dialog.logoutHiveListener = listener;
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(activity);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new SocialWebViewClient());
        setContentView(webViewLayout(this, webView));
        if (getWindow() != null) {
            // With shouldShow false the decor view is invisible, so nothing of the dialog is seen
            // while the page loads.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (!shouldShow) {
                getWindow().getDecorView().setVisibility(View.INVISIBLE);
            }
        }

        // The social pages read the device and app from the social cookies.
        HiveGraph.restoreCookie();
        webView.loadUrl(url);
    }

    /**
     * The page full size on white with a close button at the top end that dismisses the dialog;
     * JavaScript is on for the pages.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static FrameLayout webViewLayout(final Dialog dialog, WebView webView) {
        Context context = dialog.getContext();
        FrameLayout layout = new FrameLayout(context);
        layout.setBackgroundColor(Color.WHITE);

        // Set here so that every dialog built with this layout runs the pages with JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        layout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView closeButton = new TextView(context);
        closeButton.setText("\u2715");
        closeButton.setTextSize(22);
        closeButton.setTextColor(Color.DKGRAY);
        closeButton.setPadding(24, 12, 24, 12);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() fires the dialog's dismiss listener, which for SocialDialog answers
                // the caller and finishes the activity.
                dialog.dismiss();
            }
        });
        layout.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return layout;
    }

    private class SocialWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (!SCHEME.equals(uri.getScheme())) {
                // Any other url loads in the WebView as usual.
                return false;
            }
            if ("login".equals(uri.getHost())) {
                loginData = new JSONObject();
                try {
                    for (String name : uri.getQueryParameterNames()) {
                        loginData.put(name, uri.getQueryParameter(name));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("logout".equals(uri.getHost())) {
                isLoggedOut = true;
            }
            dismiss();
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer platforms call this overload; it forwards so that both take the same path.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (getWindow() != null) {
                // Runs for every finished page, so the logout page becomes visible once it has
                // loaded.
                getWindow().getDecorView().setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A failed main page ends the dialog with CommonNetworkError; the message holds the
            // description and the url.
            errorResult = new ResultAPI(ResultAPI.Code.CommonNetworkError, description + " (" + failingUrl + ")");
            dismiss();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failures of images, scripts and other sub-resources are ignored; only the page
            // itself ends the dialog.
            if (request.isForMainFrame()) {
                onReceivedError(view, error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
            }
        }
    }

    /**
     * Answers the listener of this page once: an error of the page, the login data (cancel
     * without it), the logout (cancel when it did not happen), or a plain close; then finishes
     * the activity.
     */
    private void answer() {
        if (isAnswered) {
            return;
        }
        isAnswered = true;

        if (loginHiveListener != null) {
            // The error is checked first, so an error after the login url still answers the error.
            if (errorResult != null) {
                loginHiveListener.onLoginHive(errorResult, null);
            } else if (loginData != null) {
                loginHiveListener.onLoginHive(new ResultAPI(), loginData);
            } else {
                loginHiveListener.onLoginHive(new ResultAPI(ResultAPI.Code.AuthV4HIVEDialogCancel, "the login page was closed."), null);
            }
        } else if (logoutHiveListener != null) {
            if (errorResult != null) {
                logoutHiveListener.onLogoutHive(errorResult);
            } else if (isLoggedOut) {
                logoutHiveListener.onLogoutHive(new ResultAPI());
            } else {
                logoutHiveListener.onLogoutHive(new ResultAPI(ResultAPI.Code.AuthV4HIVEDialogCancel, "the logout page was closed."));
            }
        } else if (showHiveDialogListener != null) {
            // With no error, any close counts as success for the social pages.
            showHiveDialogListener.onShowHiveDialog(errorResult != null ? errorResult : new ResultAPI());
        }

        // Skipped when the activity is already going away, as when onDestroy led here.
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Called from HiveInternalActivity.onDestroy to release the dialog.
     */
    public void onDestroy() {
        if (isShowing()) {
            // If the activity goes while the page is open, this still answers the listener through
            // the dismiss listener.
            dismiss();
        }
        if (webView != null) {
            webView.destroy();
            // Cleared so that a second onDestroy does nothing.
            webView = null;
        }
    }
}
