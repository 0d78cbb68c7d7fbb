package com.galvivo.impl.authv4;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.galvivo.ResultAPI;
import com.galvivo.base.Resource;

import java.util.ArrayList;

/**
 * The terms agreement dialog AuthV4 setup opens through HiveInternalActivity when the provision
 * server asks for agreement; it shows the agreement pages and answers its listener.
 * <p>
 * The pages come one after another, each with an agree button; it cannot be cancelled. When the
 * last one is agreed, the dialog and its HiveInternalActivity close and the listener gets success
 * (AuthV4Impl then stores what was agreed).
 */
public class AuthV4AgreementDialog extends Dialog {

    public interface AuthV4AgreementDialogListener {
        void onAuthV4AgreementDialog(ResultAPI result);
    }

    private final Activity activity;
    private final ArrayList<String> agreementList;
    private final AuthV4AgreementDialogListener listener;

    private final WebView webView;
    private int index = 0;

    public AuthV4AgreementDialog(Activity activity, ArrayList<String> agreementList, AuthV4AgreementDialogListener listener) {
        super(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        this.activity = activity;
        // A null list reads as empty. The first agree then answers at once, and until then the
        // page stays blank.
        this.agreementList = agreementList != null ? agreementList : new ArrayList<String>();
        this.listener = listener;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key and outside touches cannot close it, so agreeing to every page is the only
        // way out.
        setCancelable(false);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        Button agreeButton = new Button(activity);
        agreeButton.setText(Resource.getString(activity, "hive_agreement_agree"));
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agree();
            }
        });
        layout.addView(agreeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }

    @Override
    public void show() {
        // The first page loads only after the dialog is shown. Showing it again reloads the
        // current page.
        super.show();
        showPage();
    }

    private void showPage() {
        // Nothing loads once index has passed the last page.
        if (index < agreementList.size()) {
            webView.loadUrl(agreementList.get(index));
        }
    }

    /**
     * Agrees to the page shown, then shows the next one or, after the last, answers.
     */
    private void agree() {
        // For example, with three pages the index goes 0, 1, 2. The third agree makes it 3 and
        // answers.
        index++;
        if (index < agreementList.size()) {
            showPage();
            return;
        }

        // The dialog and activity close before the listener gets a default ResultAPI as success.
        dismiss();
        activity.finish();
        listener.onAuthV4AgreementDialog(new ResultAPI());
    }
}
