/*
 * Robolectric tests that drive the Auth and SocialHive plugin through the Host bridge against the
 * stub game server. setUp resets AuthImpl and initializes Auth; auth and social each clear the
 * collected replies before a call so that host.reply returns that call's answer. One test switches
 * between two guest accounts to check profiles, friends, messages and badge counts, another checks
 * invalid parameters, and the last checks the Hive dialog's WebView, cookies, link handling and
 * its answers on close and on a load error.
 */
package com.galvivo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.galvivo.example.Host;
import com.galvivo.impl.AuthImpl;
import com.galvivo.impl.social.SocialDialog;
import com.galvivo.stubserver.GameServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** Hive social: profiles, friends, messages and the badge between two signed-in users; the Hive dialog. */
@RunWith(RobolectricTestRunner.class)
public class SocialHiveTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        AuthImpl.getInstance().reset();
        auth("initialize", "");
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    private JSONObject auth(String method, String params) throws Exception {
        // Clearing first keeps host.reply from returning an earlier answer with the same method
        // name.
        host.engine.replies.clear();
        host.call("{\"class\":\"Auth\",\"method\":\"" + method + "\",\"targetObject\":\"Game\"" + params + "}");
        return host.reply(method);
    }

    private JSONObject social(String method, String params) throws Exception {
        host.engine.replies.clear();
        host.call("{\"class\":\"SocialHive\",\"method\":\"" + method + "\",\"targetObject\":\"Game\"" + params + "}");
        return host.reply(method);
    }

    /**
     * The tests read 0 as success, -1 as an invalid parameter, -99 as refused by the social server
     * and -5 as a failed page load.
     */
    private static int errorCode(JSONObject reply) throws Exception {
        return reply.getJSONObject("resultAPI").getInt("errorCode");
    }

    /**
     * Breadth-first search from the decor view: children are appended while the index walks the
     * growing list, and the first WebView found is returned, or null if there is none.
     */
    private static WebView webView(Dialog dialog) {
        ArrayList<View> views = new ArrayList<>();
        views.add(dialog.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v instanceof WebView) return (WebView) v;
            if (v instanceof ViewGroup) for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) views.add(((ViewGroup) v).getChildAt(j));
        }
        return null;
    }

    @Test
    public void twoUsersExchangeAMessageAndTheBadgeCountsIt() throws Exception {
        // Nobody signed in: the social server refuses.
        assertEquals(-99, errorCode(social("getMyProfile", "")));

        // Each guest login creates a new account and makes it current; its vid and uid are kept to
        // address it later.
        JSONObject bob = auth("login", ",\"loginType\":\"GUEST\"").getJSONObject("currentAccount");
        JSONObject profile = social("setMyProfile", ",\"comment\":\"hello from bob\"").getJSONArray("profileList").getJSONObject(0);
        assertEquals("hello from bob", profile.getString("comment"));
        JSONObject me = social("getMyProfile", "").getJSONArray("profileList").getJSONObject(0);
        assertEquals(bob.getString("vid"), me.getString("vid"));
        assertEquals(bob.getString("uid"), me.getString("uid"));

        // Alice signs in and writes to Bob, then invites him.
        JSONObject alice = auth("login", ",\"loginType\":\"GUEST\"").getJSONObject("currentAccount");
        JSONArray found = social("getProfiles", ",\"vidList\":[\"" + bob.getString("vid") + "\"]").getJSONArray("profileList");
        assertEquals("hello from bob", found.getJSONObject(0).getString("comment"));
        // An unknown vid is refused by the server (-99), while a message to an unknown uid below
        // fails as an invalid parameter (-1).
        assertEquals(-99, errorCode(social("getProfiles", ",\"vidList\":[\"424242\"]")));
        assertEquals(0, errorCode(social("sendMessage", ",\"messageContent\":{\"uid\":\"" + bob.getString("uid") + "\",\"message\":\"hi bob\",\"usePush\":false}")));
        assertEquals(0, errorCode(social("sendInvitationMessage", ",\"inviteContents\":{\"uid\":\"" + bob.getString("uid") + "\",\"message\":\"play with me\"}")));
        assertEquals(-1, errorCode(social("sendMessage", ",\"messageContent\":{\"uid\":\"nobody\",\"message\":\"?\"}")));
        // Alice's own badge stays 0; the messages she sent count only for Bob.
        assertEquals(0, social("getBadgeInfo", "").getJSONObject("socialBadge").getInt("messageCount"));

        // After the message and invitation, Bob is listed as an in-game friend of Alice and once
        // among the invited.
        JSONArray friends = social("getFriends", ",\"friendType\":\"IN_GAME\"").getJSONArray("profileList");
        assertEquals(bob.getString("uid"), friends.getJSONObject(0).getString("uid"));
        assertEquals(0, social("getFriends", ",\"friendType\":\"OUT_GAME\"").getJSONArray("profileList").length());
        assertEquals(1, social("getFriends", ",\"friendType\":\"INVITED\"").getJSONArray("profileList").length());

        // Bob again: both messages are unread.
        auth("bindLogin", ",\"selectedVid\":\"" + bob.getString("vid") + "\"");
        // Both the message and the invitation count as unread.
        assertEquals(2, social("getBadgeInfo", "").getJSONObject("socialBadge").getInt("messageCount"));
        assertEquals(alice.getString("uid"), social("getFriends", ",\"friendType\":\"ALL_GAME\"").getJSONArray("profileList").getJSONObject(0).getString("uid"));

        // A server that leaves out an empty user list: no friends.
        host.server.on("sc_fri_api_cn", "/friends/other", r -> GameServer.Response.json(new JSONObject().put("error_code", 0).put("error_msg", "")));
        JSONObject none = social("getFriends", ",\"friendType\":\"OUT_GAME\"");
        assertEquals(0, errorCode(none));
        assertEquals(0, none.getJSONArray("profileList").length());
    }

    @Test
    public void missingOrUnknownTypeAnswersInvalidParameter() throws Exception {
        // Harmless mistakes: the request alone fails, with an answer.
        assertEquals(-1, errorCode(social("getFriends", "")));
        assertEquals(-1, errorCode(social("showHiveDialog", ",\"hiveDialogType\":\"abc\"")));
    }

    @Test
    public void hiveDialogShowsTheSocialPageWithTheCookiesAndAnswersWhenClosed() throws Exception {
        String vid = auth("login", ",\"loginType\":\"GUEST\"").getJSONObject("currentAccount").getString("vid");
        // No answer arrives while the dialog is open; the answer comes only when it closes.
        assertNull(social("showHiveDialog", ",\"hiveDialogType\":\"USER\",\"vid\":\"" + vid + "\""));
        Activity internal = host.top();
        // The dialog is hosted by an internal activity started with the action "ShowHiveDialog".
        assertEquals("ShowHiveDialog", internal.getIntent().getAction());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SocialDialog && dialog.isShowing());
        WebView webView = webView(dialog);
        assertEquals(host.server.url("sc_web") + "/user?vid=" + vid, shadowOf(webView).getLastLoadedUrl());
        // The social cookies are set on the social domain before loading, including
        // platform=android.
        assertTrue(CookieManager.getInstance().getCookie("https://social.example").contains("platform=android"));
        // Links inside the social web stay in the page; the close link ends it.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, host.server.url("sc_web") + "/home"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "hivesocial://close"));
        host.settle();
        assertEquals(0, errorCode(host.reply("showHiveDialog")));
        // Closing also finishes the internal activity.
        assertTrue(internal.isFinishing() || internal.isDestroyed());

        // INQUIRY goes to the customer center; a page that fails to load answers the error.
        social("showHiveDialog", ",\"hiveDialogType\":\"INQUIRY\"");
        webView = webView(ShadowDialog.getLatestDialog());
        assertEquals(host.server.url("customer_center"), shadowOf(webView).getLastLoadedUrl());
        // Reporting error -2 for the main page makes the dialog answer -5.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup failed", host.server.url("customer_center"));
        host.settle();
        assertEquals(-5, errorCode(host.reply("showHiveDialog")));
    }
}
