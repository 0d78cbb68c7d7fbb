/*
 * Robolectric tests that drive AuthV4 through the Host bridge by sending JSON requests that name a
 * class, a method and a target object, then polling host.engine.replies for the asynchronous
 * answer. Each test first seeds the stub server's AuthRoutes with data such as maintenance
 * entries, blacklist records, members or an agreement requirement. Dialogs are found through
 * ShadowDialog, their view trees are searched for labelled TextViews and WebViews, and
 * WebViewClients are called directly to act out page navigation. setUp resets AuthV4Impl and
 * blanks the stored player info, and tearDown stops the stub server.
 */
package com.galvivo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galvivo.base.HttpClient;
import com.galvivo.base.Property;
import com.galvivo.example.Host;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.auth.MaintenanceDialog;
import com.galvivo.impl.authv4.AuthV4AgreementDialog;
import com.galvivo.impl.authv4.AuthV4Network;
import com.galvivo.impl.authv4.AuthV4Verifier;
import com.galvivo.impl.authv4.AuthV4WebViewDialog;
import com.galvivo.impl.authv4.ProfileNetwork;
import com.galvivo.stubserver.AuthRoutes;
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

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

/** AuthV4's dialogs and pages: maintenance, blacklist, terms, profile, Hive web login, agreement, permission view, profile upload, the device snapshot. */
@RunWith(RobolectricTestRunner.class)
public class AuthPagesTest {

    private Host host;
    private AuthRoutes server;

    /**
     * Reset happens before settle so that nothing left by an earlier test is still in AuthV4Impl
     * when the host finishes starting up.
     */
    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = AuthRoutes.of(host.server);
        AuthV4Impl.getInstance().reset();
        // Blanking the stored player info JSON means signIn in each test cannot reuse a player
        // stored by an earlier test.
        Property.getInstance().setValue("authv4.player_info_json", "");
        host.settle();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    /**
     * Clearing the replies first means a later reply(method) can only find the answer to this
     * request. params is pasted in after targetObject, so it must be empty or start with a comma;
     * for example ",\"isShow\":true" gives
     * {"class":"AuthV4","method":"checkMaintenance","targetObject":"Game","isShow":true}.
     */
    private void send(String method, String params) throws Exception {
        host.engine.replies.clear();
        host.call("{\"class\":\"AuthV4\",\"method\":\"" + method + "\",\"targetObject\":\"Game\"" + params + "}");
    }

    /** The reply to method, waiting out slow first runs (class loading under Robolectric). */
    private JSONObject answer(String method) throws Exception {
        // At most 30 settle rounds. If no reply has arrived by then, null is returned, and open
        // relies on that null.
        for (int i = 0; i < 30 && host.reply(method) == null; i++) host.settle();
        return host.reply(method);
    }

    /**
     * Use this only for requests that answer without a dialog; for ones that open a dialog, answer
     * would time out and return null.
     */
    private JSONObject call(String method, String params) throws Exception {
        send(method, params);
        return answer(method);
    }

    /** Sends a request that opens a dialog, and returns that dialog. */
    private Dialog open(String method, String params) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        send(method, params);
        for (int i = 0; i < 30 && ShadowDialog.getLatestDialog() == before; i++) host.settle();
        assertNull(host.reply(method));
        return ShadowDialog.getLatestDialog();
    }

    private static JSONObject result(JSONObject reply) throws Exception {
        return reply.getJSONObject("resultAPI");
    }

    /**
     * setup must succeed before signIn. The returned playerId is the key that blacklist and
     * profile data are stored under on the stub server.
     */
    private long signInGuest() throws Exception {
        assertEquals(0, result(call("setup", "")).getInt("errorCode"));
        JSONObject signIn = call("signIn", ",\"providerType\":\"GUEST\"");
        assertEquals(0, result(signIn).getInt("errorCode"));
        return signIn.getJSONObject("playerInfo").getLong("playerId");
    }

    /** The views of a dialog, in layout order. */
    private static ArrayList<View> views(View view, ArrayList<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    /**
     * Matches the whole displayed text exactly and returns the first hit or null; calling
     * performClick on a null result fails the test with a NullPointerException.
     */
    private static TextView text(Dialog dialog, String text) {
        for (View v : views(dialog.getWindow().getDecorView(), new ArrayList<>())) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        }
        return null;
    }

    /**
     * Returns the first WebView in preorder; these dialogs hold at most one.
     */
    private static WebView webView(Dialog dialog) {
        for (View v : views(dialog.getWindow().getDecorView(), new ArrayList<>())) {
            if (v instanceof WebView) return (WebView) v;
        }
        return null;
    }

    /**
     * The shadow application keeps a queue of started activities, so each call takes the next one
     * off that queue.
     */
    private static Intent nextOpenedUrl() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * remaining_time 3662 seconds is 1 h 1 min 2 s, shown as 01:01:02. After the main looper's
     * clock moves on 2 seconds the countdown shows 3660, that is 01:01:00. Action 1 with a url
     * opens that url in the browser.
     */
    @Test
    public void checkMaintenanceShowsTitleMessageCountdownAndItsOpenUrlButtonAnswers() throws Exception {
        server.maintenance.add(new JSONObject().put("title", "Maintenance").put("message", "Back soon")
                .put("button", "Notice").put("action", 1).put("url", "https://notice.example/1")
                .put("remaining_time", 3662).put("start_date", "2026-12-12 10:00").put("end_date", "2026-12-12 11:00"));
        assertEquals(0, result(call("setup", "")).getInt("errorCode"));

        Dialog dialog = open("checkMaintenance", ",\"isShow\":true");
        assertTrue(dialog instanceof MaintenanceDialog && dialog.isShowing());
        assertNotNull(text(dialog, "Maintenance"));
        assertNotNull(text(dialog, "Back soon"));
        assertNotNull(text(dialog, "Remaining time 01:01:02"));
        // Moving the main looper clock forward runs the countdown's delayed ticks without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(text(dialog, "Remaining time 01:01:00"));

        // The reply comes only after the button has opened the url and closed the dialog, and it
        // carries the maintenance list as the server sent it.
        text(dialog, "Notice").performClick();
        Intent opened = nextOpenedUrl();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://notice.example/1", opened.getDataString());
        host.settle();
        assertFalse(dialog.isShowing());
        JSONObject reply = answer("checkMaintenance");
        assertEquals(0, result(reply).getInt("errorCode"));
        assertEquals("Maintenance", reply.getJSONArray("AuthV4MaintenanceInfoList").getJSONObject(0).getString("title"));
    }

    /**
     * The blacklist is keyed by playerId, so a guest must be signed in first. The customer button
     * opens its link and keeps the dialog up; the exit button with category action 2 answers error
     * -12.
     */
    @Test
    public void blacklistDialogOpensTheCustomerLinkAndItsExitButtonAnswersTheMappedCode() throws Exception {
        long playerId = signInGuest();
        server.blacklist.put(playerId, new JSONObject().put("block_category_title", "Blocked")
                .put("block_msg", "Your account is blocked.").put("block_button", "Quit").put("block_category_action", 2)
                .put("customerButton", "Contact us").put("customerLink", "https://help.example/ask"));

        Dialog dialog = open("checkBlacklist", ",\"isShow\":true");
        assertNotNull(text(dialog, "Your account is blocked."));
        text(dialog, "Contact us").performClick();
        assertEquals("https://help.example/ask", nextOpenedUrl().getDataString());
        // The customer link must leave the dialog open so that the player can still press the exit
        // button.
        assertTrue(dialog.isShowing());

        text(dialog, "Quit").performClick();
        host.settle();
        JSONObject error = result(answer("checkBlacklist"));
        assertEquals(-12, error.getInt("errorCode"));
        assertEquals("AuthUserInBlacklistActionExit_DoExit", error.getString("code"));
    }

    /**
     * The dialog is built directly with a listener so that each way it can close is recorded, in
     * order, in answers.
     */
    @Test
    public void maintenanceDialogClosesWithTimeoverAtZeroAndAPlainDismissIsNoButton() throws Exception {
        final ArrayList<Object> answers = new ArrayList<>();
        MaintenanceDialog.OnDismissListener listener = new MaintenanceDialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                answers.add("dismiss");
            }

            @Override
            public void onDismissWithButtonAction(DialogInterface dialog, Auth.AuthMaintenanceActionType actionType) {
                answers.add(actionType);
            }
        };
        Activity game = host.game.get();
        // The sixth argument is the remaining time, here 2 seconds. After one second nothing has
        // been reported; after the second, the countdown reaching zero closes the dialog with
        // TIMEOVER.
        new MaintenanceDialog(game, new AuthV4.AuthV4MaintenanceInfo("T", "M", "OK", null, "", 2, "", ""), listener).show();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Auth.AuthMaintenanceActionType.TIMEOVER, answers.get(0));

        // No remaining time: no countdown; the back key answers a plain dismiss. A button whose
        // action Auth lacks reads as UNDEFINED.
        Dialog plain = new MaintenanceDialog(game, new AuthV4.AuthV4MaintenanceInfo("T", "M", "OK", null, "", 0, "", ""), listener);
        plain.show();
        // With a remaining time of 0 there is no countdown line, not even one reading 00:00:00.
        assertNull(text(plain, "Remaining time 00:00:00"));
        plain.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The indexes of answers depend on the order of the cases above: index 0 is TIMEOVER, 1 is
        // this dismiss and 2 is the undefined button.
        assertEquals("dismiss", answers.get(1));
        Dialog undefined = new MaintenanceDialog(game, new AuthV4.AuthV4MaintenanceInfo("T", "M", "Go", null, "", 0, "", ""), listener);
        undefined.show();
        text(undefined, "Go").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Auth.AuthMaintenanceActionType.UNDEFINED, answers.get(2));
    }

    /**
     * showTerms puts its dialog inside HiveInternalActivity; closing the dialog must also finish
     * that activity.
     */
    @Test
    public void showTermsLoadsTheReviewPageAndAnswersWhenClosed() throws Exception {
        assertEquals(0, result(call("setup", "")).getInt("errorCode"));
        Dialog dialog = open("showTerms", "");
        Activity internal = host.top();
        assertTrue(internal instanceof HiveInternalActivity);
        assertTrue(shadowOf(webView(dialog)).getLastLoadedUrl().endsWith("/terms/review"));

        text(dialog, "Close").performClick();
        host.settle();
        assertEquals(0, result(answer("showTerms")).getInt("errorCode"));
        assertTrue(internal.isFinishing() || internal.isDestroyed());
    }

    @Test
    public void showProfileFinishesAtSchemeHostAndReportsALoadError() throws Exception {
        long playerId = signInGuest();
        Dialog dialog = open("showProfile", ",\"playerId\":" + playerId);
        Activity internal = host.top();
        assertTrue(dialog instanceof AuthV4WebViewDialog);
        WebView webView = webView(dialog);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, host.server.url("profile_web") + "/profile/other"));
        assertTrue(dialog.isShowing());
        assertTrue(client.shouldOverrideUrlLoading(webView, "interwork://close"));
        host.settle();
        assertEquals(0, result(answer("showProfile")).getInt("errorCode"));
        assertTrue(internal.isFinishing() || internal.isDestroyed());

        dialog = open("showProfile", ",\"playerId\":" + playerId);
        webView = webView(dialog);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup failed", "http://nowhere/profile");
        host.settle();
        JSONObject error = result(answer("showProfile"));
        assertEquals(-5, error.getInt("errorCode"));
        assertFalse(dialog.isShowing());
        // send cleared the replies, so exactly one entry here shows that the load error answered
        // once and did not also answer a second time when the dialog closed.
        assertEquals(1, host.engine.replies.size());
    }

    /** The membership form posts id and password; the answer's Location is where the page goes. */
    private String submitLogin(String id, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(host.server.url("membership") + "/main/login/account").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write(("id=" + id + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        int status = c.getResponseCode();
        return status == 302 ? c.getHeaderField("Location") : null;
    }

    /**
     * The Location the membership form returns is passed to the WebViewClient as if the page had
     * gone there; intercepting it stores the uid, the member session and the profile name.
     */
    @Test
    public void hiveWebLoginKeepsTheSessionThePageHandsBackAndClosingWithoutOneCancels() throws Exception {
        server.members.put("alice", "pw1");
        assertEquals(0, result(call("setup", "")).getInt("errorCode"));

        Dialog dialog = open("signIn", ",\"providerType\":\"HIVE\"");
        WebView webView = webView(dialog);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A wrong password gets no redirect, which leaves the dialog open for the correct attempt.
        assertNull(submitLogin("alice", "wrong"));
        String done = submitLogin("alice", "pw1");
        assertTrue(client.shouldOverrideUrlLoading(webView, done));
        host.settle();
        String uid = Property.getInstance().getValue("authv4.hive_uid");
        // Checking for the trailing & makes sure the stored uid is the whole uid parameter and not
        // only a prefix of it.
        assertTrue(done.contains("uid=" + uid + "&"));
        assertTrue(Property.getInstance().getValue("authv4.hive_member_session").startsWith("member-" + uid));
        assertEquals("alice", Property.getInstance().getValue("authv4.hive_profile_name"));
        assertFalse(dialog.isShowing());
        assertEquals(0, result(answer("signIn")).getInt("errorCode"));

        // Signed out, the page closed by its button hands nothing back: cancelled.
        call("signOut", "");
        // X is the page's own close button; pressing it hands back no session, so signIn answers
        // -6.
        text(open("signIn", ",\"providerType\":\"HIVE\""), "X").performClick();
        host.settle();
        assertEquals(-6, result(answer("signIn")).getInt("errorCode"));
    }

    /**
     * requireAgreement makes setup show the agreement dialog before it answers. Blanking the two
     * verifier values makes setup send the device and download snapshot.
     */
    @Test
    public void setupShowsEachAgreementPageAndSendsTheDeviceSnapshotAfterAgreeing() throws Exception {
        server.requireAgreement = true;
        Property.getInstance().setValue("authv4.verifier_device", "");
        Property.getInstance().setValue("authv4.verifier_download", "");
        Dialog dialog = open("setup", "");
        Activity internal = host.top();
        assertTrue(dialog instanceof AuthV4AgreementDialog);
        WebView webView = webView(dialog);
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/terms/service"));
        // The back key must not close the agreement dialog, because agreeing is the only way
        // forward.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        // Each Agree moves on to the next terms page: service first, then privacy. The second
        // Agree completes setup.
        text(dialog, "Agree").performClick();
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/terms/privacy"));
        text(dialog, "Agree").performClick();
        host.settle();
        assertEquals(0, result(answer("setup")).getInt("errorCode"));
        assertTrue(internal.isFinishing() || internal.isDestroyed());

        // addset-info carried the snapshot of the verifier; emulator is the emulator check.
        JSONObject body = host.server.received("provision", "/provision/addset-info").get(0).json();
        JSONObject device = body.getJSONObject("device");
        Object emulator = AuthV4Network.checkNull(AuthV4Verifier.getEmulator());
        assertEquals(emulator, device.get("emulator"));
        assertEquals(AuthV4Verifier.getIsRooting(), device.getString("is_hack"));
        assertEquals("test", device.getString("zone"));
        assertEquals(Property.getInstance().getValue("authv4.did"), device.getString("did"));
        assertEquals(emulator, body.getJSONObject("download").get("emulator"));
        assertEquals(emulator, host.server.received("provision", "/provision/integration").get(0).json().getJSONObject("download").get("emulator"));
    }

    /**
     * The first checkDeviceChanged only takes whatever setup left stored; its result is not
     * checked. After that a call is true only when something has changed since the previous call.
     * Switching the language to de, or to fr if it is already de, counts as one change.
     */
    @Test
    public void verifierReportsADeviceChangeAndADownloadOnceEach() throws Exception {
        assertEquals(0, result(call("setup", "")).getInt("errorCode"));
        AuthV4Verifier.checkDeviceChanged();
        assertFalse(AuthV4Verifier.checkDeviceChanged());
        String language = ConfigurationImpl.getInstance().getHiveLanguage();
        ConfigurationImpl.getInstance().setHiveLanguage("de".equals(language) ? "fr" : "de", false);
        assertTrue(AuthV4Verifier.checkDeviceChanged());
        assertFalse(AuthV4Verifier.checkDeviceChanged());

        // As asserted here, checkDownload(false) reports a download without recording it, because
        // checkDownload(true) still reports one afterwards; once true has been passed, false
        // reports nothing.
        Property.getInstance().setValue("authv4.verifier_download", "");
        assertTrue(AuthV4Verifier.checkDownload(false));
        assertTrue(AuthV4Verifier.checkDownload(true));
        assertFalse(AuthV4Verifier.checkDownload(false));
    }

    /**
     * Of the five requested permissions, INTERNET is listed under commons and RECORD_AUDIO is
     * already granted. Camera and the read and write storage permissions are denied, and the two
     * storage permissions merge into one Storage entry, which gives two entries.
     */
    @Test
    public void permissionViewDescribesEachDeniedGroupOnceAndSkipsWhenAllAreGranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[] {
                Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        JSONObject reply = call("requestPermissionViewData", "");
        assertEquals("Success", result(reply).getString("code"));
        JSONObject data = reply.getJSONObject("data");
        assertEquals("ACCESS PERMISSIONS", data.getString("contents"));
        JSONArray permissions = data.getJSONArray("permissions");
        assertEquals(2, permissions.length());
        assertEquals("Camera", permissions.getJSONObject(0).getString("title"));
        assertEquals(PermissionView.PermissionCategory.CAMERA.id, permissions.getJSONObject(0).getInt("permissionCategory"));
        assertEquals("Storage", permissions.getJSONObject(1).getString("title"));
        assertEquals("Used to save game data and screenshots.", permissions.getJSONObject(1).getString("contents"));
        JSONObject common = data.getJSONArray("commons").getJSONObject(0);
        assertEquals(Manifest.permission.INTERNET, common.getString("nativePermissionName"));
        assertEquals("Network", common.getString("title"));

        // Once every requested runtime permission is granted, the reply skips the view and carries
        // no data.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        reply = call("requestPermissionViewData", "");
        assertEquals("AuthV4SkipPermissionView", result(reply).getString("code"));
        assertFalse(reply.has("data"));
    }

    @Test
    public void uploadedProfileIsWhatGetProfileAnswers() throws Exception {
        long playerId = signInGuest();
        // A one-element array lets the lambda store the response, because a lambda can only
        // capture effectively final locals.
        final HttpClient.HttpClientResponse[] answer = new HttpClient.HttpClientResponse[1];
        ProfileNetwork.getInstance().upload(AuthV4.ProviderType.HIVE, "https://img.example/a.png", "Alice", (result, response) -> answer[0] = response);
        host.settle();
        assertEquals(0, new JSONObject(answer[0].content).getInt("result_code"));
        // The upload is posted to the profile API with idp HIVE, and getProfile for the same
        // player then returns the uploaded name and image.
        GameServer.Request sent = host.server.received("profile_api", "/profile/upload").get(0);
        assertEquals("HIVE", sent.json().getString("idp"));

        JSONObject profile = call("getProfile", ",\"playerIdList\":[\"" + playerId + "\"]").getJSONArray("profileInfoList").getJSONObject(0);
        assertEquals("Alice", profile.getString("playerName"));
        assertEquals("https://img.example/a.png", profile.getString("playerImageUrl"));
    }
}
