package com.galvivo.impl.iap;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvivo.base.LoggerImpl;

/**
 * Full-screen web page of IAP v1: the market selection page (IAPWardCatalog) answering through its
 * c2s://marketSelectResult?result= links, and the Hive LeBi charge page.
 */
public class IAPWebViewDialog extends Dialog {

    /**
     * What the page answers: a market chosen on the selection page (e.g. "google", "lebi"), or
     * the screen closed without a choice (result null). Called once.
     */
    public interface IAPWebViewDialogListener {
        void onIAPWebViewDialogClosed(String result);
    }

    private static final String MARKET_SELECT_RESULT = "c2s://marketSelectResult";

    private final WebView webView;
    private IAPWebViewDialogListener listener;

    private IAPWebViewDialog(Activity activity, IAPWebViewDialogListener dialogListener) {
        // Full-screen theme without a title bar, so the page covers the whole activity.
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.listener = dialogListener;

        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the market selection link is handled here; every other URL returns false
                // and loads in the web view.
                if (url != null && url.startsWith(MARKET_SELECT_RESULT)) {
                    LoggerImpl.iB(null, "[HiveIAP] market selection: " + url);
                    // A link without a result parameter gives null, which the listener cannot tell
                    // from a screen closed without a choice.
                    String result = android.net.Uri.parse(url).getQueryParameter("result");
                    // Answering before dismiss() clears the listener, so the answer(null) from the
                    // dismiss listener finds nothing to call and the choice is the only answer.
                    answer(result);
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                answer(null);
            }
        });
    }

    /**
     * The listener is cleared before it is called, so at most one answer is ever delivered,
     * whichever of the link or the dismiss comes first.
     */
    private void answer(String result) {
        IAPWebViewDialogListener l = listener;
        listener = null;
        if (l != null) {
            l.onIAPWebViewDialogClosed(result);
        }
    }

    /**
     * Shows the market selection page.
     */
    public static IAPWebViewDialog showMarketSelection(Activity activity, IAPWebViewDialogListener listener) {
        IAPWebViewDialog dialog = new IAPWebViewDialog(activity, listener);
        // The page is built in memory and loaded without a base URL.
        dialog.webView.loadDataWithBaseURL(null, IAPWardCatalog.getShowPaymentLocalHTMLSource(activity), "text/html", "utf-8", null);
        dialog.show();
        return dialog;
    }

    /**
     * Shows the page at url (the LeBi charge page).
     */
    public static IAPWebViewDialog showUrl(Activity activity, String url, IAPWebViewDialogListener listener) {
        IAPWebViewDialog dialog = new IAPWebViewDialog(activity, listener);
        dialog.webView.loadUrl(url);
        dialog.show();
        return dialog;
    }
}
