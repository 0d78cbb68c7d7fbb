/*
 * Drives the Promotion plugin through JSON requests to Host: news and custom-content dialogs built
 * on WebViews, the offerwall, exit and native review, view info, badges and invitation data
 * fetched from the server, the UA share dialog, and engagement URIs. setUp resets the AuthV4,
 * Property and PromotionImpl singletons, which carry state from one test to the next within the
 * JVM. Every reply is appended to host.engine.replies; a test records the list's size before a
 * step and reads only later replies through events or engagements, which reduce each reply to a
 * short string. Dialogs come from ShadowDialog and are searched recursively for their WebView or
 * CheckBox, whose clients are then called directly to simulate page loads and interwork links.
 */
package com.galvivo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Property;
import com.galvivo.example.Host;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.PromotionImpl;
import com.galvivo.impl.promotion.PromotionDialog;
import com.galvivo.impl.promotion.PromotionUAShareDialog;
import com.galvivo.impl.userengagement.UserEngagementEvent;
import com.galvivo.stubserver.GameServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Promotion: views, custom contents, offerwall, exit, review, info, UA share, engagement (through plugin.Promotion). */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

    /**
     * A new Host per test; tearDown stops its server.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The SDK's singletons outlive a test in this JVM: start signed out, not ready, nothing hidden.
        AuthV4Impl.getInstance().reset();
        // An empty player info JSON, so the test starts without a stored player.
        Property.getInstance().setValue("authv4.player_info_json", "");
        for (Promotion.PromotionBadgeTarget target : Promotion.PromotionBadgeTarget.values()) {
            // Every badge target's promotion key is set back to the same "0", so badges marked in
            // an earlier test do not carry over.
            Property.getInstance().setValue(target.getPromotionKey(), "0");
        }
        // Clears the stored "don't show today" choice, so news hidden by an earlier test shows
        // again.
        Property.getInstance().setValue("promotion.hide_today_news_", "");
        PromotionImpl.getInstance().setEngagementReady(false);
        PromotionImpl.getInstance().setAdditionalInfo(null);
        // Lets anything posted by the resets above run before the test sends requests.
        host.settle();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    /** A plugin request; waits a little for an asynchronous reply. */
    private void call(String cls, String method, String params) throws Exception {
        // Polls up to 30 settle rounds until the reply count grows. No reply after that is not an
        // error here; the caller's next assertion fails instead.
        int before = host.engine.replies.size();
        request(cls, method, params);
        for (int i = 0; i < 30 && host.engine.replies.size() == before; i++) {
            host.settle();
        }
    }

    /** A plugin request that answers nothing yet. */
    private void request(String cls, String method, String params) throws Exception {
        // params must be empty or start with a comma, because they are spliced after the
        // targetObject field without escaping.
        host.call("{\"class\":\"" + cls + "\",\"method\":\"" + method + "\",\"targetObject\":\"Game\"" + params + "}");
    }

    private void signIn() throws Exception {
        call("AuthV4", "setup", "");
        call("AuthV4", "signIn", ",\"providerType\":\"GUEST\"");
        // The player info read back confirms the guest sign-in before the test continues.
        assertNotNull(AuthV4Impl.getInstance().getPlayerInfo());
    }

    /** The replies of a method since the given count, as "EVENT:errorCode" strings. */
    private List<String> events(String method, int since) throws Exception {
        // For example, a showPromotion reply with promotionEventType OPEN and errorCode 0 becomes
        // "OPEN:0"; a reply with no event type gives ":0", because optString returns an empty
        // string for a missing key.
        List<String> events = new ArrayList<>();
        // since must not exceed the current reply count, or subList throws.
        for (String reply : host.engine.replies.subList(since, host.engine.replies.size())) {
            JSONObject json = new JSONObject(reply);
            if (method.equals(json.optString("method"))) {
                events.add(json.optString("promotionEventType") + ":" + json.getJSONObject("resultAPI").getInt("errorCode"));
            }
        }
        return events;
    }

    private PromotionDialog shownDialog() {
        // Only the most recent dialog is checked: it must be a PromotionDialog and still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PromotionDialog);
        assertTrue(dialog.isShowing());
        return (PromotionDialog) dialog;
    }

    /**
     * A depth-first search that returns the first WebView in child order, or null when the tree
     * has none.
     */
    private static WebView webViewOf(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webViewOf(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void clickClose(Dialog dialog) {
        // The close button's id is looked up by resource name in the dialog's package; settle then
        // delivers the close reply.
        dialog.findViewById(dialog.getContext().getResources().getIdentifier("promotion_btn_close", "id", dialog.getContext().getPackageName())).performClick();
        host.settle();
    }

    @Test
    public void showPromotionOpensTheNewsAndHidesItForTodayUnlessForced() throws Exception {
        signIn();
        int since = host.engine.replies.size();
        call("Promotion", "showPromotion", ",\"promotionType\":\"news\",\"isForced\":false");
        // showPromotion starts a HiveInternalActivity whose intent action names the dialog type.
        assertEquals("PromotionDialog", host.top().getIntent().getAction());
        assertTrue(host.top() instanceof HiveInternalActivity);
        PromotionDialog dialog = shownDialog();
        String url = shadowOf(webViewOf(dialog.getWindow().getDecorView())).getLastLoadedUrl();
        // The loaded page is the new_pmtn server's view of type news; only the prefix is compared.
        assertTrue(url, url.startsWith(host.server.url("new_pmtn") + "/view?type=news"));
        assertEquals(List.of("OPEN:0"), events("showPromotion", since));

        // "Don't show again today", then close: the activity finishes.
        CheckBox hideToday = findCheckBox(dialog.getWindow().getDecorView());
        hideToday.setChecked(true);
        Activity internal = host.top();
        clickClose(dialog);
        // Either state is accepted, since the activity may still be finishing or already destroyed
        // when the check runs.
        assertTrue(internal.isFinishing() || internal.isDestroyed());
        assertEquals(List.of("OPEN:0", "CLOSE:0"), events("showPromotion", since));

        since = host.engine.replies.size();
        call("Promotion", "showPromotion", ",\"promotionType\":\"news\",\"isForced\":false");
        // The news is hidden for today, so an unforced request closes at once with -1 and opens
        // nothing.
        assertEquals(List.of("CLOSE:-1"), events("showPromotion", since));
        call("Promotion", "showPromotion", ",\"promotionType\":\"news\",\"isForced\":true");
        // since was not moved, so the forced request's OPEN follows the earlier CLOSE:-1 in the
        // same list.
        assertEquals(List.of("CLOSE:-1", "OPEN:0"), events("showPromotion", since));
        // Closes the forced dialog so it does not remain showing.
        clickClose(shownDialog());
    }

    /**
     * The same depth-first search as webViewOf; the first CheckBox found is taken as the "don't
     * show today" box.
     */
    private static CheckBox findCheckBox(View view) {
        if (view instanceof CheckBox) return (CheckBox) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckBox found = findCheckBox(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void showCustomContentsPlaysAVideoResizesAndAnswersAnUnknownKey() throws Exception {
        signIn();
        int since = host.engine.replies.size();
        call("Promotion", "showCustomContents", ",\"customType\":\"view\",\"contentsKey\":\"trailer\"");
        PromotionDialog dialog = shownDialog();
        // A custom content view has no "don't show today" box.
        assertNull(findCheckBox(dialog.getWindow().getDecorView()));
        WebView webView = webViewOf(dialog.getWindow().getDecorView());
        String videoUrl = shadowOf(webView).getLastLoadedUrl();
        assertEquals(host.server.url("new_pmtn") + "/video?key=trailer", videoUrl);

        // The video page loaded: playback starts. Rotation resizes the dialog to the new screen.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, videoUrl);
        // Switches to an 800 by 400 dp landscape screen; the new configuration is then forwarded
        // through HiveActivity.
        RuntimeEnvironment.setQualifiers("w800dp-h400dp-land");
        HiveActivity.onConfigurationChanged(host.top(), host.top().getResources().getConfiguration());
        // After rotation the dialog's width equals the full screen width in pixels.
        assertEquals(host.top().getResources().getDisplayMetrics().widthPixels, dialog.getWindow().getAttributes().width);

        // The player's close button ends the playback and the view.
        View close = dialog.findViewById(dialog.getContext().getResources().getIdentifier("iv_close_button", "id", dialog.getContext().getPackageName()));
        long now = SystemClock.uptimeMillis();
        // The close is sent as a touch-up event at (5, 5), with the same down time and event time,
        // rather than as a click.
        close.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        host.settle();
        // A full playback cycle yields exactly these four events, in this order.
        assertEquals(List.of("OPEN:0", "START_PLAYBACK:0", "FINISH_PLAYBACK:0", "CLOSE:0"), events("showCustomContents", since));

        since = host.engine.replies.size();
        Activity before = host.top();
        call("Promotion", "showCustomContents", ",\"customType\":\"view\",\"contentsKey\":\"no-such-key\"");
        assertEquals(List.of("CLOSE:-1"), events("showCustomContents", since));
        // An unknown key answers CLOSE:-1 and leaves the same activity on top, so no dialog
        // activity was started.
        assertSame(before, host.top());
    }

    @Test
    public void offerwallExitAndReviewNeedASignedInPlayerThenAnswer() throws Exception {
        int since = host.engine.replies.size();
        call("Promotion", "showOfferwall", "");
        call("Promotion", "showExit", "");
        // Before sign-in both requests close at once with -9.
        assertEquals(List.of("CLOSE:-9"), events("showOfferwall", since));
        assertEquals(List.of("CLOSE:-9"), events("showExit", since));

        signIn();
        since = host.engine.replies.size();
        call("Promotion", "showOfferwall", "");
        assertEquals("PromotionOfferwall", host.top().getIntent().getAction());
        PromotionDialog dialog = shownDialog();
        WebView webView = webViewOf(dialog.getWindow().getDecorView());
        // The client takes over the interwork close link, returning true, and that link closes the
        // offerwall.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "interwork://promotion/close"));
        host.settle();
        assertEquals(List.of("OPEN:0", "CLOSE:0"), events("showOfferwall", since));
        // host.call returns the synchronous reply text, read here as the offerwall state.
        assertEquals("ENABLED", new JSONObject(host.call("{\"class\":\"Promotion\",\"method\":\"getOfferwallState\",\"targetObject\":\"Game\"}")).getString("offerwallState"));

        call("Promotion", "showExit", "");
        dialog = shownDialog();
        webView = webViewOf(dialog.getWindow().getDecorView());
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("type=exit"));
        // The exit link yields EXIT followed by CLOSE.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "interwork://promotion/exit");
        host.settle();
        assertEquals(List.of("OPEN:0", "EXIT:0", "CLOSE:0"), events("showExit", since));

        host.plugin.callNative("{\"class\":\"Promotion\",\"method\":\"showNativeReview\",\"targetObject\":\"Game\"}");
        // Idling the main looper runs the posted review step, which starts the store activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page opened is the market details URI for the game's own package.
        assertEquals(Uri.parse("market://details?id=" + host.game.get().getPackageName()), store.getData());
    }

    @Test
    public void viewInfoBadgesAndInvitationComeFromTheServerWithTheAdditionalInfo() throws Exception {
        signIn();
        // Sent with request, since setAdditionalInfo answers nothing; its value travels under the
        // key setAdditionalInfo.
        request("Promotion", "setAdditionalInfo", ",\"setAdditionalInfo\":\"server=7\"");
        call("Promotion", "getViewInfo", ",\"customType\":\"board\",\"contentsKey\":\"board\"");
        JSONArray info = host.reply("getViewInfo").getJSONArray("viewInfoList");
        assertEquals(1, info.length());
        assertTrue(info.getJSONObject(0).getString("url").endsWith("/view?type=custom_board&key=board"));
        // The additional info set above reaches the server as additional_info in the viewinfo
        // request.
        assertEquals("server=7", host.server.received("new_pmtn", "/viewinfo").get(0).json().getString("additional_info"));
        call("Promotion", "getViewInfo", ",\"customType\":\"board\",\"contentsKey\":\"nothing\"");
        // An unknown key answers -1 with an empty list rather than an error without a list.
        assertEquals(-1, host.reply("getViewInfo").getJSONObject("resultAPI").getInt("errorCode"));
        assertEquals(0, host.reply("getViewInfo").getJSONArray("viewInfoList").length());

        // Every target has news; once the news view was requested, its badge goes.
        call("Promotion", "getBadgeInfo", "");
        // Targets are lowercased and sorted, and duplicates are kept, so customview appears twice.
        assertEquals("[customboard, customview, customview, news, notice]", badgeTargets());
        // Opening the news, forced so it shows regardless of the "don't show today" state, then
        // closing it makes its badge disappear from the next getBadgeInfo.
        call("Promotion", "showPromotion", ",\"promotionType\":\"news\",\"isForced\":true");
        clickClose(shownDialog());
        call("Promotion", "getBadgeInfo", "");
        assertEquals("[customboard, customview, customview, notice]", badgeTargets());

        call("Promotion", "getAppInvitationData", "");
        JSONObject data = host.reply("getAppInvitationData").getJSONObject("appInvitationData");
        long playerId = AuthV4Impl.getInstance().getPlayerInfo().playerId;
        String link = data.getString("inviteCommonLink");
        // The invitation link ends with the signed-in player's id.
        assertTrue(link, link.endsWith("/" + playerId));
        StringBuilder hex = new StringBuilder();
        // qrcode is expected to be the link's UTF-8 bytes in two-digit lowercase hex; for example,
        // the character "/" adds "2f".
        for (byte b : link.getBytes("UTF-8")) hex.append(String.format("%02x", b));
        assertEquals(hex.toString(), data.getString("qrcode"));
        assertEquals(1, data.getJSONArray("eachCampaignList").length());
        assertEquals(5, data.getJSONArray("stageCampaignList").getJSONObject(0).getInt("goalTotal"));
    }

    private String badgeTargets() throws Exception {
        JSONArray badges = host.reply("getBadgeInfo").getJSONArray("badgeInfoList");
        List<String> targets = new ArrayList<>();
        for (int i = 0; i < badges.length(); i++) targets.add(badges.getJSONObject(i).getString("target").toLowerCase());
        // A null comparator sorts the strings in natural order, so the comparison does not depend
        // on the server's order.
        targets.sort(null);
        return targets.toString();
    }

    @Test
    public void uaShareOffersTheLinkAndAnswersWhenClosed() throws Exception {
        int since = host.engine.replies.size();
        // Sent before any sign-in, with request, because the share dialog answers only when it is
        // closed.
        request("Promotion", "showUAShare", ",\"inviteMessage\":\"Join me\",\"inviteLink\":\"https://invite.example/1\"");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PromotionUAShareDialog);
        Context context = dialog.getContext();
        LinearLayout row1 = dialog.findViewById(context.getResources().getIdentifier("promotion_ua_share_bottom_body_row1", "id", context.getPackageName()));
        // No share app is installed: URL and SMS only.
        assertEquals(2, row1.getChildCount());
        View urlButton = row1.getChildAt(0).findViewById(context.getResources().getIdentifier("promotion_ua_share_button", "id", context.getPackageName()));
        // Tapping the URL entry copies the message and the link to the clipboard.
        urlButton.performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Join me\nhttps://invite.example/1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying the link sends no reply.
        assertTrue(events("showUAShare", since).isEmpty());

        dialog.findViewById(context.getResources().getIdentifier("promotion_ua_share_btn_close", "id", context.getPackageName())).performClick();
        host.settle();
        // Closing sends one reply with no event type and error code 0.
        assertEquals(List.of(":0"), events("showUAShare", since));

        call("Promotion", "showUAShare", ",\"inviteMessage\":\"\",\"inviteLink\":\"\"");
        // An empty message and link answer -1.
        assertEquals(List.of(":0", ":-1"), events("showUAShare", since));
        // No new dialog was shown for the empty request.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    /** The engagement replies since the given count, as "TYPE STATE errorCode". */
    private List<String> engagements(int since) throws Exception {
        // For example, a reply of type COUPON, state END and error code 0 becomes "COUPON END 0".
        List<String> list = new ArrayList<>();
        for (String reply : host.engine.replies.subList(since, host.engine.replies.size())) {
            JSONObject json = new JSONObject(reply);
            if ("setEngagementHandler".equals(json.optString("method"))) {
                list.add(json.getString("engagementEventType") + " " + json.getString("engagementEventState") + " " + json.getJSONObject("resultAPI").getInt("errorCode"));
            }
        }
        return list;
    }

    @Test
    public void engagementUrisWaitForReadinessThenRedeemACouponOnce() throws Exception {
        // The handler is registered before sign-in, and this request answers nothing by itself.
        request("Promotion", "setEngagementHandler", "");
        signIn();
        int since = host.engine.replies.size();
        Intent coupon = new Intent(Intent.ACTION_VIEW, Uri.parse("interwork://coupon/redeem?couponid=WELCOME"));
        // The coupon URI arrives as the data of a new intent delivered to the game activity.
        host.game.newIntent(coupon);
        host.settle();
        // Used here, so HiveActivity cleared it; nothing runs before the game is ready.
        assertNull(coupon.getData());
        assertTrue(engagements(since).isEmpty());

        call("Promotion", "setEngagementReady", ",\"isReady\":true");
        // Readiness releases the held coupon: a BEGIN/FINISH pair around the coupon's START and
        // END.
        assertEquals(List.of("EVENT_TYPE BEGIN 0", "COUPON START 0", "COUPON END 0", "EVENT_TYPE FINISH 0"), engagements(since));
        // The second-to-last reply is the COUPON END event, which carries the reward in its param.
        JSONObject end = new JSONObject(host.engine.replies.get(host.engine.replies.size() - 2));
        assertEquals("gem:100", end.getJSONObject("param").getString("reward"));

        // The same coupon again, through the "action" extra of the activity's intent on resume.
        since = host.engine.replies.size();
        host.game.get().getIntent().putExtra("action", "interwork://coupon/redeem?couponid=WELCOME");
        host.game.pause().resume();
        host.settle();
        // The action extra is removed once it is used.
        assertFalse(host.game.get().getIntent().hasExtra("action"));
        // The same coupon a second time fails with -1 at END and at FINISH, so it is redeemed only
        // once.
        assertEquals(List.of("EVENT_TYPE BEGIN 0", "COUPON START 0", "COUPON END -1", "EVENT_TYPE FINISH -1"), engagements(since));

        // A link that is no engagement stays in the intent.
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/coupon/redeem"));
        host.game.newIntent(other);
        host.settle();
        // A link without the interwork scheme is left in the intent.
        assertNotNull(other.getData());
    }

    @Test
    public void uriMappingToEngagementTypes() throws Exception {
        List<String> seen = new ArrayList<>();
        // Only START events are recorded, each as the type followed by its info.
        Promotion.setEngagementListener((result, type, state, info) -> {
            if (state == Promotion.EngagementEventState.START) seen.add(type + " " + info);
        });
        // Marked ready so the listener receives events without waiting.
        Promotion.setEngagementReady(true);
        String[] uris = {
                "interwork://iap/iapupdated",
                "interwork://iap/promote?marketpid=gem_100",
                "interwork://game/event?campaign=spring",
                "interwork://promotion/show?type=notice",
                "interwork://offerwall/show",
                "interwork://coupon/redeem?couponid=SPRING"};
        for (String uri : uris) {
            assertTrue(uri, PromotionImpl.getInstance().processURI(uri));
        }
        // Rejected: null, empty, another scheme, an unknown action, a URI without "//", and
        // promotion/close, which is not an engagement.
        for (String uri : new String[] {null, "", "https://example.com/iap/iapupdated", "interwork://iap/unknown",
                "interwork:iap/iapupdated", "other://game/event", "interwork://promotion/close"}) {
            assertFalse(uri, PromotionImpl.getInstance().processURI(uri));
        }
        // The listener calls are posted to the main looper, so idling it delivers them; each URI's
        // query parameters become the info JSON.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("IAP_UPDATED {}", "IAP_PROMOTE {\"marketpid\":\"gem_100\"}", "EVENT {\"campaign\":\"spring\"}",
                "PROMOTION_VIEW {\"type\":\"notice\"}", "OFFERWALL_VIEW {}", "COUPON {\"couponid\":\"SPRING\"}"), seen);

        // PlayStoreGPBL's purchase update reaches the game the same way.
        seen.clear();
        // A URI passed through an instance of the Promotion class reaches the listener in the same
        // form.
        new com.galvivo.Promotion().processURI("interwork://iap/iapupdated");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("IAP_UPDATED {}"), seen);

        // The parameters of the engagement being handled go with the next request only.
        JSONObjectCI request = new JSONObjectCI();
        request.put("campaign", "mine");
        request.put("uid", 1);
        PromotionImpl.getInstance().processURI("interwork://game/event?campaign=spring&source=push");
        shadowOf(Looper.getMainLooper()).idle();
        // Adds the handled event's query parameters to the given object and returns that same
        // object.
        assertSame(request, UserEngagementEvent.appendQueryParameters(request));
        // The request's own campaign value is kept over the event's "spring", while source is
        // added.
        assertEquals("mine", request.getString("campaign"));
        assertEquals("push", request.getString("source"));
        JSONObjectCI next = new JSONObjectCI();
        UserEngagementEvent.appendQueryParameters(next);
        // A second request gets nothing, since the parameters go with one request only.
        assertEquals(0, next.length());
        // The listener is static, so it is cleared before the next test runs.
        Promotion.setEngagementListener(null);
    }
}
