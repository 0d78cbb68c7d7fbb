package com.galvivo.impl.authv4;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;

/**
 * The AuthV4 web page dialog HiveInternalActivity opens (profile, GDPR agreement, Hive web
 * login): it posts postData to url in a WebView and reports to its listener when the page
 * reaches scheme://host or is closed, or when loading fails.
 * <p>
 * The Hive web login page hands its result back by going to a url whose query carries uid,
 * session and member_session (and the profile's nickname and profile_img); the dialog keeps them
 * under the authv4.hive_* keys ProviderHiveImpl reads, and finishes.
 */
public class AuthV4WebViewDialog extends Dialog {

    /**
     * Look of the close button; sent to HiveInternalActivity as a serializable intent extra.
     */
    public enum CloseButtonType {
        /**
         * Enums are Serializable, which lets this travel as an intent extra.
         */
        TYPE_CIRCLE
    }

    public interface AuthV4WebViewDialogListener {
        void onWebViewFinish(String url);

        void onReceivedError(int errorCode, String description, String failingUrl);
    }

    private final Activity activity;
    private final String url;
    private final String postData;
    private final String scheme;
    private final String host;
    private final CloseButtonType closeButtonType;
    private final AuthV4WebViewDialogListener listener;

    private final WebView webView;
    // Set once the listener was answered (or the activity went away), so it is answered once.
    private boolean finished = false;

    public AuthV4WebViewDialog(Activity activity, String url, String postData, String scheme, String host, CloseButtonType closeButtonType, AuthV4WebViewDialogListener listener) {
        super(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        this.activity = activity;
        this.url = url;
        this.postData = postData;
        this.scheme = scheme;
        this.host = host;
        this.closeButtonType = closeButtonType;
        this.listener = listener;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout layout = new FrameLayout(activity);

        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // DOM storage is turned on so the web login and profile pages can use localStorage.
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading a url that finished the dialog.
                return handleUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The first loadUrl or postUrl does not go through shouldOverrideUrlLoading, so
                // page starts are checked too. The finished flag makes a repeated match a no-op.
                super.onPageStarted(view, url, favicon);
                handleUrl(url);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                receivedError(errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only the page itself counts; a failed image or script of the page does not.
                if (request.isForMainFrame()) {
                    receivedError(error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
                }
            }
        });
        layout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button closeButton = new Button(activity);
        closeButton.setText(Resource.getString(activity, "hive_webview_close"));
        if (closeButtonType == CloseButtonType.TYPE_CIRCLE) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.DKGRAY);
            closeButton.setBackground(circle);
            closeButton.setTextColor(Color.WHITE);
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layout.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        setContentView(layout);

        // Closing the dialog (button or back key) finishes it with the page's current url.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // After close() or receivedError this does nothing because finished is already
                // set, so only a user close reaches the listener here.
                finish(webView.getUrl());
            }
        });
    }

    /**
     * Posts postData to url (a plain load when there is none).
     */
    @Override
    public void show() {
        super.show();
        // Without postData the page loads with GET.
        if (TextUtils.isEmpty(postData)) {
            webView.loadUrl(url);
        } else {
            // The bytes use the platform default charset.
            webView.postUrl(url, postData.getBytes());
        }
    }

    /**
     * Keeps the Hive login result a url carries, and finishes on it or on scheme://host. Returns
     * whether the url was taken (not to be loaded).
     */
    private boolean handleUrl(String url) {
        if (finished || url == null) {
            // Once finished, every url is taken, so nothing more loads. A null url is not taken.
            return finished;
        }
        Uri uri = Uri.parse(url);
        // getQueryParameter throws on non-hierarchical uris such as "mailto:" ones, so those are
        // skipped.
        if (uri.isHierarchical() && !TextUtils.isEmpty(uri.getQueryParameter("uid")) && !TextUtils.isEmpty(uri.getQueryParameter("session"))) {
            Property property = Property.getInstance();
            property.setValue("authv4.hive_uid", uri.getQueryParameter("uid"));
            property.setValue("authv4.hive_session", uri.getQueryParameter("session"));
            // Missing optional values are stored as "" rather than null.
            property.setValue("authv4.hive_member_session", valueOf(uri.getQueryParameter("member_session")));
            property.setValue("authv4.hive_profile_name", valueOf(uri.getQueryParameter("nickname")));
            property.setValue("authv4.hive_profile_img", valueOf(uri.getQueryParameter("profile_img")));
            // Written before finish, so the listener can already read them.
            property.writeProperties();
            finish(url);
            return true;
        }
        if (!TextUtils.isEmpty(scheme) && url.startsWith(scheme + "://" + (host != null ? host : ""))) {
            finish(url);
            return true;
        }
        return false;
    }

    private static String valueOf(String value) {
        return value != null ? value : "";
    }

    private void receivedError(int errorCode, String description, String failingUrl) {
        LoggerImpl.w("AuthV4WebViewDialog error " + errorCode + " " + description + " " + failingUrl);
        if (finished) {
            return;
        }
        // Set before close, so the dismiss listener's finish call does nothing and only
        // onReceivedError is sent.
        finished = true;
        close();
        listener.onReceivedError(errorCode, description, failingUrl);
    }

    private void finish(String finishUrl) {
        if (finished) {
            return;
        }
        // Set before close, for the same reason: the dismiss listener must not answer a second
        // time.
        finished = true;
        close();
        listener.onWebViewFinish(finishUrl);
    }

    /**
     * Closes the dialog and the HiveInternalActivity that holds it.
     */
    private void close() {
        // dismiss is skipped when the dialog is not showing, such as after a user close.
        if (isShowing()) {
            dismiss();
        }
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Called from HiveInternalActivity.onDestroy.
     */
    public void onDestroy() {
        // The destroyed activity gets no answer: finished makes the dismiss below skip the
        // listener. The WebView is destroyed only after the dialog is gone.
        finished = true;
        if (isShowing()) {
            dismiss();
        }
        webView.destroy();
    }
}
