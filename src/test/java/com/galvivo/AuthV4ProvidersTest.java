/*
 * Drives AuthV4 sign-in through identity providers end to end under Robolectric. Each test sends
 * JSON requests through a Host, which hands them to the plugin and collects the replies. Each test
 * then checks the stub server's player and IdP-link tables through AuthRoutes. The account a
 * stubbed provider reports on the device comes from a system property named
 * stub.<provider>.account, and friends come from stub.facebook.friends; with the property cleared,
 * that provider has no account. setUp resets the SDK's singleton and stored player, then runs
 * setup, so every test starts set up and signed out.
 */
package com.galvivo;

import static com.galvivo.example.Host.code;
import static com.galvivo.example.Host.codeName;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.galvivo.base.Property;
import com.galvivo.example.Host;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.Provider.ProviderVKImpl;
import com.galvivo.impl.Provider.ProviderWeChatImpl;
import com.galvivo.stubserver.AuthRoutes;
import com.google.android.gms.games.LeaderboardsClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/** AuthV4 with identity providers: sign-in, connect, disconnect, conflicts, friends. */
@RunWith(RobolectricTestRunner.class)
public class AuthV4ProvidersTest {

    /**
     * Lower-case provider names, used only to build the stub.<name>.account property keys that
     * setUp and tearDown clear, so no account carries over from another test.
     */
    private static final String[] ACCOUNTS = {"google", "facebook", "vk", "qq", "wechat"};

    private Host host;
    private AuthRoutes server;

    /**
     * Properties are cleared before the Host is built, and the singleton and persisted player info
     * are reset before setup runs. Without this, a player or account left by an earlier test in
     * the same JVM could make setup report an automatic sign-in.
     */
    @Before
    public void setUp() throws Exception {
        for (String provider : ACCOUNTS) {
            System.clearProperty("stub." + provider + ".account");
        }
        System.clearProperty("stub.facebook.friends");
        host = new Host();
        server = AuthRoutes.of(host.server);
        AuthV4Impl.getInstance().reset();
        Property.getInstance().setValue("authv4.player_info_json", "");
        // Runs queued work before setup is sent, so nothing started during the reset answers in
        // place of setup.
        host.settle();
        // Every test body relies on a finished setup; a non-zero code stops the test here rather
        // than in a confusing later assertion.
        assertEquals(0, code(call("setup", "")));
    }

    @After
    public void tearDown() {
        // Stopping the stub server first, then clearing the account properties, keeps a later test
        // class in this JVM from finding a provider account still set.
        host.server.stop();
        for (String provider : ACCOUNTS) {
            System.clearProperty("stub." + provider + ".account");
        }
    }

    /**
     * params is appended inside the JSON object, so it must be empty or start with a comma. For
     * example, method "signIn" with params ,"providerType":"VK" gives
     * {"class":"AuthV4","method":"signIn","targetObject":"Game","providerType":"VK"}.
     */
    private JSONObject call(String method, String params) throws Exception {
        return host.replyTo("{\"class\":\"AuthV4\",\"method\":\"" + method + "\",\"targetObject\":\"Game\"" + params + "}");
    }


    /** A request to another plugin class; null when no reply came. */
    private JSONObject plugin(String cls, String method, String params) throws Exception {
        // Counts the replies first, so a reply can be told apart from the ones earlier calls left
        // in host.engine.replies.
        int before = host.engine.replies.size();
        host.call("{\"class\":\"" + cls + "\",\"method\":\"" + method + "\",\"targetObject\":\"Game\"" + params + "}");
        // Settles at most 20 rounds, stopping as soon as the reply count grows. A null result
        // therefore means no reply arrived within those 20 rounds.
        for (int i = 0; i < 20 && host.engine.replies.size() == before; i++) {
            host.settle();
        }
        // Returns the newest reply, which is the one this request produced when exactly one
        // arrived.
        return host.engine.replies.size() == before ? null : new JSONObject(host.engine.replies.get(host.engine.replies.size() - 1));
    }

    /**
     * Standard Base64 to UTF-8; an invalid Base64 string throws IllegalArgumentException. Used for
     * the googlePlayerId and authCode fields, which the reply carries encoded.
     */
    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    /**
     * provider must be an upper-case ProviderType name such as "GOOGLE", because the reply's
     * providerInfoData is keyed by that same name.
     */
    private JSONObject signIn(String provider) throws Exception {
        return call("signIn", ",\"providerType\":\"" + provider + "\"");
    }

    /**
     * Properties set in earlier iterations are not cleared, so by the QQ round all four accounts
     * are set; each round signs in with only its own provider.
     */
    @Test
    public void signInWithEachProviderGivesThePlayerOfThatProviderUser() throws Exception {
        for (String provider : new String[] {"GOOGLE", "FACEBOOK", "VK", "QQ"}) {
            String name = provider.toLowerCase();
            System.setProperty("stub." + name + ".account", "ann");
            JSONObject reply = signIn(provider);
            assertEquals(provider, 0, code(reply));
            JSONObject providers = reply.getJSONObject("playerInfo").getJSONObject("providerInfoData");
            // The providerUserId is derived from the account name (for FACEBOOK it is
            // "facebook-ann"), so the test checks only that it contains "ann".
            String uid = providers.getJSONObject(provider).getString("providerUserId");
            assertTrue(provider + " " + uid, uid.contains("ann"));
            long playerId = reply.getJSONObject("playerInfo").getLong("playerId");
            // The server keys its links as "<PROVIDER>:<providerUserId>", so this proves the
            // provider user is linked to the returned player.
            assertEquals(Long.valueOf(playerId), server.idpLinks.get(provider + ":" + uid));
            // The profile upload is checked only for GOOGLE and FACEBOOK; VK and QQ are skipped.
            if (!provider.equals("VK") && !provider.equals("QQ")) {
                // The provider's profile went up after the sign-in.
                assertEquals(provider, "ann", server.players.get(playerId).name);
            }
            assertEquals(0, code(call("signOut", "")));

            // The same provider user signs in to the same player again.
            assertEquals(playerId, signIn(provider).getJSONObject("playerInfo").getLong("playerId"));
            // The second sign-out's code is not checked; it only leaves the next round signed out.
            call("signOut", "");
        }
        // Providers outside the supported set are refused before any provider or server work, with
        // a named code.
        assertEquals("AuthV4NotSupportedProviderType", codeName(signIn("WEIBO")));
        assertEquals("AuthV4NotSupportedProviderType", codeName(signIn("APPLE")));
    }

    /**
     * No stub account is set here (setUp cleared them all), so each provider reports a user
     * cancel.
     */
    @Test
    public void signInWithNoAccountAnswersTheProvidersCancelCode() throws Exception {
        assertEquals("AuthV4FacebookCancel", codeName(signIn("FACEBOOK")));
        assertEquals(-6, code(signIn("VK")));
        assertEquals(-6, code(signIn("QQ")));
        // WeChat answers through the app's entry activity (WXEntryActivity). Its token exchange
        // would need WeChat's own hosts, so only the cancelled answer is checked here. The WeChat
        // API object keeps the activity it was made with: drop one an earlier test made.
        Field api = ProviderWeChatImpl.class.getDeclaredField("iwxapi");
        // The field is static, so clearing it forces a new WeChat API object bound to the current
        // activity.
        api.setAccessible(true);
        api.set(null, null);
        JSONObject weChat = signIn("WECHAT");
        assertEquals("AuthV4WechatResponseFailLogin", codeName(weChat));
        assertEquals("User Canceled", weChat.getJSONObject("resultAPI").getString("message"));
        // No cancelled sign-in reached the server's IdP sign-in route, and no player was kept.
        assertEquals(0, host.server.received("authv4", "/auth/signinidp").size());
        assertNull(AuthV4Impl.getInstance().getPlayerInfo());
    }

    /**
     * A Google sign-in makes the player; connecting FACEBOOK then adds a second link to that same
     * player.
     */
    @Test
    public void connectLinksASecondProviderAndDisconnectUnlinksIt() throws Exception {
        System.setProperty("stub.google.account", "ann");
        System.setProperty("stub.facebook.account", "ann");
        long playerId = signIn("GOOGLE").getJSONObject("playerInfo").getLong("playerId");

        JSONObject connect = call("connect", ",\"providerType\":\"FACEBOOK\"");
        assertEquals(0, code(connect));
        // connect's link is visible both on the stub server and in the SDK's cached
        // providerInfoData.
        assertEquals(Long.valueOf(playerId), server.idpLinks.get("FACEBOOK:facebook-ann"));
        assertTrue(AuthV4Impl.getInstance().getPlayerInfo().providerInfoData.containsKey(AuthV4.ProviderType.FACEBOOK));

        // disconnect removes both the server link and the cached provider entry.
        assertEquals(0, code(call("disconnect", ",\"providerType\":\"FACEBOOK\"")));
        assertNull(server.idpLinks.get("FACEBOOK:facebook-ann"));
        assertFalse(AuthV4Impl.getInstance().getPlayerInfo().providerInfoData.containsKey(AuthV4.ProviderType.FACEBOOK));
        // Harmless mistake: disconnecting what is not linked is refused by the server.
        assertEquals(-8, code(call("disconnect", ",\"providerType\":\"FACEBOOK\"")));
    }

    /** Bob's Facebook belongs to another player: connecting it conflicts; each way settles it. */
    private long[] conflict() throws Exception {
        // Bob's Facebook first gets its own player. After sign-out a guest player is made, and
        // connecting Facebook, still bob on the device, hits bob's existing link.
        System.setProperty("stub.facebook.account", "bob");
        long bob = signIn("FACEBOOK").getJSONObject("playerInfo").getLong("playerId");
        call("signOut", "");
        long guest = signIn("GUEST").getJSONObject("playerInfo").getLong("playerId");
        JSONObject connect = call("connect", ",\"providerType\":\"FACEBOOK\"");
        assertEquals("AuthV4ConflictPlayer", codeName(connect));
        assertEquals(bob, connect.getJSONObject("conflictPlayer").getLong("playerId"));
        // Index 0 is the signed-in guest and index 1 is the conflicting Facebook player; both
        // conflict tests depend on this order.
        return new long[] {guest, bob};
    }

    @Test
    public void conflictSettledByKeepingTheSignedInPlayer() throws Exception {
        long[] players = conflict();
        // resolveConflict with no selection moves bob's Facebook link onto the guest (players[0]),
        // and the guest stays signed in.
        assertEquals(0, code(call("resolveConflict", "")));
        assertEquals(Long.valueOf(players[0]), server.idpLinks.get("FACEBOOK:facebook-bob"));
        assertEquals(players[0], AuthV4Impl.getInstance().getPlayerInfo().playerId);
        // The conflict is settled: nothing left to select.
        assertEquals("AuthV4InvalidConflictInfo", codeName(call("selectConflict", ",\"selectedPlayerId\":" + players[1])));
    }

    @Test
    public void conflictSettledBySwitchingToTheConflictPlayer() throws Exception {
        // Only the conflict's own player id is accepted; id 1 is rejected with
        // AuthV4InvalidConflictInfo before the real selection.
        long[] players = conflict();
        // Harmless mistake: a player that is not part of the conflict.
        assertEquals("AuthV4InvalidConflictInfo", codeName(call("selectConflict", ",\"selectedPlayerId\":1")));
        // Selecting players[1] switches the session to bob's player. The Facebook link stays where
        // it was, and the account vid follows the switch.
        JSONObject select = call("selectConflict", ",\"selectedPlayerId\":" + players[1]);
        assertEquals(0, code(select));
        assertEquals(players[1], select.getJSONObject("playerInfo").getLong("playerId"));
        assertEquals(String.valueOf(players[1]), AuthV4Impl.getAccountV4().vid);
        assertEquals(Long.valueOf(players[1]), server.idpLinks.get("FACEBOOK:facebook-bob"));
    }

    @Test
    public void checkProviderAndShowSignInUseTheDevicesProviderAccount() throws Exception {
        System.setProperty("stub.google.account", "ann");
        // checkProvider reads the device's provider account without signing in, so no request
        // reaches /auth/signinidp.
        JSONObject check = call("checkProvider", ",\"providerType\":\"GOOGLE\"");
        assertEquals(0, code(check));
        assertEquals("google-ann", check.getJSONObject("providerInfo").getString("providerUserId"));
        assertEquals(0, host.server.received("authv4", "/auth/signinidp").size());

        // showSignIn offers the setup's IdP list; picking GOOGLE signs in with it.
        host.call("{\"class\":\"AuthV4\",\"method\":\"showSignIn\",\"targetObject\":\"Game\"}");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        List<AuthV4.ProviderType> idps = AuthV4.getIDPList();
        // The dialog lists one item per provider in AuthV4.getIDPList(), in the same order, so
        // indexOf gives the item to click.
        assertEquals(idps.size(), choice.getListView().getAdapter().getCount());
        shadowOf(choice).clickOnItem(idps.indexOf(AuthV4.ProviderType.GOOGLE));
        // Polls up to 50 settle rounds for the showSignIn reply, which arrives only after the
        // chosen sign-in finishes.
        for (int i = 0; i < 50 && host.reply("showSignIn") == null; i++) {
            host.settle();
        }
        JSONObject signIn = host.reply("showSignIn");
        assertEquals(0, code(signIn));
        assertTrue(signIn.getJSONObject("playerInfo").getJSONObject("providerInfoData").has("GOOGLE"));
    }

    @Test
    public void googleAccountChangedOnTheDeviceIsReportedWhenTheGameStartsAgain() throws Exception {
        System.setProperty("stub.google.account", "ann");
        // The listener answers only when a change is detected, so it is registered without waiting
        // for a reply.
        host.call("{\"class\":\"AuthV4\",\"method\":\"setProviderChangedListener\",\"targetObject\":\"Game\"}");
        signIn("GOOGLE");
        // Back with the same account: nothing to report.
        host.game.pause().stop().restart().resume();
        host.settle();
        // Same account after the restart: the listener does not answer.
        assertNull(host.reply("setProviderChangedListener"));

        System.setProperty("stub.google.account", "bob");
        host.game.pause().stop().restart().resume();
        host.settle();
        // After the account switches to bob, the same cycle makes the listener answer with code 0.
        assertEquals(0, code(host.reply("setProviderChangedListener")));
        // The listener is static; clearing it keeps later tests from getting its callbacks.
        AuthV4.setProviderChangedListener(null);
    }

    @Test
    public void providerFriendsListMapsTheFriendsWhoPlayToTheirPlayers() throws Exception {
        // cat signs in first so that cat has a player. dan never signs in, so the friends map can
        // show both cases.
        System.setProperty("stub.facebook.account", "cat");
        long cat = signIn("FACEBOOK").getJSONObject("playerInfo").getLong("playerId");
        call("signOut", "");
        System.setProperty("stub.facebook.account", "ann");
        System.setProperty("stub.facebook.friends", "cat,dan");
        signIn("FACEBOOK");

        JSONObject friends = call("getProviderFriendsList", ",\"providerType\":\"FACEBOOK\"");
        assertEquals(0, code(friends));
        // The map goes from each friend's providerUserId to their playerId; only friends with a
        // player appear.
        JSONObject map = friends.getJSONObject("providerUserIdList");
        assertEquals(cat, map.getLong("facebook-cat"));
        assertFalse(map.has("facebook-dan"));
        // Harmless mistake: a provider without friends.
        assertEquals("AuthV4NotSupportedProviderType", codeName(call("getProviderFriendsList", ",\"providerType\":\"WEIBO\"")));
    }

    @Test
    public void googlePlayGamesKeepsWhatEachAccountUnlockedAndSubmitted() throws Exception {
        System.setProperty("stub.google.account", "ann");
        signIn("GOOGLE");
        // Replies here are addressed by handler; the call below without a handler is expected to
        // get none.
        String h = ",\"handler\":\"h1\"";
        assertEquals(0, code(plugin("ProviderGoogle", "achievementsUnlock", ",\"achievementId\":\"first_win\"" + h)));
        assertEquals(0, code(plugin("ProviderGoogle", "achievementsReveal", ",\"achievementId\":\"secret\"" + h)));
        assertEquals(0, code(plugin("ProviderGoogle", "achievementsIncrement", ",\"incrementalAchievementId\":\"steps\",\"value\":3" + h)));
        assertEquals(0, code(plugin("ProviderGoogle", "leaderboardsSubmitScore", ",\"leaderboardId\":\"board\",\"score\":120" + h)));
        // Without a handler the score goes in and nothing answers.
        assertNull(plugin("ProviderGoogle", "leaderboardsSubmitScore", ",\"leaderboardId\":\"board\",\"score\":90"));
        // Harmless mistake: an empty id is dropped.
        assertNull(plugin("ProviderGoogle", "achievementsUnlock", ",\"achievementId\":\"\"" + h));
        // The games screens answer through the activity result.
        assertEquals(0, code(plugin("ProviderGoogle", "showAchievements", "")));
        assertEquals(0, code(plugin("ProviderGoogle", "showLeaderboards", "")));
        JSONObject ids = plugin("ProviderGoogle", "getGooglePlayerId", "");
        // Both ids come back Base64 encoded and are derived from the signed-in Google account.
        assertEquals("google-player-ann", decode(ids.getString("googlePlayerId")));
        assertEquals("google-authcode-ann", decode(ids.getString("authCode")));
        // Best scores are keyed by the provider user ("google-ann"), then by leaderboard id.
        assertEquals(Long.valueOf(120), bestScores().get("google-ann").get("board"));

        call("signOut", "");
        System.setProperty("stub.google.account", "bob");
        signIn("GOOGLE");
        assertEquals("google-player-bob", decode(plugin("ProviderGoogle", "getGooglePlayerId", "").getString("googlePlayerId")));
        // The same submit through the AuthV4.Helper class records under the now signed-in account.
        // Bob's 70 is kept apart from ann's 120.
        assertEquals(0, code(plugin("AuthV4.Helper", "leaderboardsSubmitScore", ",\"leaderboardId\":\"board\",\"score\":70" + h)));
        assertEquals(Long.valueOf(70), bestScores().get("google-bob").get("board"));
        assertEquals(Long.valueOf(120), bestScores().get("google-ann").get("board"));
    }

    /** The Play Games stand-in's best score per account and leaderboard. */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Long>> bestScores() throws Exception {
        Field field = LeaderboardsClient.class.getDeclaredField("BEST_SCORES");
        field.setAccessible(true);
        return (Map<String, Map<String, Long>>) field.get(null);
    }

    @Test
    public void googleGamesCallsAfterACancelledSignInOrASignOutSignInAgainFirst() throws Exception {
        System.setProperty("stub.google.account", "ann");
        signIn("GOOGLE");
        // The user cancels a later Google sign-in: the provider is signed out, the player keeps
        // its Google link.
        System.clearProperty("stub.google.account");
        assertTrue(code(call("checkProvider", ",\"providerType\":\"GOOGLE\"")) < 0);
        assertFalse(ProviderGoogle.isConnected());
        String unlock = ",\"achievementId\":\"first_win\",\"handler\":\"h1\"";
        // A games call while disconnected fails with a named code instead of signing in again.
        assertEquals("AuthV4GoogleResponseFailAchievementsUnlock", codeName(plugin("ProviderGoogle", "achievementsUnlock", unlock)));
        // Nothing left to sign out of Google: the disconnect still answers.
        assertEquals(0, code(call("disconnect", ",\"providerType\":\"GOOGLE\"")));

        // With the account back, the next games call signs in to Google itself before unlocking,
        // so it succeeds and isConnected turns true.
        System.setProperty("stub.google.account", "ann");
        assertEquals(0, code(plugin("ProviderGoogle", "achievementsUnlock", unlock)));
        assertTrue(ProviderGoogle.isConnected());
    }

    @Test
    public void socialGoogleProfileSignsInWithGoogleWhenNeeded() throws Exception {
        // Harmless mistake: no Google account on the device.
        JSONObject none = plugin("SocialGoogle", "getMyProfile", "");
        assertTrue(code(none) < 0);
        assertEquals(0, none.getJSONArray("profileList").length());

        System.setProperty("stub.google.account", "cat");
        // With an account set, getMyProfile signs in with Google as part of the call, with no
        // AuthV4 sign-in first. The profile's fields are derived from the account name "cat".
        JSONObject reply = plugin("SocialGoogle", "getMyProfile", "");
        assertEquals(0, code(reply));
        JSONObject profile = reply.getJSONArray("profileList").getJSONObject(0);
        assertEquals("google-cat", profile.getString("userId"));
        assertEquals("cat", profile.getString("displayName"));
        assertEquals("cat@google.invalid", profile.getString("email"));
    }

    @Test
    public void facebookSocialCallsGoThroughTheSignedInAccount() throws Exception {
        // Harmless mistake: no Facebook account on the device.
        assertEquals("SocialFacebookCancelGetProfile", codeName(plugin("SocialFacebook", "getMyProfile", "")));

        System.setProperty("stub.facebook.account", "ann");
        System.setProperty("stub.facebook.friends", "bob");
        JSONObject me = plugin("SocialFacebook", "getMyProfile", "");
        assertEquals("facebook-ann", me.getJSONArray("profileList").getJSONObject(0).getString("uid"));
        // isLogin answers at once: host.call returns its JSON directly, so it is parsed without
        // waiting for a reply.
        assertTrue(new JSONObject(host.call("{\"class\":\"SocialFacebook\",\"method\":\"isLogin\",\"targetObject\":\"Game\"}")).getBoolean("isLogin"));
        // Friends come from the stub.facebook.friends property set above; their uids use the same
        // "facebook-" prefix.
        assertEquals("facebook-bob", plugin("SocialFacebook", "getFriends", "").getJSONArray("profileList").getJSONObject(0).getString("uid"));
        assertEquals(0, code(plugin("SocialFacebook", "sendMessageFacebook",
                ",\"messageContents\":{\"message\":\"hi\",\"recipients\":[\"facebook-bob\"]}")));
        // The invited list reports the stub's friend bob, although the invite contents name no
        // recipient.
        JSONObject invite = plugin("SocialFacebook", "showInvitationDialog", ",\"inviteContents\":{\"message\":\"join\"}");
        assertEquals("facebook-bob", invite.getJSONArray("invitedUserList").getString(0));
        assertEquals(0, code(plugin("SocialFacebook", "postFacebookWithContentURL", ",\"contentURL\":\"https://game.invalid/stage1\"")));
    }

    @Test
    public void vkAndWeChatSignInAnswerWhenTheContextIsNotAnActivity() throws Exception {
        // Before the game's activity is created, the configured context is the application's.
        Field activity = Configuration.class.getDeclaredField("activityContext");
        activity.setAccessible(true);
        Object game = activity.get(null);
        activity.set(null, null);
        Configuration.setContext(org.robolectric.RuntimeEnvironment.getApplication());
        // Clears the cached WeChat API object, so the one created here is bound to the application
        // context.
        Field api = ProviderWeChatImpl.class.getDeclaredField("iwxapi");
        api.setAccessible(true);
        api.set(null, null);
        System.setProperty("stub.vk.account", "ann");
        // VK needs an activity, so it fails with a named code even though an account is set.
        assertEquals("AuthV4VKResponseFailLogin", codeName(signIn("VK")));
        // WeChat (the config logs, so it toasts) sends its request; the plugin answers no error.
        assertEquals("", host.call("{\"class\":\"AuthV4\",\"method\":\"signIn\",\"targetObject\":\"Game\",\"providerType\":\"WECHAT\"}"));
        assertEquals("User Canceled", host.reply("signIn").getJSONObject("resultAPI").getString("message"));
        // The saved activity context is put back, and the WeChat object bound to the application
        // is dropped, so later tests start from the normal state.
        activity.set(null, game);
        api.set(null, null);
        // The failed VK attempt left no login pending.
        assertEquals(0, code(signIn("VK")));
    }

    @Test
    public void qqCheckProviderWhileSignedInAnswersTheSessionsUser() throws Exception {
        System.setProperty("stub.qq.account", "ann");
        // QQ is signed in first, so checkProvider answers from the live session's user.
        assertEquals(0, code(signIn("QQ")));
        JSONObject check = call("checkProvider", ",\"providerType\":\"QQ\"");
        assertEquals(0, code(check));
        assertEquals("qq-ann", check.getJSONObject("providerInfo").getString("providerUserId"));
    }

    @Test
    public void vkRequestsAnswerOnceWhateverTheProgressReports() throws Exception {
        System.setProperty("stub.vk.account", "ann");
        signIn("VK");
        // Counts replies around the call to prove the friends list answers exactly once.
        int before = host.engine.replies.size();
        assertEquals(0, code(call("getProviderFriendsList", ",\"providerType\":\"VK\"")));
        assertEquals(1, host.engine.replies.size() - before);

        List<ResultAPI> uploads = new ArrayList<>();
        // uploadProfile is private, so it is invoked by reflection with a listener that collects
        // every ResultAPI it receives.
        Method upload = ProviderVKImpl.class.getDeclaredMethod("uploadProfile", ProviderImpl.ProviderUploadProfileListener.class);
        upload.setAccessible(true);
        upload.invoke(ProviderVKImpl.getInstance(), (ProviderImpl.ProviderUploadProfileListener) uploads::add);
        host.settle();
        // Exactly one result after settling shows the upload answers once, and successfully.
        assertEquals(1, uploads.size());
        assertTrue(uploads.get(0).isSuccess());
    }
}
