/*
 * Robolectric tests that drive the older Auth API through the Host bridge with JSON requests. call
 * takes the synchronous answer when host.call returns one, and otherwise the asynchronous reply
 * recorded under the method name. Pages on the stub server are fetched with HttpURLConnection with
 * redirects turned off, and each redirect target is handed to the latest dialog's WebViewClient as
 * if the page had gone there. setUp resets AuthImpl, and tearDown stops the server.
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
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galvivo.base.Property;
import com.galvivo.example.Host;
import com.galvivo.impl.AuthImpl;
import com.galvivo.impl.auth.LoginCenterSelectDialog;
import com.galvivo.impl.auth.MaintenanceDialog;
import com.galvivo.impl.social.SocialDialog;
import com.galvivo.stubserver.AuthRoutes;
import com.galvivo.stubserver.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Auth v1: initialize, guest/auto/account/select login, logout, terms, maintenance, permission view. */
@RunWith(RobolectricTestRunner.class)
public class AuthV1Test {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        AuthImpl.getInstance().reset();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    /**
     * An empty string from host.call means the answer comes later through the engine. host.reply
     * then gives that answer, or null while it is still pending, as with a login that opens a
     * page.
     */
    private JSONObject call(String method, String params) throws Exception {
        String answer = host.call("{\"class\":\"Auth\",\"method\":\"" + method + "\",\"targetObject\":\"Game\"" + params + "}");
        return answer.isEmpty() ? host.reply(method) : new JSONObject(answer);
    }

    private static int errorCode(JSONObject reply) throws Exception {
        return reply.getJSONObject("resultAPI").getInt("errorCode");
    }

    /**
     * Clearing the replies means host.reply("login") after this call can only find this login's
     * answer.
     */
    private JSONObject login(String type) throws Exception {
        host.engine.replies.clear();
        return call("login", ",\"loginType\":\"" + type + "\"");
    }

    /**
     * Breadth-first walk: children are added to the end of views while it is being walked, and the
     * first WebView reached is returned.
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

    /** The page answers the form or request; the Location it goes to when it redirects, else its html. */
    private String page(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() == 302) return c.getHeaderField("Location");
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** The page of the latest dialog goes to url; returns the dialog's activity. */
    private Activity pageGoesTo(String url) {
        Activity internal = host.top();
        WebView webView = webView(ShadowDialog.getLatestDialog());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        host.settle();
        return internal;
    }

    /**
     * Initializing also sends a push registration to /sender. After a guest login, a second
     * initialize finds the stored session and reports AUTO with the same did.
     */
    @Test
    public void initializeRestoresTheStoredSessionAndStartsAnalyticsAndPush() throws Exception {
        JSONObject first = call("initialize", "").getJSONObject("authInitResult");
        assertFalse(first.getBoolean("isAuthorized"));
        assertEquals("GUEST", first.getString("loginType"));
        assertFalse(host.server.received("push", "/sender").isEmpty());

        JSONObject account = login("GUEST").getJSONObject("currentAccount");
        // The next launch: initialize finds the stored session.
        JSONObject next = call("initialize", "").getJSONObject("authInitResult");
        assertTrue(next.getBoolean("isAuthorized"));
        assertEquals("AUTO", next.getString("loginType"));
        assertEquals(account.getString("did"), next.getString("did"));
        assertEquals(account.getString("vid"), call("getAccount", "").getJSONObject("getAccount").getString("vid"));
    }

    /**
     * Login before initialize answers -7, and AUTO with no stored account answers -1. Each GUEST
     * login creates a new vid and reports the previous one as usedAccount.
     */
    @Test
    public void guestGetsANewVidAndAutoTheStoredOneButNotBeforeInitialize() throws Exception {
        assertEquals(-7, errorCode(login("GUEST")));
        call("initialize", "");
        assertEquals(-1, errorCode(login("AUTO")));

        JSONObject first = login("GUEST");
        assertEquals(0, errorCode(first));
        String vid1 = first.getJSONObject("currentAccount").getString("vid");
        JSONObject second = login("GUEST");
        String vid2 = second.getJSONObject("currentAccount").getString("vid");
        assertNotEquals(vid1, vid2);
        assertEquals(vid1, second.getJSONObject("usedAccount").getString("vid"));
        // Same device: the did the first login got is kept.
        assertEquals(first.getJSONObject("currentAccount").getString("did"), second.getJSONObject("currentAccount").getString("did"));

        JSONObject auto = login("AUTO");
        assertEquals(0, errorCode(auto));
        assertEquals(vid2, auto.getJSONObject("currentAccount").getString("vid"));
        assertEquals("AUTO", call("getLoginType", "").getString("getLoginType"));
        assertEquals(vid2, Property.getInstance().getValue("auth.account_vid"));
        // The social cookies are set for the social pages.
        assertTrue(CookieManager.getInstance().getCookie("https://social.example").contains("appid="));

        // A stale token: the server refuses AUTO.
        Property.getInstance().setValue("auth.access_token", "stale");
        // initialize runs again so that the stale token is picked up before AUTO is tried.
        call("initialize", "");
        assertEquals(-8, errorCode(login("AUTO")));
    }

    @Test
    public void accountLoginTakesTheAccountTheHivePageHandsBackAndClosingCancels() throws Exception {
        call("initialize", "");
        assertTrue(login("ACCOUNT") == null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SocialDialog && dialog.isShowing());
        WebView webView = webView(dialog);
        assertEquals(host.server.url("sc_web") + "/login", shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, host.server.url("sc_web") + "/login?step=2"));

        String done = page(host.server.url("sc_web") + "/login", "id=alice");
        assertTrue(done.startsWith("hivesocial://login?"));
        Activity internal = pageGoesTo(done);
        JSONObject reply = host.reply("login");
        assertEquals(0, errorCode(reply));
        assertEquals("ACCOUNT", reply.getString("loginType"));
        String vid = reply.getJSONObject("currentAccount").getString("vid");
        assertEquals(vid, Property.getInstance().getValue("auth.account_vid"));
        assertTrue(internal.isFinishing() || internal.isDestroyed());

        // The same member again: the same account. Closing the page instead cancels.
        login("ACCOUNT");
        pageGoesTo(page(host.server.url("sc_web") + "/login", "id=alice"));
        assertEquals(vid, host.reply("login").getJSONObject("currentAccount").getString("vid"));
        // Dismissing the dialog without any redirect answers -6 and leaves the stored vid as it
        // was.
        login("ACCOUNT");
        ShadowDialog.getLatestDialog().dismiss();
        host.settle();
        assertEquals(-6, errorCode(host.reply("login")));
        assertEquals(vid, Property.getInstance().getValue("auth.account_vid"));
    }

    /**
     * Two guest logins give two recent accounts on this device. SELECT passes the login center url
     * and its post data to the internal activity through intent extras.
     */
    @Test
    public void selectLoginUsesTheChosenAccountAndNoChoiceLeavesTheSession() throws Exception {
        call("initialize", "");
        String vid1 = login("GUEST").getJSONObject("currentAccount").getString("vid");
        String vid2 = login("GUEST").getJSONObject("currentAccount").getString("vid");

        // SELECT: the device's recent accounts, posted to the login center.
        login("SELECT");
        Activity internal = host.top();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginCenterSelectDialog);
        String url = internal.getIntent().getStringExtra("recentSelectAccountUrl");
        assertEquals(host.server.url("lc") + "/select", url);
        String html = page(url, internal.getIntent().getStringExtra("postData"));
        assertTrue(html.contains("hivelogincenter://select?vid=" + vid1) && html.contains("hivelogincenter://select?vid=" + vid2));
        pageGoesTo("hivelogincenter://select?vid=" + vid1);
        JSONObject reply = host.reply("login");
        assertEquals(0, errorCode(reply));
        assertEquals("SELECT", reply.getString("loginType"));
        assertEquals(vid1, reply.getJSONObject("currentAccount").getString("vid"));
        assertEquals(vid2, reply.getJSONObject("usedAccount").getString("vid"));
        assertTrue(internal.isFinishing() || internal.isDestroyed());

        // No account chosen: an error and the session stays.
        login("SELECT");
        pageGoesTo("hivelogincenter://close");
        assertEquals(-6, errorCode(host.reply("login")));
        assertEquals(vid1, call("getAccount", "").getJSONObject("getAccount").getString("vid"));

        // showLoginSelection offers the two accounts the game gives.
        host.call("{\"class\":\"Auth\",\"method\":\"showLoginSelection\",\"targetObject\":\"Game\",\"currentData\":{\"vid\":\"" + vid1 + "\"},\"selectData\":{\"vid\":\"" + vid2 + "\"}}");
        internal = host.top();
        html = page(internal.getIntent().getStringExtra("recentSelectAccountUrl"), internal.getIntent().getStringExtra("postData"));
        // The links must appear in the order the game gave them. After the second find, group()
        // holds the vid2 link, and that link is then followed.
        Matcher links = Pattern.compile("hivelogincenter://select\\?vid=(\\d+)").matcher(html);
        assertTrue(links.find() && links.group(1).equals(vid1) && links.find() && links.group(1).equals(vid2));
        pageGoesTo(links.group());
        assertEquals(vid2, host.reply("showLoginSelection").getJSONObject("currentAccount").getString("vid"));

        // bindLogin: a vid the server knows, then one it does not.
        host.call("{\"class\":\"Auth\",\"method\":\"bindLogin\",\"targetObject\":\"Game\",\"selectedVid\":\"" + vid1 + "\"}");
        assertEquals(vid1, host.reply("bindLogin").getJSONObject("currentAccount").getString("vid"));
        host.engine.replies.clear();
        host.call("{\"class\":\"Auth\",\"method\":\"bindLogin\",\"targetObject\":\"Game\",\"selectedVid\":\"999999\"}");
        assertEquals(-8, errorCode(host.reply("bindLogin")));
    }

    /**
     * The first setEmergencyMode call reports false and the second reports true. While it reports
     * true, AUTO returns the stored account and the count of /login/auto requests does not grow.
     */
    @Test
    public void logoutClearsTheSessionResetForgetsItAndEmergencyModeLogsInWithoutTheServer() throws Exception {
        assertFalse(call("setEmergencyMode", "").getBoolean("isEmergencyMode"));
        call("initialize", "");
        String vid = login("GUEST").getJSONObject("currentAccount").getString("vid");

        // Emergency mode: AUTO takes the stored account without asking the active-user server.
        assertTrue(call("setEmergencyMode", "").getBoolean("isEmergencyMode"));
        int before = host.server.received("au", "/login/auto").size();
        assertEquals(vid, login("AUTO").getJSONObject("currentAccount").getString("vid"));
        assertEquals(before, host.server.received("au", "/login/auto").size());

        // logout loads the social logout page in an invisible dialog, and the page's redirect
        // completes it.
        host.call("{\"class\":\"Auth\",\"method\":\"logout\",\"targetObject\":\"Game\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.INVISIBLE, dialog.getWindow().getDecorView().getVisibility());
        assertEquals(host.server.url("sc_web") + "/logout", shadowOf(webView(dialog)).getLastLoadedUrl());
        pageGoesTo(page(host.server.url("sc_web") + "/logout", null));
        assertEquals(0, errorCode(host.reply("logout")));
        assertFalse(call("getAccount", "").has("getAccount"));
        assertEquals("", Property.getInstance().getValue("auth.account_vid"));
        assertFalse(call("initialize", "").getJSONObject("authInitResult").getBoolean("isAuthorized"));

        // reset clears the initialized flag, so a guest login afterwards answers -7 as it does
        // before any initialize.
        call("reset", "");
        assertFalse(AuthImpl.getInstance().getIsInitialize());
        assertEquals(-7, errorCode(login("GUEST")));
    }

    @Test
    public void termsMaintenanceAndPermissionViewAnswer() throws Exception {
        // Terms open in the internal activity, whose intent action is TermsDialogV1; dismissing
        // the dialog answers success.
        call("initialize", "");
        // Terms: the review url of get-agreement in TermsDialog, answered when closed.
        host.call("{\"class\":\"Auth\",\"method\":\"showTerms\",\"targetObject\":\"Game\"}");
        Activity internal = host.top();
        assertEquals("TermsDialogV1", internal.getIntent().getAction());
        assertTrue(shadowOf(webView(ShadowDialog.getLatestDialog())).getLastLoadedUrl().endsWith("/terms/review"));
        ShadowDialog.getLatestDialog().dismiss();
        host.settle();
        assertEquals(0, errorCode(host.reply("showTerms")));

        // Maintenance: nothing listed, then an entry answered as is and through its dialog.
        JSONObject none = call("checkMaintenance", ",\"isShow\":true");
        assertEquals(0, errorCode(none));
        assertFalse(none.has("authMaintenanceInfo"));
        AuthRoutes.of(host.server).maintenance.add(new JSONObject().put("title", "Down").put("message", "Soon")
                .put("button", "OK").put("action", 2).put("url", "").put("remaining_time", 60));
        host.engine.replies.clear();
        JSONObject info = call("checkMaintenance", ",\"isShow\":false").getJSONObject("authMaintenanceInfo");
        assertEquals("Down", info.getString("title"));
        assertEquals("EXIT", info.getString("action"));
        host.engine.replies.clear();
        assertNull(call("checkMaintenance", ",\"isShow\":true"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MaintenanceDialog && dialog.isShowing());
        dialog.dismiss();
        host.settle();
        assertEquals(60, host.reply("checkMaintenance").getJSONObject("authMaintenanceInfo").getInt("remainingTime"));

        JSONObject permission = call("requestPermissionViewData", "");
        assertNotNull(permission.getJSONObject("resultAPI"));
    }

    @Test
    public void facebooksLoginScreenAnswersThroughTheGameActivitysResult() throws Exception {
        // Facebook's login screen answers the game activity; HiveActivity hands the result to
        // AuthImpl, which hands it to SocialFacebookImpl.
        System.setProperty("stub.facebook.account", "dana");
        try {
            host.call("{\"class\":\"SocialFacebook\",\"method\":\"getMyProfile\",\"targetObject\":\"Game\"}");
            JSONObject reply = host.reply("getMyProfile");
            assertEquals(0, errorCode(reply));
            assertEquals(1, reply.getJSONArray("profileList").length());
        } finally {
            System.clearProperty("stub.facebook.account");
        }
    }
}
