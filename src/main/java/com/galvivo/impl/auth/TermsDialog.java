package com.galvivo.impl.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.galvivo.base.Resource;

/**
 * The terms page, shared by Auth v1 and AuthV4 (HiveInternalActivity actions TermsDialogV1 and
 * TermsDialogV4). A fragment dialog showing the review url; its dismiss listener answers the
 * caller.
 */
public class TermsDialog extends DialogFragment {

    /**
     * Set this before the dialog is created, because onCreateDialog loads url only once. Without
     * setUrl, "" is loaded.
     */
    private String url = "";
    private DialogInterface.OnDismissListener onDismissListener = null;

    public TermsDialog() {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Kept separately and called from the fragment's onDismiss, not set on the Dialog itself.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    /**
     * A WebView of the review url (links stay in it) above a close button.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps clicked links inside the WebView instead of handing them to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        // Height 0 with weight 1 gives the page all the height the close button leaves.
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        Button closeButton = new Button(activity);
        closeButton.setText(Resource.getString(activity, "hive_terms_close"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layout.addView(closeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(layout);
        webView.loadUrl(url);
        return dialog;
    }

    /**
     * Closing the page (button or back key) answers the listener, then ends the
     * HiveInternalActivity that holds it.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is answered before the activity finishes.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
        Activity activity = getActivity();
        // The isFinishing check avoids finishing an activity that is already going away.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
