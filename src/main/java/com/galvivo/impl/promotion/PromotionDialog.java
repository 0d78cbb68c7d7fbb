package com.galvivo.impl.promotion;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.impl.PromotionImpl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dialog showing the promotion or offerwall web view, opened by HiveInternalActivity.
 * <p>
 * The page (or, for video contents, the video page under the player's close-button overlay) fills
 * the screen; a bottom bar holds "don't show today" (unless shown always) and the close button.
 * The page talks to the dialog through "interwork://promotion/close" and
 * "interwork://promotion/exit"; other interwork links are engagement URIs. Closing the dialog
 * finishes the activity.
 */
public class PromotionDialog extends Dialog {

    /** Property key prefix of the day a view was hidden ("don't show today"), per type and key. */
    private static final String HIDE_TODAY_PREFIX = "promotion.hide_today_";

    /**
     * Results of a promotion dialog, handed to PromotionImpl, in the terms of the game's
     * PromotionViewListener (OPENED, START_PLAYBACK, FINISH_PLAYBACK, NEED_TO_EXIT, CLOSED).
     */
    public interface PromotionDialogListener {
        void onPromotionDialog(ResultAPI result, Promotion.PromotionViewResultType resultType);
    }

    private final Activity activity;
    private PromotionNetwork.ResponseInit responseInit;
    private PromotionDialogListener listener;
    private WebView webView;
    private CheckBox hideTodayCheckBox;
    /**
     * True from START_PLAYBACK until the dismiss reports FINISH_PLAYBACK, so each is reported at
     * most once.
     */
    private boolean playing = false;

    public PromotionDialog(Activity activity) {
        // Translucent and full screen; resize() fits the window to the current display.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.activity = activity;
    }

    /**
     * Shows the promotion described by responseInit. bShowAlways shows it even when the user
     * chose not to see it again.
     */
    public void show(PromotionNetwork.ResponseInit responseInit, boolean bShowAlways, PromotionDialogListener listener) {
        this.responseInit = responseInit;
        this.listener = listener;

        // The dialog is never shown here, so OPENED is not reported. A server failure is passed on
        // as it is, and a success without a URL becomes "no contents".
        if (!responseInit.result.isSuccess() || TextUtils.isEmpty(responseInit.url)) {
            report(responseInit.result.isSuccess() ? new ResultAPI(ResultAPI.Code.CommonInvalidParameter, "no contents") : responseInit.result,
                    Promotion.PromotionViewResultType.CLOSED);
            activity.finish();
            return;
        }
        // today() is yyyyMMdd on the device clock, so a value saved on an earlier day no longer
        // matches and the promotion shows again.
        if (!bShowAlways && today().equals(Property.getInstance().getValue(hideTodayKey()))) {
            report(new ResultAPI(ResultAPI.Code.CommonInvalidParameter, "hidden for today"), Promotion.PromotionViewResultType.CLOSED);
            activity.finish();
            return;
        }

        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);

        boolean isVideo = !TextUtils.isEmpty(responseInit.videoUrl);
        if (isVideo) {
            // Video contents: the video page under the player's overlay, whose close button ends
            // the playback and the dialog.
            View videoView = View.inflate(activity, Resource.getLayoutId(activity, "promotion_web_video"), null);
            webView = videoView.findViewById(Resource.getViewId(activity, "promotion_video_webview"));
            PromotionWebVideoPlayerUiController controller = new PromotionWebVideoPlayerUiController(videoView, null,
                    new PromotionWebVideoPlayerUiController.PlayerUiControllerListener() {
                        @Override
                        public void onCloseButton() {
                            dismiss();
                        }
                    });
            controller.setDelayToShowCloseButton(3000);
            controller.setDelayToHideCloseButton(3000);
            controller.setEnableUserInteraction(true);
            controller.setCloseButtonShowTimer();
            root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            webView = new WebView(activity);
            root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Both branches set webView, so it is non-null from here on.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PromotionWebViewClient());

        LinearLayout bottomBar = new LinearLayout(activity);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.setBackgroundColor(Color.DKGRAY);
        // The check box exists only when the user may hide the view, so the dismiss listener saves
        // nothing when shown always.
        if (!bShowAlways) {
            hideTodayCheckBox = new CheckBox(activity);
            hideTodayCheckBox.setTextColor(Color.WHITE);
            hideTodayCheckBox.setText(Resource.getString(activity, "hive_promotion_hide_today"));
            bottomBar.addView(hideTodayCheckBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        } else {
            // An empty view with weight 1 takes the check box's place, keeping the close button at
            // the right end.
            bottomBar.addView(new View(activity), new LinearLayout.LayoutParams(0, 0, 1));
        }
        Button closeButton = new Button(activity);
        closeButton.setId(Resource.getViewId(activity, "promotion_btn_close"));
        closeButton.setText(Resource.getString(activity, "hive_promotion_close"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        bottomBar.addView(closeButton);
        // Added last to the FrameLayout, so the bar is drawn over the bottom of the page.
        root.addView(bottomBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setContentView(root);
        // Every close ends here: the close button, the overlay's close button, the interwork links
        // and onDestroy. The order is: save hide-today, FINISH_PLAYBACK if playing, CLOSED, then
        // finish the activity.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (hideTodayCheckBox != null && hideTodayCheckBox.isChecked()) {
                    Property.getInstance().setValue(hideTodayKey(), today());
                    Property.getInstance().writeProperties();
                }
                if (playing) {
                    playing = false;
                    report(new ResultAPI(), Promotion.PromotionViewResultType.FINISH_PLAYBACK);
                }
                report(new ResultAPI(), Promotion.PromotionViewResultType.CLOSED);
                activity.finish();
            }
        });

        // super.show() is Dialog's own show. It must run before resize(), which does nothing while
        // the dialog is not showing.
        super.show();
        resize();
        webView.loadUrl(isVideo ? responseInit.videoUrl : responseInit.url);
        // loadUrl only starts the load, so OPENED is reported before the page has finished.
        report(new ResultAPI(), Promotion.PromotionViewResultType.OPENED);
    }

    /**
     * Fits the dialog to the screen as it is now (after a rotation or a multi-window change).
     */
    public void resize() {
        // Called before show, this does nothing.
        if (!isShowing()) {
            return;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        getWindow().setLayout(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Releases the dialog when HiveInternalActivity is destroyed.
     */
    public void onDestroy() {
        // Dismissing through the dialog keeps the CLOSED report and the activity finish on their
        // usual path.
        if (isShowing()) {
            dismiss();
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    private void report(ResultAPI result, Promotion.PromotionViewResultType resultType) {
        LoggerImpl.iB(Promotion.TAG, "PromotionDialog " + resultType + " " + result);
        if (listener != null) {
            listener.onPromotionDialog(result, resultType);
        }
    }

    private String hideTodayKey() {
        // One entry per type and key; for example type "banner" and key "10" give
        // "promotion.hide_today_banner_10".
        return HIDE_TODAY_PREFIX + responseInit.type + "_" + responseInit.key;
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private class PromotionWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // close and exit are checked before the general interwork prefix; otherwise they would
            // be handled as engagement links.
            if (url.startsWith("interwork://promotion/close")) {
                dismiss();
                return true;
            }
            if (url.startsWith("interwork://promotion/exit")) {
                // NEED_TO_EXIT is reported before dismiss() adds CLOSED.
                report(new ResultAPI(), Promotion.PromotionViewResultType.NEED_TO_EXIT);
                dismiss();
                return true;
            }
            if (url.startsWith("interwork://")) {
                // An engagement link of the contents: the dialog closes and the game gets the event.
                dismiss();
                PromotionImpl.getInstance().processURI(url);
                return true;
            }
            // Only web links stay in the web view.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return false;
            }
            // Store and other app links leave the SDK.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                LoggerImpl.wB(Promotion.TAG, "no activity for " + url);
            }
            // The link is consumed even when no app can open it, so the web view never tries to
            // load it.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The video page loaded: playback runs until the dialog closes.
            if (!TextUtils.isEmpty(responseInit.videoUrl) && !playing && isShowing()) {
                playing = true;
                report(new ResultAPI(), Promotion.PromotionViewResultType.START_PLAYBACK);
            }
        }
    }
}
