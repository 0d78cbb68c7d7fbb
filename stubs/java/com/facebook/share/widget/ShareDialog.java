/*
 * Stand-in for the Facebook SDK's ShareDialog. Link content can always be shown. show starts an
 * activity for result (marker action SHARE_ACTION, Facebook's share request code) whose extras
 * carry the link and the hashtag; the host answers or ignores it.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public static final String SHARE_ACTION = "stub.facebook.SHARE";
    public static final String EXTRA_LINK = "link";
    public static final String EXTRA_HASHTAG = "hashtag";
    /**
     * The SDK's share request code is 0xface + 1, not this.
     */
    public static final int REQUEST_CODE = 0xface + 2;

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<? extends ShareLinkContent> contentType) {
        return true;
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent(SHARE_ACTION);
        if (content.getContentUrl() != null) {
            intent.putExtra(EXTRA_LINK, content.getContentUrl().toString());
        }
        if (content.getShareHashtag() != null) {
            intent.putExtra(EXTRA_HASHTAG, content.getShareHashtag().getHashtag());
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
