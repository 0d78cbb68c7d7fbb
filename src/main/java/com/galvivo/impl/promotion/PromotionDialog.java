package com.galvivo.impl.promotion;

import android.app.Activity;
import android.app.Dialog;

/**
 * Dialog showing the promotion or offerwall web view, opened by HiveInternalActivity.
 */
public class PromotionDialog extends Dialog {

    /**
     * Results of a promotion dialog, handed to PromotionImpl.
     */
    public interface PromotionDialogListener {
    }

    public PromotionDialog(Activity activity) {
        super(activity);
    }

    /**
     * Shows the promotion described by responseInit. bShowAlways shows it even when the user
     * chose not to see it again.
     */
    public void show(PromotionNetwork.ResponseInit responseInit, boolean bShowAlways, PromotionDialogListener listener) {
    }

    /**
     * Releases the dialog when HiveInternalActivity is destroyed.
     */
    public void onDestroy() {
    }
}
