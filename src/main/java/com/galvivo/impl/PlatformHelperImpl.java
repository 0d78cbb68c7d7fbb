/*
 * Opens the Android share chooser for text or media content and reports the outcome to a caller's
 * listener. share builds an ACTION_SEND or ACTION_SEND_MULTIPLE intent from a PlatformShare,
 * starts the chooser from the most recent activity with a fixed request code, and stores the
 * listener in a static field. The host must later forward its activity result to onActivityResult
 * so that the stored listener hears how the share ended. Failures found before launch go to the
 * listener synchronously, inside the share call.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.PlatformHelper;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.platformhelper.PlatformShare;

import java.util.ArrayList;

public class PlatformHelperImpl {

    /**
     * Only REQUEST_CODE_SHARE is passed to startActivityForResult here, but onActivityResult
     * treats all three codes as share results.
     */
    private static final int REQUEST_CODE_SHARE_TEXT = 1623;
    private static final int REQUEST_CODE_SHARE_MEDIA = 1624;
    private static final int REQUEST_CODE_SHARE = 1625;

    private static final PlatformHelperImpl platformHelperImpl = new PlatformHelperImpl();
    /**
     * Filled from Configuration on the first getInstance call that finds it null, then kept for
     * the life of the process.
     */
    private static Context context = null;

    /**
     * Static, so only one share can be awaited at a time: a second share call replaces the
     * listener, and the earlier caller never hears from onActivityResult.
     */
    private static PlatformHelper.PlatformHelperListener mPlatformHelperListener;

    public static PlatformHelperImpl getInstance() {

        if (context == null) {
            context = Configuration.getContext();
        }

        return platformHelperImpl;
    }

    /**
     * The listener must be non-null, because every early failure path calls it directly rather
     * than through the stored field.
     */
    public void share(PlatformShare share, PlatformHelper.PlatformHelperListener listener) {

        // register listener
        mPlatformHelperListener = listener;

        if (share == null) {
            listener.onShare(false);
            return;
        }

        // A share type other than 1 or 2 leaves intent null and is reported as a failure below.
        Intent intent = null;
        // 1: text, 2: media
        switch (share.getShareType()) {
            case 1:
                intent = shareText(share);
                break;
            case 2:
                intent = shareMedia(share);
                break;
        }

        // With no recent activity or no intent nothing is started and the share fails at once.
        Activity act = HiveActivity.getRecentActivity();
        if (act != null && intent != null)
            act.startActivityForResult(
                    Intent.createChooser(intent, "Share"),
                    REQUEST_CODE_SHARE);
        else
            listener.onShare(false);
    }

    /**
     * Builds a single-item plain-text send intent. Subject and text extras are added only when
     * non-null, so an empty share still carries the text/plain type.
     */
    private Intent shareText(PlatformShare content) {

        Intent intent = new Intent(Intent.ACTION_SEND);

        if (content != null) {
            String subject = content.getSubject();
            String text = content.getText();

            if (subject != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            if (text != null) {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }

        }
        intent.setType("text/plain");
        return intent;
    }

    private Intent shareMedia(PlatformShare content) {

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        if (content != null) {
            String subject = content.getSubject();
            String text = content.getText();

            if (subject != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            if (text != null) {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }
        }

        ArrayList<Uri> uris = new ArrayList<Uri>();
        String[] uriStrings = content.getMedia();
        if (uriStrings != null) {
            for (String uriString : uriStrings) {
                // An entry whose parse throws NullPointerException is printed and skipped, so the
                // rest are still shared. For example, three strings with one failing yield two
                // Uris.
                try {
                    Uri uri = urifromString(uriString);
                    uris.add(uri);
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            }

        }
        LoggerImpl.dB(null, "uris to string() : " + uris.toString());
        // The list is attached even when empty, which happens when getMedia returns null or no
        // entry parses.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setType("image/*");
        return intent;
    }

    private static Uri urifromString(String imageUri) throws NullPointerException {
        return Uri.parse(imageUri);
    }

    /**
     * The host activity must call this from its own result handling. Results with any other
     * request code fall through untouched, and the stored listener is not cleared after it is
     * notified.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent result) {

        LoggerImpl.dB(PlatformHelper.TAG, "onActivityResult :: requestCode :  " + requestCode + ", resultCode : " + resultCode);

        switch (requestCode) {
            case REQUEST_CODE_SHARE_TEXT:
            case REQUEST_CODE_SHARE_MEDIA:
            case REQUEST_CODE_SHARE:
                if (mPlatformHelperListener != null) {

                    // both RESULT_OK and RESULT_CANCELED count as a successful share
                    if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                        mPlatformHelperListener.onShare(true);
                    }
                    else {
                        mPlatformHelperListener.onShare(false);
                    }
                }
                break;
            default:
        }
    }

}
