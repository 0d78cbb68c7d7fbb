package com.galvivo.impl.auth;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

/**
 * The terms page, shared by Auth v1 and AuthV4 (HiveInternalActivity actions TermsDialogV1 and
 * TermsDialogV4). A fragment dialog showing the review url; its dismiss listener answers the
 * caller.
 */
public class TermsDialog extends DialogFragment {

    private String url = "";
    private DialogInterface.OnDismissListener onDismissListener = null;

    public TermsDialog() {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }
}
