package com.galvivo.impl;

import android.app.Activity;
import android.content.Intent;

import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.impl.promotion.PromotionDialog;

/**
 * Promotion module behind the {@link Promotion} API: promotion and offerwall web views, custom
 * contents, badges, app invitation, UA share, deep links (processURI) and engagement events.
 */
public class PromotionImpl {

    private static final PromotionImpl promotionImpl = new PromotionImpl();

    /**
     * Callbacks of the promotion dialog that HiveInternalActivity opens for the "PromotionDialog"
     * action.
     */
    public PromotionDialog.PromotionDialogListener mPromotionDialogListener = null;

    /**
     * Callbacks of the offerwall dialog that HiveInternalActivity opens for the
     * "PromotionOfferwall" action.
     */
    public PromotionDialog.PromotionDialogListener mPromotionDialogOfferwallListener = null;

    private PromotionDialog promotionDialog = null;
    private PromotionDialog promotionOfferwallDialog = null;
    private Promotion.EngagementListener engagementListener = null;
    private String additionalInfo = null;

    private PromotionImpl() {
    }

    public static PromotionImpl getInstance() {
        return promotionImpl;
    }

    public void setPromotionDialog(PromotionDialog dialog) {
        this.promotionDialog = dialog;
    }

    public void setPromotionOfferwallDialog(PromotionDialog dialog) {
        this.promotionOfferwallDialog = dialog;
    }

    public void showPromotion(Promotion.PromotionViewType type, Boolean isFullscreen, Promotion.PromotionViewListener listener) {
    }

    public void showCustomContents(Promotion.PromotionCustomType type, String key, Promotion.PromotionViewListener listener) {
    }

    /**
     * Never null: Promotion.getOfferwallState logs its value.
     */
    public Promotion.OfferwallState getOfferwallState() {
        return Promotion.OfferwallState.UNKNOWN;
    }

    public void showOfferwall(Promotion.PromotionViewListener listener) {
    }

    public void showNativeReview() {
    }

    public void showExit(Promotion.PromotionViewListener listener) {
    }

    public void getViewInfo(Promotion.PromotionCustomType type, String key, Promotion.PromotionViewInfoListener listener) {
    }

    public void getBadgeInfo(Promotion.PromotionBadgeInfoListener listener) {
    }

    public void getAppInvitationData(Promotion.AppInvitationDataListener listener) {
    }

    public void showUAShare(String title, String description, Promotion.PromotionShareListener listener) {
    }

    public void setAdditionalInfo(String text) {
        this.additionalInfo = text;
    }

    /**
     * Never null: Promotion.setEngagementReady logs the result.
     */
    public ResultAPI setEngagementReady(boolean bReady) {
        return new ResultAPI();
    }

    public void setEngagementListener(Promotion.EngagementListener listener) {
        this.engagementListener = listener;
    }

    public Promotion.EngagementListener getEngagementListener() {
        return engagementListener;
    }

    /**
     * Handles a promotion deep link (e.g. "interwork://..."). Returns true when the uri was used
     * here, so the caller clears it from its intent.
     */
    public boolean processURI(String uri) {
        return false;
    }

    // HiveActivity lifecycle

    public void onResume(Activity activity) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * Called on configuration and multi-window changes.
     */
    public void resizePromotionView() {
    }
}
