/*
 * Robolectric tests that drive the push plugin through the Host's JSON call bridge and check what
 * follows on the shadow AlarmManager and NotificationManager, in stored Property values and in
 * what the stub push server recorded. setUp resets the SDK singletons and persisted push state and
 * registers GameActivity as the launcher; tearDown stops the stub server. Most tests first sign in
 * as a guest with signIn, then call Push methods through call, which settles until a reply shows
 * up. Remote messages skip Firebase: remoteMessage hands a RemoteMessage straight to
 * MessagingService.onMessageReceived.
 */
package com.galvivo;

import static com.galvivo.example.Host.code;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.galvivo.base.Property;
import com.galvivo.example.GameActivity;
import com.galvivo.example.Host;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.PushImpl;
import com.galvivo.impl.push.PushConfig;
import com.galvivo.impl.push.PushManager;
import com.galvivo.impl.push.PushResource;
import com.galvivo.impl.push.PushResourceHandler;
import com.galvivo.impl.push.fcm.MessagingService;
import com.galvivo.stubserver.PushRoutes;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.LinkedHashMap;
import java.util.Map;

/** Push: local pushes, foreground and remote push settings, the FCM token, remote messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Host host;
    private PushRoutes server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // PushRoutes exposes what the stub server saw for push requests (agreements by vid, tokens
        // by did/vid key, confirmed bulk ids, sender ids per app id), which the tests assert
        // against.
        server = PushRoutes.of(host.server);
        app = RuntimeEnvironment.getApplication();
        // The SDK's singletons outlive a test in this JVM: signed out, not set up, no push manager
        // (it keeps the Application of the test that built it), no Firebase app, no push state.
        AuthV4Impl.getInstance().reset();
        // With mPush null the next AuthV4 setup has to build a new push manager for this test's
        // Application; a later test clears it again to force the stored pushes to be re-armed.
        setStatic(PushManager.class, "mPush", null);
        ((Map<?, ?>) getStatic(FirebaseApp.class, "apps")).clear();
        // Each pair is a Property key and the value it is reset to: no player, no token, no
        // senders, token state "NeedToSend", no received log, badge 0, and local and remote pushes
        // enabled while running.
        String[][] fresh = {{"authv4.player_info_json", ""}, {"push.regid_fcm", ""}, {"push.fcm_registration_date", "0"},
                {"push.registered_senderids", ""}, {"push.has_fully_registered_token_ever", "NeedToSend"},
                {"push.received_push", ""}, {"push.badge_count", "0"}, {"push.is_local_push_enabled_on_running", "true"},
                {"push.is_remote_push_enabled_on_running", "true"}};
        for (String[] value : fresh) {
            Property.getInstance().setValue(value[0], value[1]);
        }
        // The game's launcher activity, which a tapped notification opens.
        ComponentName launcher = new ComponentName(app, GameActivity.class);
        // Without the MAIN/LAUNCHER intent filter, a package-manager lookup for the launch
        // activity finds nothing, so a notification would have no activity to open.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // Lets work queued while Host was built finish before any test runs.
        host.settle();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    /**
     * Reads a static field by name, private or not; getDeclaredField throws NoSuchFieldException
     * if the field is renamed, which fails setUp rather than silently skipping the reset.
     */
    private static Object getStatic(Class<?> cls, String name) throws Exception {
        java.lang.reflect.Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Writes a static field by name; the null receiver in set only works for static fields.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        java.lang.reflect.Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The reply to one plugin request (waiting a little longer for a slow first sign-in), or null. */
    private JSONObject call(String cls, String method, String params) throws Exception {
        // A reply is detected by the reply list growing past this count, so earlier replies for
        // the same method never count. Up to 20 settles are tried; if the count is still unchanged
        // after that, the method returns null instead of a stale reply.
        int before = host.engine.replies.size();
        host.call("{\"class\":\"" + cls + "\",\"method\":\"" + method + "\",\"targetObject\":\"Game\"" + params + "}");
        for (int i = 0; i < 20 && host.engine.replies.size() == before; i++) {
            host.settle();
        }
        return host.engine.replies.size() > before ? host.reply(method) : null;
    }


    /**
     * Both setup and the guest signIn must answer code 0; the vid of the account now signed in is
     * returned for tests that look it up on the server.
     */
    private String signIn() throws Exception {
        assertEquals(0, code(call("AuthV4", "setup", "")));
        assertEquals(0, code(call("AuthV4", "signIn", ",\"providerType\":\"GUEST\"")));
        return AuthV4Impl.getAccountV4().vid;
    }

    /**
     * after is the delay in seconds, which the reboot test relies on (60 gives a due time within
     * 60,000 ms). The icon_color string is later expected as the ARGB int 0xFF0000FF, and active
     * "non_sound" as a channel with no sound or vibration.
     */
    private JSONObject registerLocalPush(int id, long after, String title) throws Exception {
        JSONObject push = new JSONObject().put("noticeID", id).put("title", title).put("msg", "msg " + id)
                .put("after", after).put("bigmsg", "big " + id).put("ticker", "").put("type", "bar")
                .put("icon", "hive_push_icon").put("sound", "").put("active", "non_sound").put("broadcastAction", "")
                .put("buckettype", 0).put("bucketsize", 1).put("bigpicture", "").put("icon_color", "#FF0000FF");
        return call("Push", "registerLocalPush", ",\"localPush\":" + push);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The log of pushes already received, expected to read like "local1|" for local notice 1 and
     * "gcm1000005|" for remote notice 5.
     */
    private String received() {
        return Property.getInstance().getValue("push.received_push", "");
    }

    /**
     * Each call starts a new MessagingService and passes a data-only message; settle lets the
     * notification and any confirmation traffic finish before the test checks.
     */
    private void remoteMessage(String noticeId, String bulkId) {
        MessagingService service = Robolectric.setupService(MessagingService.class);
        service.onMessageReceived(new RemoteMessage("sender", Map.of("noticeID", noticeId, "title", "Event",
                "msg", "A new event", "bulk_id", bulkId), null));
        host.settle();
    }

    @Test
    public void twoLocalPushesOneFiresAndOneIsUnregistered() throws Exception {
        signIn();
        assertEquals(0, code(registerLocalPush(1, 60, "First")));
        JSONObject second = registerLocalPush(2, 120, "Second");
        assertEquals(0, code(second));
        assertEquals(2, second.getJSONObject("localPush").getInt("noticeID"));
        // One alarm and one stored PushResource per registered push.
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertEquals(2, PushResourceHandler.load(app).size());

        call("Push", "unregisterLocalPush", ",\"noticeID\":2");
        assertEquals(1, alarms().getScheduledAlarms().size());
        // Stored resources are keyed by noticeID as text, so only "1" is left after notice 2 is
        // unregistered and its alarm cancelled.
        assertEquals("[1]", PushResourceHandler.load(app).keySet().toString());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The alarm must be allowed while idle so it still fires in Doze.
        assertTrue(alarm.isAllowWhileIdle());
        alarms().fireAlarm(alarm);
        host.settle();

        Notification notification = notifications().getNotification(1);
        assertNotNull(notification);
        assertEquals("First", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("msg 1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("big 1", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // "#FF0000FF" parsed as ARGB: alpha FF, red 00, green 00, blue FF.
        assertEquals(0xFF0000FF, notification.color);
        assertEquals(R.drawable.hive_push_icon, notification.getSmallIcon().getResId());
        // non_sound: a quiet channel without sound or vibration.
        android.app.NotificationChannel channel = notifications().getNotificationChannels().stream()
                .filter(c -> c.getId().equals(notification.getChannelId())).findFirst().get();
        assertNull(channel.getSound());
        assertFalse(channel.shouldVibrate());
        // Only notice 1 is shown, under notification id 1, its own noticeID; once it fires its
        // stored resource is dropped and it is logged with the "local" prefix.
        assertEquals(1, notifications().size());
        assertTrue(PushResourceHandler.load(app).isEmpty());
        assertEquals("local1|", received());
    }

    @Test
    public void storedLocalPushIsReArmedForItsOwnTimeAfterAReboot() throws Exception {
        signIn();
        registerLocalPush(4, 60, "Later");
        // It was stored when the device had been up for ten days; after a reboot uptime starts again.
        LinkedHashMap<String, PushResource> stored = PushResourceHandler.load(app);
        // 10 × 24 × 3600 × 1000 = 864,000,000 ms is added to the stored uptime stamp, so it lies
        // far ahead of the current elapsedRealtime, as it would after a reboot.
        stored.get("4").elapsedRealtime += 10L * 24 * 3600 * 1000;
        PushResourceHandler.save(app, stored);
        // The push manager is dropped so the next setup rebuilds it from the saved resources and
        // re-arms them.
        setStatic(PushManager.class, "mPush", null);
        call("AuthV4", "setup", "");

        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        // The trigger time is measured against wall-clock time for RTC alarms and against uptime
        // otherwise, so the check holds for either alarm type.
        boolean wallClock = alarm.getType() == AlarmManager.RTC_WAKEUP || alarm.getType() == AlarmManager.RTC;
        long due = alarm.getTriggerAtMs() - (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime());
        // The re-armed alarm must be due in the future and within the original 60 s, not ten days
        // off and not already past.
        assertTrue("due in " + due + " ms", due > 0 && due <= 60_000);
    }

    @Test
    public void foregroundSettingIsStoredAndKeepsPushesOutWhileTheAppIsInFront() throws Exception {
        signIn();
        JSONObject set = call("Push", "setForegroundPush",
                ",\"pushSetting\":{\"useForegroundRemotePush\":false,\"useForegroundLocalPush\":false}");
        assertEquals(0, code(set));
        JSONObject get = call("Push", "getForegroundPush", "");
        assertFalse(get.getJSONObject("pushSetting").getBoolean("useForegroundRemotePush"));
        assertFalse(get.getJSONObject("pushSetting").getBoolean("useForegroundLocalPush"));

        // The game is in front: the local push fires and is forgotten, the remote one is dropped.
        registerLocalPush(3, 10, "Quiet");
        // With foreground local pushes off, firing the 10 s alarm while the game is in front shows
        // nothing, yet still removes the stored resource.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        host.settle();
        remoteMessage("7", "bulk-quiet");
        assertEquals(0, notifications().size());
        assertTrue(PushResourceHandler.load(app).isEmpty());
        // The dropped remote message is not logged either, so the received log stays empty.
        assertEquals("", received());
    }

    @Test
    public void remotePushAgreementIsSetAndReadBack() throws Exception {
        String vid = signIn();
        JSONObject first = call("Push", "getRemotePush", "");
        assertEquals(0, code(first));
        // Before any setting, the agreement reads notice on and night off.
        assertTrue(first.getJSONObject("remotePush").getBoolean("isAgreeNotice"));
        assertFalse(first.getJSONObject("remotePush").getBoolean("isAgreeNight"));

        assertEquals(0, code(call("Push", "setRemotePush", ",\"remotePush\":{\"isAgreeNotice\":false,\"isAgreeNight\":true}")));
        // The server stores an agreement as {notice, night} with 1 for true, so false/true becomes
        // {0, 1}.
        assertArrayEquals(new int[] {0, 1}, server.agreements.get(vid));
        JSONObject read = call("Push", "getRemotePush", "");
        assertFalse(read.getJSONObject("remotePush").getBoolean("isAgreeNotice"));
        assertTrue(read.getJSONObject("remotePush").getBoolean("isAgreeNight"));

        // A game that asks for no answer: the agreement is stored and nothing crashes.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A crash on any thread during the null-listener call would reach this handler and be
        // kept; the previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            Push.setRemotePush(new Push.RemotePush(true, false), null);
            host.settle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(crash[0]);
        // The second setting, true/false, reached the server as {1, 0} even without a listener.
        assertArrayEquals(new int[] {1, 0}, server.agreements.get(vid));
    }

    @Test
    public void tokenIsRegisteredForTheDeviceThenForThePlayer() throws Exception {
        String vid = signIn();
        String did = Property.getInstance().getValue("authv4.did");
        String sender = server.senderIdsOf(ConfigurationImpl.getInstance().getAppId()).get(0);
        // The stub server issues tokens as "stubfcm:" plus package name plus ":" plus the sender
        // id.
        String token = "stubfcm:" + app.getPackageName() + ":" + sender;
        // Setup fetched the sender ids and a token before anyone signed in: registered for the device.
        assertEquals(token, server.tokens.get("did:" + did).get("fcm"));
        assertArrayEquals(new String[] {sender}, PushConfig.loadSenderIDs(app));
        assertEquals("NeedToSend", Property.getInstance().getValue("push.has_fully_registered_token_ever"));

        // The next setup keeps the token (same senders, not expired) and registers it for the player.
        call("AuthV4", "setup", "");
        // After the second setup the same token is filed under "vid:<vid>" and the state moves to
        // "AlreadySent".
        assertEquals(token, server.tokens.get("vid:" + vid).get("fcm"));
        assertEquals("AlreadySent", Property.getInstance().getValue("push.has_fully_registered_token_ever"));
        // Each of the two setups asked the server for sender ids once, so /sender was hit twice.
        assertEquals(2, host.server.received("push", "/sender").size());
    }

    @Test
    public void remoteMessageIsShownAndItsTapIsConfirmed() throws Exception {
        signIn();
        remoteMessage("5", "bulk-77");
        // Remote notifications use id 1000000 plus the noticeID, so notice 5 gets 1000005, and the
        // log entry uses the "gcm" prefix.
        Notification notification = notifications().getNotification(1000005);
        assertNotNull(notification);
        assertEquals("Event", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification number is 1, the first push counted toward the badge.
        assertEquals(1, notification.number);
        assertEquals("gcm1000005|", received());

        // The tap brings the game's activity back with the push; the push is confirmed as opened.
        notification.contentIntent.send();
        host.settle();
        assertEquals("bulk-77", server.confirmed.get(0));
        // Pausing and resuming the game resets the stored badge count to "0".
        host.game.pause().resume();
        assertEquals("0", Property.getInstance().getValue("push.badge_count"));
    }

    @Test
    public void remoteMessageBroadcastCarriesTheBucketValues() throws Exception {
        signIn();
        MessagingService service = Robolectric.setupService(MessagingService.class);
        service.onMessageReceived(new RemoteMessage("sender", Map.of("noticeID", "8", "title", "Event", "msg", "Bundled",
                "broadcastAction", "com.galvivo.example.PUSH", "bucketsize", "5", "buckettype", ""), null));
        host.settle();
        assertNotNull(notifications().getNotification(1000008));
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.galvivo.example.PUSH".equals(i.getAction())).findFirst().get();
        // "5" parses as a number, so it is put in the broadcast as an int extra.
        assertEquals(5, broadcast.getIntExtra("bucketsize", 0));
        // An empty value is no number: it stays text.
        assertEquals("", broadcast.getStringExtra("buckettype"));
    }

    @Test
    public void tapThatStartsTheAppIsConfirmed() throws Exception {
        signIn();
        remoteMessage("6", "bulk-cold");
        // The intent saved in the notification's PendingIntent is used to start GameActivity from
        // scratch, as when a tap launches the app.
        Intent tap = shadowOf(notifications().getNotification(1000006).contentIntent).getSavedIntent();
        Robolectric.buildActivity(GameActivity.class, tap).setup();
        host.settle();
        // The cold start confirms the bulk id exactly once.
        assertEquals("[bulk-cold]", server.confirmed.toString());
    }

    @Test
    public void harmlessMistakesAskNothingOfTheServer() throws Exception {
        assertEquals(0, code(call("AuthV4", "setup", "")));
        // Agreement before sign-in.
        assertEquals("PushNeedSignIn", call("Push", "getRemotePush", "").getJSONObject("resultAPI").getString("code"));
        assertEquals(0, host.server.received("push_new", "/agree/get").size());

        // No local push to register.
        ResultAPI[] answer = new ResultAPI[1];
        // answer[0] is read without settling, so the test expects the listener to run before
        // registerLocalPush returns.
        PushImpl.getInstance().registerLocalPush(null, (result, localPush) -> answer[0] = result);
        assertEquals(ResultAPI.Code.PushInvalidParamLocalPush, answer[0].code);
        // A rejected null push schedules no alarm.
        assertEquals(0, alarms().getScheduledAlarms().size());
    }
}
