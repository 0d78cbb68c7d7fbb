/*
 * Shows a full-screen, dimmed share dialog that offers an invite message and link through each
 * supported messaging app found on the device, plus copy-to-clipboard and SMS. onCreate runs init,
 * which gets an ordered queue of targets from getInstallSNSAppList and drains it into
 * PromotionUAShareButton views. These are laid out in up to three rows chosen by device type and
 * orientation, and the margins and popup width are then sized by button count. A click is routed
 * by the button's SnsType to an app-specific send intent, the Facebook share dialog, the clipboard
 * or the SMS composer, each building its text with getInviteString. Dismissing the dialog reports
 * a result to the listener given to the constructor.
 */
package com.galvivo.impl.promotion;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.base.Resource;
import com.galvivo.base.ShadowLayout;

import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

public class PromotionUAShareDialog extends Dialog implements View.OnClickListener {

    /**
     * Request codes passed with the share and SMS intents that are started through the most recent
     * activity.
     */
    private static final int REQUEST_CODE_SEND_TEXT = 1626;
    private static final int REQUEST_CODE_SEND_SMS = 1627;

    /**
     * Share targets in display order. For the six app targets the value is the Android package
     * name, used both to detect the installed app and to address the send intent; URL and SMS
     * carry plain labels instead.
     */
    public enum SnsType {

        KAKAO("com.kakao.talk"),
        LINE("jp.naver.line.android"),
        FACEBOOK("com.facebook.katana"),
        WHATSAPP("com.whatsapp"),
        MESSENGER("com.facebook.orca"),
        WECHAT("com.tencent.mm"),
        URL("URL"),
        SMS("SMS");

        private String type;

        SnsType(String type) {
            this.type = type;
        }

        public String getValue() {
            return type;
        }

        /**
         * Matches on the stored value, not the constant name, and falls back to URL for any
         * unmatched string. type must be non-null because equals is called on it.
         */
        public static SnsType getEnum(String type) {
            for (SnsType value : SnsType.values()) {
                if(type.equals(value.getValue())) {
                    return value;
                }
            }
            return SnsType.URL;
        }
    }

    /**
     * Filled in init and drained there by remove(), so it is empty once the buttons exist.
     */
    Queue<SnsType> snsTypeQueue = null;
    String inviteMessage = null;
    String inviteLink = null;
    boolean isShowing = false;

    public PromotionUAShareDialog(String message, String link, final Promotion.PromotionShareListener listener) {
        super(Configuration.getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.dimAmount = 0.8f;
        getWindow().setAttributes(layoutParams);

        this.inviteMessage = message;
        this.inviteLink = link;

        // With nothing to share, the listener gets a failure result straight away and no dismiss
        // listener is set, so closing the dialog afterwards reports nothing more.
        if(TextUtils.isEmpty(message) && TextUtils.isEmpty(link)) {
            listener.onPromotionShare(new ResultAPI(-1, ResultAPI.Code.PromotionShareFailed));
        }
        else {
            // Every dismissal, whether from the close button or elsewhere, reports a ResultAPI
            // built with no arguments to the listener.
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isShowing = false;
                    if(listener != null) {
                        listener.onPromotionShare(new ResultAPI());
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * Runs once from onCreate. The layout must be set before any findViewById call, and the rows
     * are cleared so that only buttons for this device's targets end up in them.
     */
    private void init() {
        snsTypeQueue = getInstallSNSAppList();
        // Captured before the loop because each iteration removes one entry from the queue. The
        // length is at least 2, since URL and SMS are always queued.
        int length = snsTypeQueue.size();

        Context context = Configuration.getContext();
        int resourceId = context.getResources().getIdentifier("com_galvivo_sdk_is_tablet", "bool", context.getPackageName());
        boolean isTablet = context.getResources().getBoolean(resourceId);

        resourceId = context.getResources().getIdentifier("com_galvivo_sdk_is_portrait", "bool", context.getPackageName());
        boolean isPortrait = context.getResources().getBoolean(resourceId);

        setContentView(Resource.getLayoutId(Configuration.getContext(), "promotion_ua_dialog"));
        ConstraintLayout root = findViewById(Resource.getViewId(context, "promotion_ua_root"));

        TextView shareText = findViewById(Resource.getViewId(Configuration.getContext(), "promotion_ua_share_textview_share"));
        String title = Resource.getString(Configuration.getContext(), "hive_promotion_share_title");
        shareText.setText(title);

        RelativeLayout closeBtn = findViewById(Resource.getViewId(Configuration.getContext(), "promotion_ua_share_btn_close"));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        LinearLayout row1 = findViewById(Resource.getViewId(Configuration.getContext(), "promotion_ua_share_bottom_body_row1"));
        row1.removeAllViews();
        LinearLayout row2 = findViewById(Resource.getViewId(Configuration.getContext(), "promotion_ua_share_bottom_body_row2"));
        row2.removeAllViews();
        LinearLayout row3 = findViewById(Resource.getViewId(Configuration.getContext(), "promotion_ua_share_bottom_body_row3"));
        row3.removeAllViews();

        String packageName = context.getPackageName();
        // buttons per row: phone portrait 3, phone landscape 5, tablet 4
        int maxCols = 5;
        if(!isTablet) {
            if(isPortrait) {
                maxCols = 3;
            }
            else {
                maxCols = 5;
            }
        }
        else {
            maxCols = 4;
        }

        // Rows fill to maxCols buttons in order. With all 8 targets on a portrait phone, indexes
        // 0-2 go to row1, 3-5 to row2 and 6-7 to row3. Rows 2 and 3 become visible only when a
        // button lands in them.
        for(int i = 0; i < length; i++) {
            ShadowLayout view = (ShadowLayout) View.inflate(context, context.getResources().getIdentifier("promotion_ua_dialog_btn", "layout", context.getPackageName()), null);
            PromotionUAShareButton button = view.findViewById(Resource.getViewId(context, "promotion_ua_share_button"));
            button.setButtonSNSType(snsTypeQueue.remove());
            button.setOnClickListener(this);

            if(!isTablet) {
                if(isPortrait) {
                    if(i >= 6) {
                        row3.addView(view);
                        row3.setVisibility(View.VISIBLE);
                    }
                    else if(i >= 3) {
                        row2.addView(view);
                        row2.setVisibility(View.VISIBLE);
                    }
                    else if(i < 3) {
                        row1.addView(view);
                    }
                }
                else {
                    if(i >= 5) {
                        row2.addView(view);
                        row2.setVisibility(View.VISIBLE);
                    }
                    else if(i < 5) {
                        row1.addView(view);
                    }
                }
            }
            else {
                if(i >= 4) {
                    row2.addView(view);
                    row2.setVisibility(View.VISIBLE);
                }
                else if(i < 4) {
                    row1.addView(view);
                }
            }

            LinearLayout.LayoutParams btnParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            // Every button except the first in its row gets a left gap. In portrait, i = 4 gives 4
            // % 3 = 1, so it is spaced from the button at i = 3, while i = 3 gives 0 and starts
            // row2 flush.
            if(length >= 3) {
                if(i % maxCols != 0) {
                    resourceId = context.getResources().getIdentifier("com_galvivo_sdk_ua_share_3btn_left_margin", "dimen", packageName);
                    if(resourceId > 0) {
                        btnParams.setMargins(context.getResources().getDimensionPixelSize(resourceId), 0, 0, 0);
                    }
                }
            }
            else {
                // Only reached with the two fixed targets, URL and SMS, so the button at i = 1
                // takes the two-button gap.
                if(length < 3 && i % 2 != 0) {
                    resourceId = context.getResources().getIdentifier("com_galvivo_sdk_ua_share_2btn_left_margin", "dimen", packageName);
                    if(resourceId > 0) {
                        btnParams.setMargins(context.getResources().getDimensionPixelSize(resourceId), 0, 0, 0);
                    }
                }
            }
        }

        int topMargin = 0;
        FrameLayout.LayoutParams rootParams = (FrameLayout.LayoutParams) root.getLayoutParams();
        resourceId = context.getResources().getIdentifier("com_galvivo_sdk_ua_share_btn_area_top_margin", "dimen", packageName);
        if(resourceId > 0) {
            topMargin = context.getResources().getDimensionPixelSize(resourceId);
        }

        // Row margins are set only with three or more buttons; with two, the rows keep the margins
        // from the layout.
        if(length >= 3) {
            resourceId = context.getResources().getIdentifier("com_galvivo_sdk_ua_share_3btn_area_left_margin", "dimen", packageName);
            if(resourceId > 0) {
                setBottomBodyMargin(topMargin, context.getResources().getDimensionPixelSize(resourceId));
            }
        }

        // Phones with five or more buttons use the five-button popup width. Tablets with four or
        // more buttons and phones with exactly four use the four-button width, and fewer than four
        // keeps the layout's width.
        if(length >= 5 && !isTablet) {
            resourceId = context.getResources().getIdentifier("com_galvivo_sdk_ua_share_popup_5btn_width", "dimen", packageName);
            if(resourceId > 0) {
                rootParams.width = context.getResources().getDimensionPixelSize(resourceId);
            }
        }
        else if(length >= 4) {
            resourceId = context.getResources().getIdentifier("com_galvivo_sdk_ua_share_popup_4btn_width", "dimen", packageName);
            if(resourceId > 0) {
                rootParams.width = context.getResources().getDimensionPixelSize(resourceId);
            }
        }
    }

    /**
     * Applies the same left margin to all three rows but a top margin only to rows 2 and 3, so the
     * first row sits at the top of the button area.
     */
    private void setBottomBodyMargin(int topMargin, int leftMargin) {
        LinearLayout.LayoutParams params;
        LinearLayout row;
        for(int i = 1; i < 4; i++) {
            row = findViewById(Resource.getViewId(Configuration.getContext(), "promotion_ua_share_bottom_body_row" + i));
            params = (LinearLayout.LayoutParams) row.getLayoutParams();
            params.setMargins(leftMargin, i == 1 ? 0 : topMargin, 0, 0);
        }
    }

    /**
     * Scans launcher activities rather than querying each package, so a target counts as installed
     * only if it has a launcher entry. The flags collapse several launcher activities from one
     * package into a single entry.
     */
    private Queue<SnsType> getInstallSNSAppList() {
        // ordered by enum declaration order
        Queue<SnsType> queue = new PriorityQueue<SnsType>();

        boolean isKakao = false;
        boolean isLine = false;
        boolean isFacebook = false;
        boolean isWhatsApp = false;
        boolean isMessenger = false;
        boolean isWeChat = false;

        final PackageManager pm = Configuration.getContext().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> installAppList = pm.queryIntentActivities(intent, 0);
        ActivityInfo activityInfo = null;
        for (ResolveInfo info : installAppList) {
            activityInfo = info.activityInfo;
            if(activityInfo != null && !TextUtils.isEmpty(activityInfo.packageName)) {
                if(SnsType.KAKAO.getValue().equals(activityInfo.packageName)) {
                    isKakao = true;
                }
                else if(SnsType.LINE.getValue().equals(activityInfo.packageName)) {
                    isLine = true;
                }
                else if(SnsType.FACEBOOK.getValue().equals(activityInfo.packageName)) {
                    isFacebook = true;
                }
                else if(SnsType.WHATSAPP.getValue().equals(activityInfo.packageName)) {
                    isWhatsApp = true;
                }
                else if(SnsType.MESSENGER.getValue().equals(activityInfo.packageName)) {
                    isMessenger = true;
                }
                else if(SnsType.WECHAT.getValue().equals(activityInfo.packageName)) {
                    isWeChat = true;
                }
            }
        }

        if(isKakao) {
            queue.add(SnsType.KAKAO);
        }
        if(isLine) {
            queue.add(SnsType.LINE);
        }
        if(isFacebook) {
            queue.add(SnsType.FACEBOOK);
        }
        if(isWhatsApp) {
            queue.add(SnsType.WHATSAPP);
        }
        if(isMessenger) {
            queue.add(SnsType.MESSENGER);
        }
        if(isWeChat) {
            queue.add(SnsType.WECHAT);
        }
        // URL and SMS are offered whatever is installed, so the dialog always has at least two
        // buttons.
        queue.add(SnsType.URL);
        queue.add(SnsType.SMS);

        return queue;
    }

    @Override
    public void onClick(View view) {
        // The listener is registered only on PromotionUAShareButton instances in init, so the cast
        // holds.
        SnsType type = ((PromotionUAShareButton) view).getButtonSNSType();

        switch(type) {
            case KAKAO :
            case LINE :
            case WHATSAPP :
            case MESSENGER :
            case WECHAT :
                sendText(type);
                break;
            case FACEBOOK :
                shareFacebook();
                break;
            case URL :
                copyClipBoard();
                break;
            case SMS :
                sendSms();
                break;
        }
    }

    /**
     * Joins message and link with a newline, dropping whichever is empty. Message hi and link L
     * give hi, a newline, then L; a link alone gives just the link; both empty give null.
     */
    private String getInviteString() {
        String text = null;

        if(!TextUtils.isEmpty(inviteMessage)) {
            text = inviteMessage;
        }

        if(!TextUtils.isEmpty(inviteLink)) {
            if(!TextUtils.isEmpty(text)) {
                text += "\n" + inviteLink;
            }
            else {
                text = inviteLink;
            }
        }

        return text;
    }

    private void sendText(final SnsType type) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, getInviteString());
        intent.setType("text/plain");

        String packageName = type.getValue();
        // setPackage limits the chooser to the chosen app. The app types always carry a package
        // name, so the check only guards against an empty value.
        if(!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }

        String title = Resource.getString(Configuration.getContext(), "hive_promotion_share_selectapp");
        // startActivityForResult belongs to Activity, not Dialog, so the chooser is launched
        // through the most recent activity.
        HiveActivity.getRecentActivity().startActivityForResult(Intent.createChooser(intent, title), REQUEST_CODE_SEND_TEXT);
    }

    private void shareFacebook() {
        // Does nothing when the Facebook share dialog cannot show link content. Otherwise the
        // message becomes the hashtag and the link becomes the shared URL.
        if(ShareDialog.canShow(ShareLinkContent.class)) {
            ShareDialog dialog = new ShareDialog(HiveActivity.getRecentActivity());
            ShareHashtag hashTag = new ShareHashtag.Builder().setHashtag(inviteMessage).build();
            ShareLinkContent content = new ShareLinkContent.Builder().setShareHashtag(hashTag).setContentUrl(Uri.parse(inviteLink)).build();
            dialog.show(content);
        }
    }

    private void copyClipBoard() {
        Context context = Configuration.getContext();
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip holds the same joined text as the other targets, and a toast confirms the copy.
        ClipData clipData = ClipData.newPlainText("label", getInviteString());
        clipboardManager.setPrimaryClip(clipData);

        Toast.makeText(context, Resource.getString(context, "hive_promotion_share_clipboard"), Toast.LENGTH_SHORT).show();
    }

    private void sendSms() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The bare sms: URI opens the SMS composer with no recipient, and the sms_body extra
        // pre-fills the message.
        intent.setData(Uri.parse("sms:"));
        intent.putExtra("sms_body", getInviteString());
        HiveActivity.getRecentActivity().startActivityForResult(intent, REQUEST_CODE_SEND_SMS);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
