/*
 * Robolectric tests for game analytics logs, tracker events and the install referrer. They drive
 * the code both through host.call with a JSON request and through the static Analytics API, then
 * check what the host's server logged and what the Adjust and Singular classes recorded. Logs
 * leave the queue only when the main looper is advanced by a send cycle, so the tests call
 * oneCycle() until remain() reports zero. Configuration and the AnalyticsImpl instance carry state
 * across tests, which is why setUp saves the trackers and tearDown puts back the limits, cycle and
 * trackers and turns both trackers off.
 */
package com.galvivo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.galvivo.base.Property;
import com.galvivo.example.Host;
import com.galvivo.impl.AnalyticsImpl;
import com.galvivo.installreferrer.ReferrerService;
import com.galvivo.stubserver.AnalyticsRoutes;
import com.galvivo.stubserver.GameServer;
import com.singular.sdk.Singular;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Game analytics logs (job 2), tracker events and SDK logs (job 3), install referrer (job 4). */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private Host host;
    /**
     * Trackers read from the configuration file, saved so a test that replaces them can have them
     * restored.
     */
    private List<Analytics.Tracker> fileTrackers;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        fileTrackers = Configuration.getTrackers();
        // Clears the recorded tracker events so counts start at zero in each test.
        Adjust.trackedEvents.clear();
        Singular.events.clear();
    }

    @After
    public void tearDown() {
        Configuration.setTrackers(fileTrackers);
        Configuration.setAnalyticsSendLimit(5);
        Configuration.setAnalyticsQueueLimit(50);
        Configuration.setAnalyticsSendCycleSeconds(1.0f);
        AnalyticsImpl.getInstance().setEnableTracker(Analytics.TrackingType.ADJUST, false);
        AnalyticsImpl.getInstance().setEnableTracker(Analytics.TrackingType.SINGULAR, false);
        host.server.stop();
    }

    private JSONObject call(String method, String params) throws Exception {
        // params must be empty or start with a comma; for example the params ,"eventName":"X" give
        // {"class":"Analytics","method":"sendEvent","targetObject":"Game","eventName":"X"}. An
        // empty answer gives null.
        String answer = host.call("{\"class\":\"Analytics\",\"method\":\"" + method + "\",\"targetObject\":\"Game\"" + params + "}");
        return answer.isEmpty() ? null : new JSONObject(answer);
    }

    private int remain() throws Exception {
        return call("getRemainAnalyticsLogCount", "").getInt("getRemainAnalyticsLogCount");
    }

    /** Lets one send cycle pass on the main looper, then waits for the server's answer. */
    private void oneCycle() {
        // A 1.0-second cycle gives idleFor(1000 ms), which runs every main-looper task due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Configuration.getAnalyticsSendCycleSeconds() * 1000)));
        host.settle();
    }

    /** What AuthV4 setup / Auth initialize call: AnalyticsImpl.initialize, then initializeTrackers. */
    private static void initializeAnalytics() throws Exception {
        AnalyticsImpl.getInstance().initialize();
        // initializeTrackers is private, so it is reached by reflection.
        Method trackers = AnalyticsImpl.class.getDeclaredMethod("initializeTrackers");
        trackers.setAccessible(true);
        trackers.invoke(AnalyticsImpl.getInstance());
    }

    private List<JSONObject> serverLogs(String key, String value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject log : AnalyticsRoutes.logs(host.server)) {
            // optString turns a number into text, so serverLogs("n", "2") matches a log with n =
            // 2; a missing key gives an empty string.
            if (value.equals(log.optString(key))) found.add(log);
        }
        return found;
    }

    @Test
    public void gameLogsAreSentInBatchesOfTheSendLimit() throws Exception {
        initializeAnalytics();
        Configuration.setAnalyticsSendLimit(2);
        // Logs already queued before this test's own are counted, so the asserts below work on
        // differences.
        int before = remain();
        for (int i = 1; i <= 3; i++) {
            assertTrue(call("sendAnalyticsLog", ",\"logData\":{\"event\":\"stage_clear\",\"stage\":" + i + "}").getBoolean("sendAnalyticsLog"));
        }
        Map<String, Object> map = new HashMap<>();
        map.put("event", "gold_spent");
        map.put("gold", 120);
        assertTrue(Analytics.sendAnalyticsLog(map));
        // A request without logData queues nothing.
        assertFalse(call("sendAnalyticsLog", "").getBoolean("sendAnalyticsLog"));
        // Four were added: the three JSON requests and the map, none from the request without
        // logData.
        assertEquals(before + 4, remain());

        oneCycle();
        // With a send limit of 2, one cycle removes exactly two logs; the loop after it drains the
        // rest.
        assertEquals(before + 2, remain());
        while (remain() > 0) oneCycle();

        List<GameServer.Request> batches = host.server.received("analytics", "/log");
        for (GameServer.Request batch : batches) {
            assertTrue(batch.json().getJSONArray("logs").length() <= 2);
        }
        // Four logs at two per batch need at least two batches.
        assertTrue(batches.size() >= 2);
        assertEquals(3, serverLogs("event", "stage_clear").size());
        assertEquals(120, serverLogs("event", "gold_spent").get(0).getInt("gold"));
    }

    @Test
    public void fullQueueRefusesLogsAndTheQueueOutlivesAPause() throws Exception {
        // The limit is set two above the current count, so exactly two more logs fit and the third
        // is refused.
        int limit = remain() + 2;
        Configuration.setAnalyticsQueueLimit(limit);
        assertTrue(Analytics.sendAnalyticsLog(new JSONObject().put("n", 1)));
        assertTrue(Analytics.sendAnalyticsLog(new JSONObject().put("n", 2)));
        assertFalse(Analytics.sendAnalyticsLog(new JSONObject().put("n", 3)));
        assertEquals(limit, remain());

        // Pausing saves the queue and empties it; resuming loads it back.
        host.game.pause();
        assertEquals(0, Analytics.getRemainAnalyticsLogCount());
        host.game.resume();
        assertEquals(limit, Analytics.getRemainAnalyticsLogCount());

        // The loaded logs are the ones queued before the pause, and they are sent.
        Configuration.setAnalyticsQueueLimit(50);
        // A send limit of 50 lets each cycle take up to 50 logs.
        Configuration.setAnalyticsSendLimit(50);
        AnalyticsImpl.getInstance().initialize();
        while (remain() > 0) oneCycle();
        assertEquals(1, serverLogs("n", "2").size());
        // The refused third log never reaches the server.
        assertEquals(0, serverLogs("n", "3").size());
    }

    @Test
    public void trackerEventsReachAdjustAndSingularAndSdkLogsTheServer() throws Exception {
        Analytics.Tracker adjust = new Analytics.Tracker(Analytics.TrackingType.ADJUST, "adjust", "adj-id", "adj-key");
        adjust.trackerEvents.put("TutorialComplete", "adj_tc");
        adjust.trackerEvents.put("Install", "adj_install");
        Analytics.Tracker singular = new Analytics.Tracker(Analytics.TrackingType.SINGULAR, "singular", "sng-id", "sng-key");
        singular.trackerEvents.put("TutorialComplete", "sng_tc");
        Configuration.setTrackers(Arrays.asList(adjust, singular));
        Application app = RuntimeEnvironment.getApplication();
        // The mutable package info lets the test set the app version that decides between the
        // install and update logs.
        PackageInfo packageInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        packageInfo.versionName = "1.0";
        initializeAnalytics();
        // Adjust takes its app token from the tracker's fourth argument and Singular its API key
        // from the third.
        assertEquals("adj-key", Adjust.config.appToken);
        assertEquals("sandbox", Adjust.config.environment);
        assertEquals("sng-id", Singular.config.apiKey);

        call("sendEvent", ",\"eventName\":\"TutorialComplete\"");
        Analytics.sendTutorialComplete();
        // These totals are running counts since setUp cleared the lists.
        assertEquals(2, Adjust.trackedEvents.size());
        assertEquals("adj_tc", Adjust.trackedEvents.get(1).eventToken);
        assertEquals(Arrays.asList("sng_tc"), Singular.events.get(1));
        // An event no tracker maps goes nowhere.
        call("sendEvent", ",\"eventName\":\"BossKilled\"");
        assertEquals(2, Adjust.trackedEvents.size());
        assertEquals(2, Singular.events.size());

        // A tracker turned off gets nothing more.
        call("setEnableTracker", ",\"trackingType\":\"ADJUST\",\"isEnable\":false");
        Analytics.sendTutorialComplete();
        // After ADJUST is disabled only Singular's count grows, from 2 to 3.
        assertEquals(2, Adjust.trackedEvents.size());
        assertEquals(3, Singular.events.size());

        // Funnel steps: one log per sectionId in a run; a sectionId that is not a number sends none.
        call("sendUserEntryFunnelsLogs", ",\"funnelTrack\":\"7301\",\"optionTag\":\"lobby\"");
        // Only the first of these three calls queues a log, so the one funnel log has sectionId
        // 7301 and tag3 "lobby", not "again".
        call("sendUserEntryFunnelsLogs", ",\"funnelTrack\":\"7301\",\"optionTag\":\"again\"");
        call("sendUserEntryFunnelsLogs", ",\"funnelTrack\":\"seven\"");
        Configuration.setAnalyticsSendLimit(50);
        while (remain() > 0) oneCycle();

        // The first start of the app sent the install log, with the common fields.
        List<JSONObject> install = serverLogs("category", "hive_first_open");
        // Exactly one hive_first_open log so far, marked install for version 1.0.
        assertEquals(1, install.size());
        assertEquals("install", install.get(0).getString("installType"));
        assertEquals(Configuration.getAppId(), install.get(0).getString("appId"));
        List<JSONObject> funnels = serverLogs("category", "hive_user_entry_log");
        assertEquals(1, funnels.size());
        assertEquals(7301, funnels.get(0).getInt("sectionId"));
        assertEquals("lobby", funnels.get(0).getString("tag3"));

        // The next start of the same version is a plain open; a new version sends the update log.
        AnalyticsImpl.getInstance().initialize();
        // The same version again: nothing is queued, so remain() is 0.
        assertEquals(0, remain());
        packageInfo.versionName = "1.1";
        AnalyticsImpl.getInstance().initialize();
        while (remain() > 0) oneCycle();
        // Index 1 is the update log, after the install log at index 0.
        assertEquals("update", serverLogs("category", "hive_first_open").get(1).getString("installType"));
    }

    @Test
    public void installReferrerReachesTrackersAndTheProvisionServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads&utm_campaign=spring"));
        // Idling the main looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // The configured trackers (hive_config.xml: Adjust and Singular) get the referrer.
        assertEquals("utm_source=ads&utm_campaign=spring", Adjust.referrer);
        assertEquals("utm_source=ads&utm_campaign=spring", Singular.referrer);

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ReferrerService.class.getName(), service.getComponent().getClassName());
        // The test builds and runs the service itself; the result is then polled for with waitFor
        // rather than asserted at once.
        Robolectric.buildIntentService(ReferrerService.class, service).create().handleIntent();
        waitFor(() -> "true".equals(Property.getInstance().getValue("auth.is_sent_referrer")));
        assertEquals("utm_source=ads&utm_campaign=spring", Property.getInstance().getValue("auth.referrer"));
        assertTrue(AnalyticsRoutes.referrers(host.server).containsValue("utm_source=ads&utm_campaign=spring"));

        // Another action is ignored; a broadcast without a referrer sends "google".
        app.sendBroadcast(new Intent("com.example.OTHER").putExtra("referrer", "x"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("google", shadowOf(app).getNextStartedService().getStringExtra("referrer"));

        // errno other than 0 (the server refuses an empty referrer) leaves the referrer unsent.
        Property.getInstance().setValue("auth.is_sent_referrer", "");
        // Both properties are cleared so the send starts as if no referrer had been stored or
        // sent.
        Property.getInstance().setValue("auth.referrer", "");
        ReferrerService.SendToReferrer(app);
        // The second request to /provision/referrer is this one; the first came from the service
        // run above.
        waitFor(() -> host.server.received("provision", "/provision/referrer").size() == 2);
        // A short pause lets the answer be handled before checking that the flag stayed empty.
        Thread.sleep(300);
        assertEquals("", Property.getInstance().getValue("auth.is_sent_referrer"));
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        // Polls every 20 ms for up to 10 seconds, idling the main looper each time so posted work
        // runs; the final assert fails the test on timeout.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
