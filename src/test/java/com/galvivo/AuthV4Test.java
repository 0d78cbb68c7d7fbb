/*
 * Checks the AuthV4 lifecycle through JSON requests sent via Host: setup, guest sign-in, automatic
 * sign-in with the stored player after a simulated relaunch, sign-out, and calls made before
 * setup. It also covers mapping server result codes, and the Helper's sign-in, sync, disconnect
 * and conflict pages. setUp resets the singleton and stored player but runs no setup, so each test
 * calls setup itself or, to test that case, does not. relaunch drops only the in-memory
 * AuthV4Impl, so values kept in Property, such as the stored player and did, survive into the next
 * "launch".
 */
package com.galvivo;

import static com.galvivo.example.Host.code;
import static com.galvivo.example.Host.codeName;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.galvivo.base.HttpClient;
import com.galvivo.base.Property;
import com.galvivo.example.Host;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.authv4.AuthV4Network;
import com.galvivo.impl.authv4.helper.AuthV4HelperConflictDialog;
import com.galvivo.stubserver.AuthRoutes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** AuthV4: setup, guest and automatic sign-in, sign-out, player info (through plugin.AuthV4). */
@RunWith(RobolectricTestRunner.class)
public class AuthV4Test {

    private Host host;
    private AuthRoutes server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = AuthRoutes.of(host.server);
        // The SDK's singletons outlive a test in this JVM: start each one signed out, not set up.
        AuthV4Impl.getInstance().reset();
        Property.getInstance().setValue("authv4.player_info_json", "");
        host.settle();
    }

    /**
     * Google is the only provider account these tests set, so it is the only one cleared.
     */
    @After
    public void tearDown() {
        host.server.stop();
        System.clearProperty("stub.google.account");
    }

    private JSONObject call(String method, String params) throws Exception {
        return host.replyTo("{\"class\":\"AuthV4\",\"method\":\"" + method + "\",\"targetObject\":\"Game\"" + params + "}");
    }

    /**
     * Same shape as call but addressed to the AuthV4.Helper class; params must be empty or begin
     * with a comma.
     */
    private JSONObject helper(String method, String params) throws Exception {
        return host.replyTo("{\"class\":\"AuthV4.Helper\",\"method\":\"" + method + "\",\"targetObject\":\"Game\"" + params + "}");
    }


    /**
     * Throws JSONException when the reply has no playerInfo, for example on a refused call, so a
     * failure shows up at the point of use.
     */
    private static long playerId(JSONObject reply) throws Exception {
        return reply.getJSONObject("playerInfo").getLong("playerId");
    }

    /** The player of a Google account, signed out again. */
    private long googlePlayer(String account) throws Exception {
        System.setProperty("stub.google.account", account);
        long id = playerId(call("signIn", ",\"providerType\":\"GOOGLE\""));
        call("signOut", "");
        return id;
    }

    @Test
    public void setupThenGuestSignInThenAutoSignInOnTheNextLaunch() throws Exception {
        // On a first launch there is no stored player, so isAutoSignIn is false and a new did is
        // issued.
        JSONObject setup = call("setup", "");
        assertEquals(0, code(setup));
        assertFalse(setup.getBoolean("isAutoSignIn"));
        String did = setup.getString("did");
        assertTrue(did.startsWith("did-"));
        assertTrue(setup.getJSONArray("providerTypeList").toString().contains("GOOGLE"));
        assertEquals("KR", ConfigurationImpl.getInstance().getHiveCountry());

        JSONObject signIn = call("signIn", ",\"providerType\":\"GUEST\"");
        assertEquals(0, code(signIn));
        long playerId = signIn.getJSONObject("playerInfo").getLong("playerId");
        String token = signIn.getJSONObject("playerInfo").getString("playerToken");
        // The session token the SDK got must be the one the stub server issued for that player.
        assertEquals(server.players.get(playerId).token, token);
        assertEquals(did, signIn.getJSONObject("playerInfo").getString("did"));
        assertEquals(String.valueOf(playerId), AuthV4Impl.getAccountV4().vid);
        // getPlayerInfo answers at once through host.call, under the key "getPlayerInfo".
        JSONObject info = new JSONObject(host.call("{\"class\":\"AuthV4\",\"method\":\"getPlayerInfo\",\"targetObject\":\"Game\"}"));
        assertEquals(playerId, info.getJSONObject("getPlayerInfo").getLong("playerId"));

        // The next launch: a fresh hub, the stored player, AUTO.
        relaunch();
        // The did and the player survived the relaunch through Property, so setup now offers an
        // automatic sign-in.
        JSONObject again = call("setup", "");
        assertTrue(again.getBoolean("isAutoSignIn"));
        assertEquals(did, again.getString("did"));
        JSONObject auto = call("signIn", ",\"providerType\":\"AUTO\"");
        assertEquals(0, code(auto));
        assertEquals(playerId, auto.getJSONObject("playerInfo").getLong("playerId"));
        // AUTO uses the saved player's session: exactly one request reached /auth/signinplayer.
        assertEquals(1, host.server.received("authv4", "/auth/signinplayer").size());
    }

    @Test
    public void signOutForgetsThePlayerSoAutoSignInHasNoSavedPlayer() throws Exception {
        call("setup", "");
        call("signIn", ",\"providerType\":\"GUEST\"");
        // signOut clears the in-memory player, the account's vid and the stored player, so
        // isAutoSignIn turns false.
        assertEquals(0, code(call("signOut", "")));
        assertNull(AuthV4Impl.getInstance().getPlayerInfo());
        assertNull(AuthV4Impl.getAccountV4().vid);
        assertFalse(new JSONObject(host.call("{\"class\":\"AuthV4\",\"method\":\"isAutoSignIn\",\"targetObject\":\"Game\"}")).getBoolean("isAutoSignIn"));

        // Harmless mistake: AUTO with no stored player asks nothing of the server.
        JSONObject auto = call("signIn", ",\"providerType\":\"AUTO\"");
        // AUTO with no saved player is answered locally, and the server's signinplayer route sees
        // no request.
        assertEquals("AuthV4InvalidSavedPlayerInfo", auto.getJSONObject("resultAPI").getString("code"));
        assertEquals(0, host.server.received("authv4", "/auth/signinplayer").size());
    }

    @Test
    public void callsBeforeSetupAnswerNotInitialized() throws Exception {
        // setup was never called in this test, so both signIn and signOut are refused, and no
        // sign-in reaches the server.
        JSONObject signIn = call("signIn", ",\"providerType\":\"GUEST\"");
        assertEquals("AuthV4NotInitialized", signIn.getJSONObject("resultAPI").getString("code"));
        assertEquals(0, host.server.received("authv4", "/auth/signin").size());
        assertEquals("AuthV4NotInitialized", call("signOut", "").getJSONObject("resultAPI").getString("code"));
    }

    @Test
    public void serverResultCodesMapOntoSdkCodes() throws Exception {
        // Each pair is {server result_code, expected SDK errorCode}. Several server codes map to
        // one SDK code: 7000 and 7009 both give -9, and 7010 and 3001 both give -8.
        int[][] codes = {{0, 0}, {1001, 20}, {1002, -11}, {2001, -12}, {7000, -9}, {7009, -9}, {7010, -8}, {3001, -8}};
        for (int[] c : codes) {
            // Parses a response built in memory, so the mapping is checked without the stub
            // server; the code is also the assertion's message.
            HttpClient.HttpClientResponse response = new HttpClient.HttpClientResponse();
            response.content = "{\"result_code\":" + c[0] + "}";
            assertEquals(String.valueOf(c[0]), c[1], new AuthV4Network.Response(response).result.errorCode);
        }
        // From the start: a stored player whose token the server no longer knows (7001).
        AuthV4.PlayerInfo stale = new AuthV4.PlayerInfo(42, null, null, "old-token", "did-1", new java.util.HashMap<>());
        Property.getInstance().setValue("authv4.player_info_json", stale.serialize());
        assertTrue(call("setup", "").getBoolean("isAutoSignIn"));
        // The failed AUTO sign-in also drops the stale player rather than keeping it.
        assertEquals("AuthV4InvalidSession", codeName(call("signIn", ",\"providerType\":\"AUTO\"")));
        assertNull(AuthV4Impl.getInstance().getPlayerInfo());
    }

    @Test
    public void helperSignInTriesGoogleFirstThenAutoOnTheNextLaunch() throws Exception {
        System.setProperty("stub.google.account", "ann");
        // Stored as the string "false" in Property before setup runs, so the helper's first
        // sign-in takes the path that tries Google.
        Property.getInstance().setValue("authv4.implified_signed_in_ever", "false");
        call("setup", "");
        // Harmless mistake: nothing to sync before a sign-in.
        assertEquals("AuthV4SigninFirst", codeName(helper("syncAccount", ",\"providerType\":\"GOOGLE\"")));

        JSONObject signIn = helper("signIn", "");
        assertEquals(0, code(signIn));
        assertEquals("google-ann", signIn.getJSONObject("playerInfo").getJSONObject("providerInfoData")
                .getJSONObject("GOOGLE").getString("providerUserId"));
        // The helper's getAgeGateU13 answers at once.
        JSONObject ageGate = new JSONObject(host.call("{\"class\":\"AuthV4.Helper\",\"method\":\"getAgeGateU13\",\"targetObject\":\"Game\"}"));
        assertFalse(ageGate.getBoolean("ageGateU13"));

        relaunch();
        call("setup", "");
        // After the relaunch the helper uses the stored player (one signinplayer request), not
        // Google.
        JSONObject auto = helper("signIn", "");
        assertEquals(0, code(auto));
        assertEquals(playerId(signIn), playerId(auto));
        assertEquals(1, host.server.received("authv4", "/auth/signinplayer").size());

        // The helper's disconnect removes the server's Google link; signOut then clears the
        // player.
        assertEquals(0, code(helper("disconnect", ",\"providerType\":\"GOOGLE\"")));
        assertNull(server.idpLinks.get("GOOGLE:google-ann"));
        assertEquals(0, code(helper("signOut", "")));
        assertNull(AuthV4Impl.getInstance().getPlayerInfo());
    }

    @Test
    public void helperConflictPageSwitchesAndResolveKeepsTheSignedInPlayer() throws Exception {
        call("setup", "");
        // Two Google players are made before the guest; the device account is left as "bob", and
        // the connect below relies on that.
        long ann = googlePlayer("ann");
        long bob = googlePlayer("bob");
        call("signIn", ",\"providerType\":\"GUEST\"");

        // Bob's Google belongs to Bob's player: connecting it to the guest conflicts.
        JSONObject connect = helper("connect", ",\"providerType\":\"GOOGLE\"");
        assertEquals("AuthV4ConflictPlayer", codeName(connect));
        // A helper conflict reply carries the conflicting player's info, so playerId reads bob's
        // player.
        assertEquals(bob, playerId(connect));

        // The helper's page (HiveInternalActivity): "Switch" moves to Bob's player.
        host.call("{\"class\":\"AuthV4.Helper\",\"method\":\"showConflict\",\"targetObject\":\"Game\"}");
        AuthV4HelperConflictDialog page = (AuthV4HelperConflictDialog) ShadowDialog.getLatestDialog();
        // The conflict page is shown over HiveInternalActivity, whose "Switch" button moves the
        // session to the conflicting player.
        assertTrue(host.top() instanceof HiveInternalActivity);
        assertEquals("Switch", page.button_yes.getText().toString());
        page.button_yes.performClick();
        // Polls up to 50 settle rounds for the showConflict reply that the button press produces.
        for (int i = 0; i < 50 && host.reply("showConflict") == null; i++) {
            host.settle();
        }
        JSONObject switched = host.reply("showConflict");
        assertEquals("AuthV4PlayerChange", codeName(switched));
        assertEquals(bob, playerId(switched));
        assertEquals(String.valueOf(bob), AuthV4Impl.getAccountV4().vid);

        // Ann's Google on the device now: the sync finds it belongs to Ann's player.
        System.setProperty("stub.google.account", "ann");
        // The signed-in player is now bob's, and ann's Google uid is linked to ann's player, so
        // the sync reports a conflict with ann's player.
        JSONObject sync = helper("syncAccount", ",\"providerType\":\"GOOGLE\"");
        assertEquals("AuthV4ConflictPlayer", codeName(sync));
        assertEquals(ann, playerId(sync));
        // resolveConflict keeps bob's player signed in and moves ann's Google link onto it.
        JSONObject resolve = helper("resolveConflict", "");
        assertEquals("AuthV4PlayerResolved", codeName(resolve));
        assertEquals(bob, playerId(resolve));
        assertEquals(Long.valueOf(bob), server.idpLinks.get("GOOGLE:google-ann"));
    }

    @Test
    public void helperSingleViewConflictAsksWhichPlayerToKeep() throws Exception {
        call("setup", "");
        // Only bob's Google player is made, so connecting Google to the guest conflicts with it.
        long bob = googlePlayer("bob");
        call("signIn", ",\"providerType\":\"GUEST\"");
        assertEquals("AuthV4ConflictPlayer", codeName(helper("connect", ",\"providerType\":\"GOOGLE\"")));

        // The engine's own view of the conflict player (an Integer id from org.json).
        host.call("{\"class\":\"AuthV4.Helper\",\"method\":\"showConflict\",\"targetObject\":\"Game\","
                + "\"playerData\":{\"player_id\":" + bob + ",\"game_data\":{\"level\":12}}}");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // game_data entries appear in the dialog message as key=value text, such as "level=12".
        assertTrue(shadowOf(choice).getMessage().toString().contains("level=12"));
        // Pressing the negative button switches to the conflicting player, and the reply carries
        // AuthV4PlayerChange with bob's id.
        choice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        for (int i = 0; i < 50 && host.reply("showConflict") == null; i++) {
            host.settle();
        }
        JSONObject chosen = host.reply("showConflict");
        assertEquals("AuthV4PlayerChange", codeName(chosen));
        assertEquals(bob, playerId(chosen));
    }

    /** Forgets what the running hub holds in memory, as a new process would; Property stays. */
    private void relaunch() throws Exception {
        // Clearing the static instance field makes the next AuthV4Impl.getInstance() build a new
        // hub from Property, as a fresh process would.
        java.lang.reflect.Field field = AuthV4Impl.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void conflictSingleViewInfoJsonCarriesTheGameData() throws Exception {
        // 7 is the conflict player's id; setValue adds level to game_data, and ToJSONObject nests
        // the result under "conflictSingleViewInfo".
        AuthV4.Helper.ConflictSingleViewInfo info = new AuthV4.Helper.ConflictSingleViewInfo(7);
        info.setValue("level", 12);
        JSONObject json = info.ToJSONObject().getJSONObject("conflictSingleViewInfo");
        assertEquals("12", json.getJSONObject("game_data").getString("level"));
    }
}
