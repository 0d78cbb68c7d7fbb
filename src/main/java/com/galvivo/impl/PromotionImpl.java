/*
 * Backs the Promotion API: each web view (promotion, custom contents, exit, offerwall) first asks
 * the promotion server through PromotionNetwork, then on the main thread stores the dialog
 * callback in a public field and starts HiveInternalActivity with the server's answer. Badge
 * targets remember, in Property, the server time of their last view request, and getBadgeInfo
 * sends those times back. Deep links parsed into UserEngagementEvent wait in a queue until
 * setEngagementReady(true), then run on the main thread and report BEGIN, START, END and FINISH to
 * the engagement listener. The offerwall state is fetched on resume once a player is signed in,
 * and becomes ENABLED when an offerwall opens. additionalInfo goes with every PromotionNetwork
 * request.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.HiveActivity;
import com.galvivo.HiveInternalActivity;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.promotion.PromotionDialog;
import com.galvivo.impl.promotion.PromotionNetwork;
import com.galvivo.impl.promotion.PromotionUAShareDialog;
import com.galvivo.impl.userengagement.UserEngagementEvent;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Promotion module behind the {@link Promotion} API: promotion and offerwall web views, custom
 * contents, badges, app invitation, UA share, deep links (processURI) and engagement events.
 * <p>
 * Server answers come back on the HttpClient thread; listeners are answered on the main thread.
 */
public class PromotionImpl {

    /**
     * Eager singleton, so the dialog listeners, the offerwall state and the engagement queue are
     * shared by every caller.
     */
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

    /**
     * Set from outside through setPromotionDialog and setPromotionOfferwallDialog and read only by
     * resizePromotionView; while null there is nothing to resize.
     */
    private PromotionDialog promotionDialog = null;
    private PromotionDialog promotionOfferwallDialog = null;
    /**
     * While null, engagementCallback only logs the events.
     */
    private Promotion.EngagementListener engagementListener = null;
    /**
     * Passed as-is to every PromotionNetwork call; null until setAdditionalInfo, and a new value
     * affects only requests started afterwards.
     */
    private String additionalInfo = null;

    /** Known after the offerwall server answered for the signed-in player. */
    private Promotion.OfferwallState offerwallState = Promotion.OfferwallState.UNKNOWN;
    /**
     * Read and written only under the pendingEvents lock, so a readiness change and processURI's
     * check-and-queue cannot interleave.
     */
    private boolean engagementReady = false;
    /** Engagement events that arrived before the game was ready for them. */
    private final ArrayList<UserEngagementEvent> pendingEvents = new ArrayList<>();
    /**
     * Bound to the main looper; used to move server answers off the HttpClient thread and to run
     * engagement events on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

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

    /**
     * isFullscreen is the engine's "isForced": a forced view shows even when the user chose not
     * to see it today.
     */
    public void showPromotion(Promotion.PromotionViewType type, Boolean isFullscreen, Promotion.PromotionViewListener listener) {
        // A null type answers CLOSED with an invalid-parameter result and sends no request.
        if (type == null) {
            viewCallback(listener, new ResultAPI(ResultAPI.Code.CommonInvalidParameter, "type is null"), Promotion.PromotionViewResultType.CLOSED);
            return;
        }
        // Only NEWS and NOTICE have a badge target; any other view type leaves it null, so
        // showView records no requested time for it.
        Promotion.PromotionBadgeTarget target = null;
        if (type == Promotion.PromotionViewType.NEWS) {
            target = Promotion.PromotionBadgeTarget.NEWS;
        } else if (type == Promotion.PromotionViewType.NOTICE) {
            target = Promotion.PromotionBadgeTarget.NOTICE;
        }
        // Boolean.TRUE.equals reads a null isFullscreen as false, so only an explicit true forces
        // the view.
        showView(UrlManager.UrlKeys.NEW_PROMOTION, type.getValue(), "", target, Boolean.TRUE.equals(isFullscreen), false, listener);
    }

    public void showCustomContents(Promotion.PromotionCustomType type, String key, Promotion.PromotionViewListener listener) {
        if (type == null) {
            viewCallback(listener, new ResultAPI(ResultAPI.Code.CommonInvalidParameter, "type is null"), Promotion.PromotionViewResultType.CLOSED);
            return;
        }
        // Only VIEW and BOARD have a badge target; SPOT and the rest record no requested time.
        Promotion.PromotionBadgeTarget target = null;
        if (type == Promotion.PromotionCustomType.VIEW) {
            target = Promotion.PromotionBadgeTarget.CUSTOMVIEW;
        } else if (type == Promotion.PromotionCustomType.BOARD) {
            target = Promotion.PromotionBadgeTarget.CUSTOMBOARD;
        }
        // Contents the game asks for by key show always.
        showView(UrlManager.UrlKeys.NEW_PROMOTION, webviewType(type), key, target, true, false, listener);
    }

    /**
     * Never null: Promotion.getOfferwallState logs its value.
     */
    public Promotion.OfferwallState getOfferwallState() {
        return offerwallState;
    }

    public void showOfferwall(Promotion.PromotionViewListener listener) {
        // No badge target, always shown, and isOfferwall true, so the callback goes into
        // mPromotionDialogOfferwallListener and an OPENED result sets the state ENABLED.
        showView(UrlManager.UrlKeys.PROMOTION_OFFERWALL, Promotion.PromotionWebviewType.OFFERWALL.getValue(), "", null, true, true, listener);
    }

    /**
     * Opens the game's page in the store app, or in the browser without one.
     */
    public void showNativeReview() {
        // Needs a recent activity to start the intent and to read the package name.
        Activity activity = HiveActivity.getRecentActivity();
        String packageName = activity.getPackageName();
        try {
            // The market scheme opens the store app; when no app handles it,
            // ActivityNotFoundException leads to the same page over https.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * The exit popup: NEED_TO_EXIT when the user chose to leave the game in it.
     */
    public void showExit(Promotion.PromotionViewListener listener) {
        // "exit" is passed as the web view type; there is no badge target and the popup always
        // shows.
        showView(UrlManager.UrlKeys.NEW_PROMOTION, "exit", "", null, true, false, listener);
    }

    public void getViewInfo(Promotion.PromotionCustomType type, String key, final Promotion.PromotionViewInfoListener listener) {
        if (type == null) {
            listener.onReceiveInfo(new ResultAPI(ResultAPI.Code.CommonInvalidParameter, "type is null"), null);
            return;
        }
        // The HttpClient result parameter is not read: ResponseViewInfo is built from the response
        // alone, and its result is what the listener receives.
        PromotionNetwork.viewInfo(webviewType(type), key, additionalInfo, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                final PromotionNetwork.ResponseViewInfo viewInfo = new PromotionNetwork.ResponseViewInfo(response);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onReceiveInfo(viewInfo.result, viewInfo.viewInfoList);
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the badges newer than the time each target's view was last requested.
     */
    public void getBadgeInfo(final Promotion.PromotionBadgeInfoListener listener) {
        // Every badge target is sent, keyed by its value. Example: Property holds "12345" under
        // the NEWS key, so NEWS is sent as 12345; a missing key gives the default "0", so 0; text
        // that does not parse is logged and also sent as 0.
        Map<String, Long> timeRequested = new HashMap<>();
        for (Promotion.PromotionBadgeTarget target : Promotion.PromotionBadgeTarget.values()) {
            long time = 0;
            try {
                time = Long.parseLong(Property.getInstance().getValue(target.getPromotionKey(), "0"));
            } catch (NumberFormatException e) {
                LoggerImpl.wB(Promotion.TAG, "bad " + target.getPromotionKey());
            }
            timeRequested.put(target.getValue(), time);
        }
        PromotionNetwork.badge(timeRequested, additionalInfo, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                // As in getViewInfo, the answer is parsed on the HttpClient thread and only the
                // parsed object crosses to the main thread.
                final PromotionNetwork.ResponseBadge badge = new PromotionNetwork.ResponseBadge(response);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onReceiveInfo(badge.result, badge.badgeList);
                        }
                    }
                });
            }
        });
    }

    public void getAppInvitationData(final Promotion.AppInvitationDataListener listener) {
        PromotionNetwork.appInvitation(additionalInfo, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                // The listener gets whatever ResponseAppInvitation parsed, success or failure,
                // always on the main thread.
                final PromotionNetwork.ResponseAppInvitation invitation = new PromotionNetwork.ResponseAppInvitation(response);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onAppInvitationData(invitation.result, invitation.appInvitationData);
                        }
                    }
                });
            }
        });
    }

    /**
     * title and description are the invite message and link. With neither the dialog answers a
     * failure at once and is not shown.
     */
    public void showUAShare(String title, String description, Promotion.PromotionShareListener listener) {
        PromotionUAShareDialog dialog = new PromotionUAShareDialog(title, description, listener);
        // TextUtils.isEmpty is true for null and "", so the dialog shows when at least one of the
        // two has text.
        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(description)) {
            dialog.show();
        }
    }

    public void setAdditionalInfo(String text) {
        this.additionalInfo = text;
    }

    /**
     * Never null: Promotion.setEngagementReady logs the result.
     * Becoming ready runs the engagement events that waited.
     */
    public ResultAPI setEngagementReady(boolean bReady) {
        // Only the copy is taken under the lock; the events run outside it, so the lock is not
        // held while they are posted.
        ArrayList<UserEngagementEvent> events;
        synchronized (pendingEvents) {
            engagementReady = bReady;
            // Becoming not ready keeps any queued events; later deep links queue again until the
            // next ready call.
            if (!bReady) {
                return new ResultAPI();
            }
            events = new ArrayList<>(pendingEvents);
            pendingEvents.clear();
        }
        // Each queued event is posted in arrival order, so they run on the main thread one after
        // another in that order.
        for (UserEngagementEvent event : events) {
            runEngagement(event);
        }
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
        // Any uri that parse does not turn into an event answers false, so the caller keeps it.
        UserEngagementEvent event = UserEngagementEvent.parse(uri);
        if (event == null) {
            return false;
        }
        // Checking readiness and queueing under one lock means an event is either queued before a
        // ready call drains the queue, or sees ready and runs.
        synchronized (pendingEvents) {
            if (!engagementReady) {
                LoggerImpl.iB(Promotion.TAG, "engagement queued until ready: " + uri);
                pendingEvents.add(event);
                return true;
            }
        }
        // Returns true as soon as the event is posted; its work happens later on the main thread.
        runEngagement(event);
        return true;
    }

    // HiveActivity lifecycle

    public void onResume(Activity activity) {
        // Asks only while the state is UNKNOWN and a player is signed in; a failed answer leaves
        // it UNKNOWN, so the next resume asks again.
        if (offerwallState == Promotion.OfferwallState.UNKNOWN && AuthV4Impl.getInstance().getPlayerInfo() != null) {
            PromotionNetwork.offerwallState(additionalInfo, new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                    PromotionNetwork.ResponseOfferwallState state = new PromotionNetwork.ResponseOfferwallState(response);
                    if (state.result.isSuccess()) {
                        offerwallState = state.state;
                    }
                }
            });
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * Called on configuration and multi-window changes.
     */
    public void resizePromotionView() {
        // Both dialogs are resized when set; either may be null on its own.
        if (promotionDialog != null) {
            promotionDialog.resize();
        }
        if (promotionOfferwallDialog != null) {
            promotionOfferwallDialog.resize();
        }
    }

    /**
     * Any custom type other than VIEW, BOARD and SPOT maps to the DIRECT web view type.
     */
    private static String webviewType(Promotion.PromotionCustomType type) {
        switch (type) {
            case VIEW:
                return Promotion.PromotionWebviewType.CUSTOM_VIEW.getValue();
            case BOARD:
                return Promotion.PromotionWebviewType.CUSTOM_BOARD.getValue();
            case SPOT:
                return Promotion.PromotionWebviewType.SPOT.getValue();
            default:
                return Promotion.PromotionWebviewType.DIRECT.getValue();
        }
    }

    /**
     * Asks the server what the view shows, then opens it in HiveInternalActivity. The time of the
     * answer becomes the badge target's requested time.
     */
    private void showView(UrlManager.UrlKeys urlKey, String webviewType, String key, final Promotion.PromotionBadgeTarget target,
                          final boolean bShowAlways, final boolean isOfferwall, final Promotion.PromotionViewListener listener) {
        PromotionNetwork.init(urlKey, webviewType, key, additionalInfo, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                // The HttpClient result parameter is not read; ResponseInit takes its result from
                // the response.
                final PromotionNetwork.ResponseInit responseInit = new PromotionNetwork.ResponseInit(response);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the listener gets CLOSED and no activity is started, so no
                        // dialog listener is stored.
                        if (!responseInit.result.isSuccess()) {
                            viewCallback(listener, responseInit.result, Promotion.PromotionViewResultType.CLOSED);
                            return;
                        }
                        // The server time of this answer is saved as text under the target's key
                        // and written at once, so the next getBadgeInfo asks only for badges newer
                        // than this view; it is saved before the dialog opens.
                        if (target != null) {
                            Property.getInstance().setValue(target.getPromotionKey(), String.valueOf(responseInit.serverTime));
                            Property.getInstance().writeProperties();
                        }
                        PromotionDialog.PromotionDialogListener dialogListener = new PromotionDialog.PromotionDialogListener() {
                            @Override
                            public void onPromotionDialog(ResultAPI result, Promotion.PromotionViewResultType resultType) {
                                // Opening an offerwall proves it is available, so the state
                                // becomes ENABLED without another server call.
                                if (isOfferwall && resultType == Promotion.PromotionViewResultType.OPENED) {
                                    offerwallState = Promotion.OfferwallState.ENABLED;
                                }
                                viewCallback(listener, result, resultType);
                            }
                        };
                        // Each kind has one field; a later request of the same kind overwrites the
                        // listener stored by an earlier one.
                        if (isOfferwall) {
                            mPromotionDialogOfferwallListener = dialogListener;
                        } else {
                            mPromotionDialogListener = dialogListener;
                        }
                        Activity activity = HiveActivity.getRecentActivity();
                        Intent intent = new Intent(activity, HiveInternalActivity.class);
                        // The action string tells HiveInternalActivity which of the two dialogs to
                        // open and therefore which listener field to use.
                        intent.setAction(isOfferwall ? "PromotionOfferwall" : "PromotionDialog");
                        // The raw JSON of the init answer and the show-always flag are passed as
                        // extras, since the dialog is built inside HiveInternalActivity.
                        intent.putExtra("responseInit", responseInit.originalJsonString);
                        intent.putExtra("bShowAlways", bShowAlways);
                        activity.startActivity(intent);
                    }
                });
            }
        });
    }

    private static void viewCallback(Promotion.PromotionViewListener listener, ResultAPI result, Promotion.PromotionViewResultType resultType) {
        // Every result is logged, even when the listener is null.
        LoggerImpl.iB(Promotion.TAG, "onPromotionView " + resultType + " " + result);
        if (listener != null) {
            listener.onPromotionView(result, resultType);
        }
    }

    /**
     * Runs one engagement event on the main thread: EVENT_TYPE BEGIN, the event's type START, its
     * work (promotion view, offerwall, coupon; the game does the rest), its type END and
     * EVENT_TYPE FINISH.
     */
    private void runEngagement(final UserEngagementEvent event) {
        // Posted even when already on the main thread, so the event runs after the current caller
        // returns.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                LoggerImpl.iB(Promotion.TAG, "engagement " + event.type + " " + event.uri);
                // Set before any callback, so the parameters are already stored when the game
                // receives BEGIN.
                UserEngagementEvent.setPendingParameters(event.params);
                JSONObject uriInfo = new JSONObject();
                try {
                    uriInfo.put("uri", event.uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                engagementCallback(new ResultAPI(), Promotion.EngagementEventType.EVENT_TYPE, Promotion.EngagementEventState.BEGIN, uriInfo);
                engagementCallback(new ResultAPI(), event.type, Promotion.EngagementEventState.START, event.params);

                // Only CLOSED ends the event; OPENED and other results are ignored, so END and
                // FINISH follow the closing of the view.
                Promotion.PromotionViewListener viewListener = new Promotion.PromotionViewListener() {
                    @Override
                    public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType resultType) {
                        if (resultType == Promotion.PromotionViewResultType.CLOSED) {
                            endEngagement(event, result, event.params);
                        }
                    }
                };
                switch (event.type) {
                    case PROMOTION_VIEW:
                        // The view is forced (true); if the "type" parameter yields a null view
                        // type, showPromotion answers CLOSED with an invalid-parameter result and
                        // the event ends with that failure.
                        showPromotion(Promotion.PromotionViewType.get(event.params.optString("type")), true, viewListener);
                        break;
                    case OFFERWALL_VIEW:
                        showOfferwall(viewListener);
                        break;
                    case COUPON:
                        PromotionNetwork.coupon(event.params, additionalInfo, new HttpClient.HttpRequestListener() {
                            @Override
                            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                                final PromotionNetwork.Response coupon = new PromotionNetwork.Response(response);
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        JSONObject params = event.params;
                                        // On success with a "coupon" object, END carries that
                                        // object; otherwise it carries the event's own parameters
                                        // with the server's result.
                                        if (coupon.result.isSuccess() && coupon.jsonObject.optJSONObject("coupon") != null) {
                                            params = coupon.jsonObject.optJSONObject("coupon");
                                        }
                                        endEngagement(event, coupon.result, params);
                                    }
                                });
                            }
                        });
                        break;
                    default:
                        // Other event types end at once with success; the game does their work
                        // from the START parameters.
                        endEngagement(event, new ResultAPI(), event.params);
                        break;
                }
            }
        });
    }

    private void endEngagement(UserEngagementEvent event, ResultAPI result, JSONObject params) {
        // END carries the event's own type and params; FINISH carries the uri, and both use the
        // same result.
        engagementCallback(result, event.type, Promotion.EngagementEventState.END, params);
        JSONObject uriInfo = new JSONObject();
        try {
            uriInfo.put("uri", event.uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        engagementCallback(result, Promotion.EngagementEventType.EVENT_TYPE, Promotion.EngagementEventState.FINISH, uriInfo);
    }

    private void engagementCallback(ResultAPI result, Promotion.EngagementEventType type, Promotion.EngagementEventState state, JSONObject params) {
        LoggerImpl.iB(Promotion.TAG, "onEngagement " + type + " " + state + " " + result + " " + params);
        // With no listener the event is only logged.
        if (engagementListener != null) {
            engagementListener.onEngagement(result, type, state, params);
        }
    }
}
