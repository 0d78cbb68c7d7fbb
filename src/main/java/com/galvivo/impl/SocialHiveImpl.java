/*
 * Turns the public Hive social calls into HiveGraph requests and their answers into listener
 * callbacks. Every callback is posted through toMain, so listeners run asynchronously on the main
 * looper even when the request was made there. Failures pass the transport result on with a null
 * payload; successes parse the response body, whose own resultApi is what the listener sees.
 * showHiveDialog keeps its wrapped listener in the public field showHiveDialogListener, which is
 * set before the dialog activity starts and cleared when the dialog answers.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.HiveInternalActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.social.HiveGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation behind SocialHive: profiles, friends and messages of the Hive social service,
 * the Hive dialog (shown by HiveInternalActivity through showHiveDialogListener) and the badge
 * count. Every request goes through HiveGraph with the signed-in vid (Auth v1's
 * auth.account_vid); each answer reaches its listener on the main thread.
 */
public class SocialHiveImpl {

    /**
     * Eager singleton; there is no reset, so showHiveDialogListener lives as long as the process.
     */
    private static final SocialHiveImpl socialHiveImpl = new SocialHiveImpl();

    /**
     * Listener of the Hive dialog in progress; HiveInternalActivity hands it to SocialDialog for
     * the "ShowHiveDialog" action.
     */
    public SocialHive.ShowHiveDialogListener showHiveDialogListener;

    public static SocialHiveImpl getInstance() {
        return socialHiveImpl;
    }

    private SocialHiveImpl() {
    }

    /**
     * The answer is a list of at most one profile, built by answerUserMe.
     */
    public void getMyProfile(final SocialHive.ProfileListener listener) {
        HiveGraph.getInstance().userMe(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                answerUserMe(listener, result, response);
            }
        });
    }

    /**
     * Changes the profile's comment (the plugin hands its "comment" value); answers the changed
     * profile.
     */
    public void setMyProfile(String comment, final SocialHive.ProfileListener listener) {
        // The request carries the VID_SOCIAL key and the comment. A put that throws is only
        // printed, so the request is still sent, possibly without one of the fields.
        JSONObjectCI request = new JSONObjectCI();
        try {
            request.put(new JSONObjectCI.KEY[] {JSONObjectCI.KEY.VID_SOCIAL});
            request.put("comment", comment);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HiveGraph.getInstance().userModify(request, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                answerUserMe(listener, result, response);
            }
        });
    }

    /**
     * Friends and the profiles from getProfiles share answerUsers, which hands over the parsed
     * profile list as it is.
     */
    public void getFriends(SocialHive.FriendType friendType, final SocialHive.ProfileListener listener) {
        HiveGraph.getInstance().getFriends(friendType, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                answerUsers(listener, result, response);
            }
        });
    }

    public void getProfiles(String[] vidList, final SocialHive.ProfileListener listener) {
        // A null vid array is sent as an empty list rather than rejected here.
        List<String> vids = vidList != null ? Arrays.asList(vidList) : new ArrayList<String>();
        HiveGraph.getInstance().users(vids, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                answerUsers(listener, result, response);
            }
        });
    }

    /**
     * sendMessage and sendInvitationMessage differ only in the bInvite flag passed to
     * writeMessage.
     */
    public void sendMessage(SocialHive.MessageContent messageContent, SocialHive.SendMessageListener listener) {
        writeMessage(messageContent, false, listener);
    }

    public void sendInvitationMessage(SocialHive.MessageContent messageContent, SocialHive.SendMessageListener listener) {
        writeMessage(messageContent, true, listener);
    }

    /**
     * The social web page of the dialog type (INQUIRY: the customer center) in SocialDialog;
     * answers when it closes.
     */
    public void showHiveDialog(SocialHive.HiveDialogType hiveDialogType, String vid, final SocialHive.ShowHiveDialogListener listener) {
        String url;
        // INQUIRY opens the customer-center url as it is. Every other type opens SOCIAL_WEB plus
        // "/" plus its value, e.g. base "/" + value.
        if (hiveDialogType == SocialHive.HiveDialogType.INQUIRY) {
            url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.CUSTOMER_CENTER);
        } else {
            url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_WEB) + "/" + hiveDialogType.getValue();
        }
        // The vid is added as the only query parameter, as it is, and only when it is neither null
        // nor empty.
        if (!TextUtils.isEmpty(vid)) {
            url += "?vid=" + vid;
        }

        // Replaces any earlier wrapper. The wrapper clears the field before answering, so the
        // caller's listener may start another dialog at once, and a null caller listener is
        // tolerated.
        showHiveDialogListener = new SocialHive.ShowHiveDialogListener() {
            @Override
            public void onShowHiveDialog(ResultAPI resultAPI) {
                showHiveDialogListener = null;
                if (listener != null) {
                    listener.onShowHiveDialog(resultAPI);
                }
            }
        };

        // Copy into a final local so the Runnable posted below can read it.
        final String dialogUrl = url;
        toMain(new Runnable() {
            @Override
            public void run() {
                // FLAG_ACTIVITY_NEW_TASK is required because the configured context is not
                // necessarily an Activity.
                Intent intent = new Intent(Configuration.getContext(), HiveInternalActivity.class);
                intent.setAction("ShowHiveDialog");
                intent.putExtra("url", dialogUrl);
                intent.putExtra("shouldShow", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Configuration.getContext().startActivity(intent);
            }
        });
    }

    public void getBadgeInfo(final SocialHive.SocialBadgeListener listener) {
        HiveGraph.getInstance().messageNotiCount(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(final ResultAPI result, final HttpClient.HttpClientResponse response) {
                toMain(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the badge is null; only a transport success parses the count.
                        if (!result.isSuccess()) {
                            listener.onSocialBadge(result, null);
                            return;
                        }
                        HiveGraph.ResponseMessageNotiCount notiCount = new HiveGraph.ResponseMessageNotiCount(response.content);
                        listener.onSocialBadge(notiCount.resultApi, notiCount.badge);
                    }
                });
            }
        });
    }

    // Activity lifecycle (called from HiveActivity); the Hive social module has nothing to do here.
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    private void writeMessage(SocialHive.MessageContent messageContent, boolean bInvite, final SocialHive.SendMessageListener listener) {
        HiveGraph.getInstance().messageWrite(messageContent, bInvite, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(final ResultAPI result, final HttpClient.HttpClientResponse response) {
                toMain(new Runnable() {
                    @Override
                    public void run() {
                        // A transport success still yields the server's own result from the parsed
                        // body, which may itself be a failure.
                        listener.onSendMessage(result.isSuccess() ? new HiveGraph.ResponseMessageWrite(response.content).resultApi : result);
                    }
                });
            }
        });
    }

    /**
     * Parses a single-profile response. A success whose body has no profile answers an empty list
     * with the parsed result, not null.
     */
    private static void answerUserMe(final SocialHive.ProfileListener listener, final ResultAPI result, final HttpClient.HttpClientResponse response) {
        toMain(new Runnable() {
            @Override
            public void run() {
                if (!result.isSuccess()) {
                    listener.onProfile(result, null);
                    return;
                }
                HiveGraph.ResponseUserMe userMe = new HiveGraph.ResponseUserMe(response.content);
                List<SocialHive.ProfileHive> profiles = new ArrayList<>();
                if (userMe.profile != null) {
                    profiles.add(userMe.profile);
                }
                listener.onProfile(userMe.resultApi, profiles);
            }
        });
    }

    /**
     * Unlike answerUserMe, the parsed list is passed on without a null check, so it is whatever
     * ResponseUsers produced.
     */
    private static void answerUsers(final SocialHive.ProfileListener listener, final ResultAPI result, final HttpClient.HttpClientResponse response) {
        toMain(new Runnable() {
            @Override
            public void run() {
                if (!result.isSuccess()) {
                    listener.onProfile(result, null);
                    return;
                }
                HiveGraph.ResponseUsers users = new HiveGraph.ResponseUsers(response.content);
                listener.onProfile(users.resultApi, users.profileList);
            }
        });
    }

    /**
     * A new Handler on the main looper is created for each post. Posting, rather than running
     * directly, keeps answers asynchronous even on the main thread.
     */
    private static void toMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
