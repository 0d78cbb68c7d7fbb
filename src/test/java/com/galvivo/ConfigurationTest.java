/*
 * Robolectric tests that drive Configuration two ways: through JSON requests sent to the engine
 * plugin, and directly through its static methods. They also cover PlatformHelper's share flow and
 * the Logger bridge to logcat. Each test builds a new Host. Because Configuration keeps its
 * settings in static state, tearDown writes the zone, server id, logging switch, age gate,
 * trackers and analytics limits back to the values the other tests expect, then stops the stub
 * server. The call helper turns a method name plus extra JSON fields into a Configuration request
 * aimed at "Game", and parses the answer.
 */
package com.galvivo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.example.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Settings (jobs 1), share (job 5) and engine logging (job 6). */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    /**
     * The harness for this test; it is rebuilt in setUp, and tearDown stops its server.
     */
    private Host host;
    /**
     * The trackers as loaded from the config file, saved so tearDown can put them back after
     * setTrackers replaces them.
     */
    private List<Analytics.Tracker> fileTrackers;
    /**
     * The default locale before the test, restored in tearDown because the game-language test
     * changes it.
     */
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Read before any test changes the trackers, so this is the file's list; the first test
        // expects two entries here.
        fileTrackers = Configuration.getTrackers();
        // gameLanguageMapsAndIsKeptInProperty sets several default locales, and later tests would
        // otherwise inherit the last one.
        locale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        // The settings live in a process-wide singleton: put back what hive_config.xml gave.
        Locale.setDefault(locale);
        Configuration.setZone(Configuration.ZoneType.TEST);
        Configuration.setServerId("GLOBAL");
        Configuration.setUseLog(true);
        Configuration.setAgeGateU13(false);
        Configuration.setTrackers(fileTrackers);
        Configuration.setAnalyticsSendLimit(5);
        Configuration.setAnalyticsQueueLimit(50);
        Configuration.setAnalyticsSendCycleSeconds(1.0f);
        // Stops the stub server held by this test's Host, after the settings are reset.
        host.server.stop();
    }

    /**
     * params must begin with a comma because it is pasted right after the targetObject value; for
     * example, call("getZone", "") sends
     * {"class":"Configuration","method":"getZone","targetObject":"Game"}.
     */
    private JSONObject call(String method, String params) throws Exception {
        String answer = host.call("{\"class\":\"Configuration\",\"method\":\"" + method + "\",\"targetObject\":\"Game\"" + params + "}");
        // An empty answer becomes null, so a caller that chains getJSONObject or getString on it
        // would throw.
        return answer.isEmpty() ? null : new JSONObject(answer);
    }

    @Test
    public void settingsWorkThroughThePluginAndTheFacade() throws Exception {
        // hive_config.xml as HiveInitProvider's context let ConfigurationImpl read it.
        JSONObject snapshot = call("getConfiguration", "").getJSONObject("getConfiguration");
        // Every snapshot value is read as a string, so the age gate shows up as the text "false"
        // and not as a boolean.
        assertEquals("TEST", snapshot.getString("zone"));
        assertEquals("GLOBAL", snapshot.getString("serverId"));
        assertEquals("false", snapshot.getString("useAgeGateU13"));
        assertEquals("com.galvivo.sample", snapshot.getString("appId"));
        assertEquals(2, fileTrackers.size());
        // The first tracker from the file maps the event name "tutorial_complete" to the token
        // "tc01".
        assertEquals("tc01", fileTrackers.get(0).trackerEvents.get("tutorial_complete"));

        // Each setter carries its value under a key named like the method, for example
        // "setServerId":"KR-7".
        call("setServerId", ",\"setServerId\":\"KR-7\"");
        assertEquals("KR-7", call("getServerId", "").getString("getServerId"));
        assertEquals("KR-7", Configuration.getServerId());

        call("setAgeGateU13", ",\"setAgeGateU13\":true");
        assertTrue(call("getAgeGateU13", "").getBoolean("getAgeGateU13"));
        // Clearing the flag through the static facade and reading it back through the plugin shows
        // that both paths share one setting.
        Configuration.setAgeGateU13(false);
        assertFalse(call("getAgeGateU13", "").getBoolean("getAgeGateU13"));

        // Values set through the plugin are read back both from the facade and from plugin
        // getters, so each path sees the other's writes.
        call("setAnalyticsQueueLimit", ",\"setAnalyticsQueueLimit\":7");
        call("setAnalyticsSendLimit", ",\"setAnalyticsSendLimit\":3");
        call("setAnalyticsSendCycleSeconds", ",\"setAnalyticsSendCycleSeconds\":2.5");
        assertEquals(7, Configuration.getAnalyticsQueueLimit());
        assertEquals(3, call("getAnalyticsSendLimit", "").getInt("getAnalyticsSendLimit"));
        // The cycle travels as a float, so 2.5 is compared with a small tolerance.
        assertEquals(2.5, call("getAnalyticsSendCycleSeconds", "").getDouble("getAnalyticsSendCycleSeconds"), 0.001);

        // The plugin's tracker list becomes the configured trackers.
        call("setTrackers", ",\"setTrackers\":[{\"trackingType\":\"ADJUST\",\"name\":\"adjust\",\"id\":\"a-1\",\"key\":\"ak-1\"},"
                + "{\"trackingType\":\"SINGULAR\",\"name\":\"singular\",\"id\":\"s-1\",\"key\":\"sk-1\"}]");
        // The JSON list has replaced the two trackers from the file, in the same order, with the
        // tracking type parsed from its name.
        List<Analytics.Tracker> trackers = Configuration.getTrackers();
        assertEquals(2, trackers.size());
        assertEquals(Analytics.TrackingType.SINGULAR, trackers.get(1).trackingType);
        assertEquals("sk-1", trackers.get(1).key);
        assertEquals(2, call("getTrackers", "").getJSONArray("getTrackers").length());

        // An unknown tracking type is refused and the trackers stay as they were.
        JSONObject failed = call("setTrackers", ",\"setTrackers\":[{\"trackingType\":\"NOPE\",\"id\":\"x\",\"key\":\"y\"}]");
        // The refusal comes back as a resultAPI object whose errorCode is INTERNAL_ERROR.
        assertEquals(ResultAPI.INTERNAL_ERROR, failed.getJSONObject("resultAPI").getInt("errorCode"));
        // Still the ADJUST and SINGULAR pair: the whole list is rejected, not just its bad entry.
        assertEquals(2, Configuration.getTrackers().size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aConfigFileWithOddPermissionAndEventEntriesIsStillRead() throws Exception {
        // A game's hive_config.xml: a permission list without value children, an event given as text.
        String xml = "<properties><appId>com.galvivo.odd</appId><zone>test</zone>"
                + "<facebookPermissions><scope>email</scope></facebookPermissions><trackers><tracker name=\"adjust\" id=\"a\" key=\"k\">"
                + "<events><event>tc00</event><event name=\"start\" value=\"s1\"/></events></tracker></trackers></properties>";
        // openRawResource below returns the test XML for any resource id, so every raw read that
        // Configuration makes gets this file.
        Resources real = host.game.get().getResources();
        Resources game = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override public InputStream openRawResource(int id) {
                return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            }
        };
        // activityContext and context are private static fields, reached by reflection so their
        // current values can be saved and restored.
        Field activityField = Configuration.class.getDeclaredField("activityContext");
        Field contextField = Configuration.class.getDeclaredField("context");
        activityField.setAccessible(true);
        contextField.setAccessible(true);
        Object activity = activityField.get(null), context = contextField.get(null);
        Map<String, Object> parsed;
        try {
            // Clearing activityContext and setting the wrapper context routes getConfiguration's
            // resource reads to the overridden Resources, as the "com.galvivo.odd" appId below
            // shows.
            activityField.set(null, null);
            Configuration.setContext(new ContextWrapper(host.game.get().getApplicationContext()) {
                @Override public Resources getResources() { return game; }
            });
            parsed = Configuration.getConfiguration();
        } finally {
            // Runs even if parsing throws, so later tests keep the host's own contexts.
            activityField.set(null, activity);
            contextField.set(null, context);
        }
        assertNotNull(parsed);
        assertEquals("com.galvivo.odd", parsed.get("appId"));
        // A permission list whose children are <scope> rather than value elements yields an empty
        // list instead of an error.
        assertTrue(((List<String>) parsed.get("facebookPermissions")).isEmpty());
        // The text-only event <event>tc00</event> does not stop parsing: the named event start
        // still maps to s1.
        assertEquals("s1", ((List<Analytics.Tracker>) parsed.get("trackers")).get(0).trackerEvents.get("start"));
    }

    @Test
    public void gameLanguageMapsAndIsKeptInProperty() throws Exception {
        // A US default locale keeps the Chinese case from picking its script from the machine's
        // locale.
        Locale.setDefault(Locale.US);
        // Each pair is request and expected answer: upper-case "KO" becomes "ko", "zh" under a US
        // locale becomes "zh-hant", "pt" stays as is, and the unknown "xx" falls back to "en".
        String[][] cases = {{"KO", "ko"}, {"zh", "zh-hant"}, {"pt", "pt"}, {"xx", "en"}};
        for (String[] c : cases) {
            JSONObject answer = call("setGameLanguage", ",\"setGameLanguage\":\"" + c[0] + "\"");
            // The request string is the assertion message, so a failure names the case.
            assertEquals(c[0], c[1], answer.getString("setGameLanguage"));
            // The mapped value, not the request, is what gets stored under config.gameLanguage.
            assertEquals(c[1], Property.getInstance().getValue("config.gameLanguage"));
        }
        // The country of the locale picks the Chinese script, and the script of the locale beats
        // it (a locale with a script and no country).
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        // SIMPLIFIED_CHINESE is zh with country CN, and that country gives zh-hans.
        assertEquals("zh-hans", Configuration.setGameLanguage("zh"));
        Locale.setDefault(Locale.forLanguageTag("zh-Hans"));
        assertEquals("zh-hans", Configuration.setGameLanguage("zh"));
        Locale.setDefault(Locale.forLanguageTag("zh-Hant-CN"));
        // Script Hant with country CN: the script wins and gives zh-hant.
        assertEquals("zh-hant", Configuration.setGameLanguage("zh"));
    }

    @Test
    public void zoneSwitchesTheUrlTableAndThePropertyFiles() throws Exception {
        // The stub server's analytics URL, which the ANALYTICS key must resolve to while the zone
        // is TEST.
        String standIn = host.server.url("analytics");
        assertEquals(standIn, UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ANALYTICS));
        Property.getInstance().setValue("config.test.marker", "in-test");
        // The marker is written to the test zone's property file, so finding it again after the
        // round trip shows that each zone keeps its own file.
        Property.getInstance().writeProperties();

        call("setZone", ",\"setZone\":\"sandbox\"");
        // The zone name is accepted in lower case and reported in upper case.
        assertEquals("SANDBOX", call("getZone", "").getString("getZone"));
        // The sandbox table has its own URLs: the stand-in was set for the test zone only.
        assertEquals("https://sandbox-analytics-log.svc-log.example", UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ANALYTICS));
        // Under sandbox the marker is gone, because the sandbox zone reads a different property
        // file.
        assertNull(Property.getInstance().getValue("config.test.marker"));

        // An unknown zone is refused and the zone stays.
        JSONObject failed = call("setZone", ",\"setZone\":\"moon\"");
        assertEquals(ResultAPI.INTERNAL_ERROR, failed.getJSONObject("resultAPI").getInt("errorCode"));
        // The refused "moon" leaves the zone that was set before it.
        assertEquals(Configuration.ZoneType.SANDBOX, Configuration.getZone());

        // Switching back through the facade restores both the test URL table and the test zone's
        // property values.
        Configuration.setZone(Configuration.ZoneType.TEST);
        assertEquals(standIn, UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ANALYTICS));
        assertEquals("in-test", Property.getInstance().getValue("config.test.marker"));
    }

    @Test
    public void shareOpensTheChooserAndTheResultAnswersTheEngine() throws Exception {
        // The shadow records the activities the game starts, so the chooser intent can be
        // inspected.
        ShadowActivity game = shadowOf(host.game.get());
        // Type 1 shares text with a subject; type 2 shares text plus two content URIs as media.
        String[] requests = {
                "{\"class\":\"PlatformHelper\",\"method\":\"share\",\"targetObject\":\"Game\",\"shareType\":1,\"shareSubject\":\"Hi\",\"shareText\":\"Play with me\"}",
                "{\"class\":\"PlatformHelper\",\"method\":\"share\",\"targetObject\":\"Game\",\"shareType\":2,\"shareText\":\"Look\",\"shareMedia\":[\"content://pics/1.png\",\"content://pics/2.png\"]}"};
        // The expected action of the wrapped intent for each request, by index.
        String[] actions = {Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE};
        for (int i = 0; i < 2; i++) {
            // The reply count before this share, so exactly one new reply can be checked after the
            // result comes back.
            int replies = host.engine.replies.size();
            host.plugin.callNative(requests[i]);
            // Runs queued main-thread work so the chooser has been started before it is peeked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent chooser = game.peekNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps the actual share intent in EXTRA_INTENT.
            Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(actions[i], shared.getAction());
            // The text request carries its text in EXTRA_TEXT; the media request carries both URIs
            // as a list in EXTRA_STREAM.
            if (i == 0) assertEquals("Play with me", shared.getStringExtra(Intent.EXTRA_TEXT));
            else assertEquals(2, shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

            // The chooser's result comes back through HiveActivity.onActivityResult.
            host.settle();
            assertEquals(replies + 1, host.engine.replies.size());
            JSONObject reply = host.reply("share");
            assertTrue(reply.getBoolean("isSuccess"));
            assertEquals(ResultAPI.SUCCESS, reply.getJSONObject("resultAPI").getInt("errorCode"));
        }

        // No share at all, or a share type that is neither text nor media, fails at once.
        final Boolean[] result = new Boolean[1];
        PlatformHelper.share(null, r -> result[0] = r);
        // The null share answers false at once, with no looper idling in between.
        assertEquals(Boolean.FALSE, result[0]);
        // shareType 3 is neither text nor media.
        JSONObject unknown = host.replyTo("{\"class\":\"PlatformHelper\",\"method\":\"share\",\"targetObject\":\"Game\",\"shareType\":3,\"shareText\":\"?\"}");
        assertFalse(unknown.getBoolean("isSuccess"));
    }

    @Test
    public void engineLoggingReachesLogcatWhileLoggingIsOn() throws Exception {
        // Each of the five Logger methods is sent once, with tag Engine and a message naming the
        // method.
        String[] methods = {"log", "d", "i", "w", "e"};
        for (String m : methods) {
            host.call("{\"class\":\"Logger\",\"method\":\"" + m + "\",\"targetObject\":\"Game\",\"tag\":\"Engine\",\"msg\":\"msg-" + m + "\"}");
        }
        List<String> lines = new ArrayList<>();
        // Every engine line lands under Const.TAG, with the engine's tag folded into the message,
        // for example "[Engine] msg-d".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Const.TAG)) lines.add(item.msg);
        // The method name is the assertion message, so a failure names the level that did not
        // arrive.
        for (String m : methods) assertTrue(m, lines.contains("[Engine] msg-" + m));
        assertTrue(new JSONObject(host.call("{\"class\":\"Logger\",\"method\":\"isActivateLogging\",\"targetObject\":\"Game\"}")).getBoolean("isActivateLogging"));

        // With logging off the engine's lines are dropped.
        call("setUseLog", ",\"setUseLog\":false");
        // isActivateLogging follows the useLog setting that was just turned off.
        assertFalse(new JSONObject(host.call("{\"class\":\"Logger\",\"method\":\"isActivateLogging\",\"targetObject\":\"Game\"}")).getBoolean("isActivateLogging"));
        host.call("{\"class\":\"Logger\",\"method\":\"e\",\"targetObject\":\"Game\",\"tag\":\"Engine\",\"msg\":\"silent\"}");
        // Checked over every line under the tag, so the error-level message is dropped even though
        // it is the most severe level.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Const.TAG)) assertNotEquals("[Engine] silent", item.msg);
    }
}
