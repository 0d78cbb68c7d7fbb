/*
 * Robolectric tests of the plugin entry point and of the base classes the other jobs use. They
 * cover JSON dispatch and its error answer, HttpClient in its synchronous and asynchronous forms,
 * encrypted Property files, the ResultAPI success rule, NavigationBarController, TextFitTextView,
 * ShadowLayout padding, chunked Resource reads and the Android reflection helpers. Each test
 * builds a new Host and stops its stub server afterwards. The tests share no other state; some
 * create files in the context's files directory.
 */
package com.galvivo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.galvivo.base.Android;
import com.galvivo.base.DataModel;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.base.ShadowLayout;
import com.galvivo.base.TextFitTextView;
import com.galvivo.example.Host;
import com.galvivo.stubserver.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The start, the plugin entry and the base classes every job rests on. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void pluginDispatchesKnownMethodsAndAnswersUnknownOnes() throws Exception {
        // A known method answers with its value under a key named like the method, and echoes the
        // targetObject.
        JSONObject answer = new JSONObject(host.call("{\"class\":\"Configuration\",\"method\":\"getHiveSDKVersion\",\"targetObject\":\"Game\"}"));
        assertEquals(Const.HIVE_SDK_VERSION, answer.getString("getHiveSDKVersion"));
        assertEquals("Game", answer.getString("targetObject"));
        // The settings of res/raw/hive_config.xml reached Configuration through HiveInitProvider.
        answer = new JSONObject(host.call("{\"class\":\"Configuration\",\"method\":\"getZone\",\"targetObject\":\"Game\"}"));
        assertEquals("TEST", answer.getString("getZone"));

        // Three kinds of bad request: an unknown class, an unknown method on a known class, and
        // text that is not JSON.
        for (String request : new String[] {
                "{\"class\":\"NoSuchPlugin\",\"method\":\"getZone\",\"targetObject\":\"Game\"}",
                "{\"class\":\"Logger\",\"method\":\"noSuchMethod\",\"targetObject\":\"Game\"}",
                "not json"}) {
            // callNative answers each one synchronously with a resultAPI whose errorCode is
            // INVALID_PARAMETER.
            JSONObject failure = new JSONObject(host.plugin.callNative(request)).getJSONObject("resultAPI");
            assertEquals(ResultAPI.INVALID_PARAMETER, failure.getInt("errorCode"));
        }
    }

    @Test
    public void httpClientPostsGetsAndAnswersAFailedConnection() throws Exception {
        GameServer server = host.server;
        // The /post route echoes the request body and the first X-Game header, and adds an
        // Authorization header to its response.
        server.on("echo", "/post", r -> GameServer.Response.json(new JSONObject()
                .put("body", r.body).put("header", r.headers.get("X-Game").get(0))).header("Authorization", "token-1"));
        server.on("echo", "/get", r -> GameServer.Response.json(new JSONObject().put("a", r.param("a"))));

        HttpClient post = new HttpClient(server.url("echo") + "/post");
        post.addHeader("X-Game", "g1");
        // The cast picks the listener overload; with a null listener the call runs synchronously
        // and returns the response.
        HttpClient.HttpClientResponse response = post.requestHttp("{\"k\":1}", (HttpClient.HttpRequestListener) null);
        assertTrue(response.resultApi.isSuccess());
        assertEquals(200, response.code);
        JSONObject echoed = new JSONObject(response.content);
        assertEquals("{\"k\":1}", echoed.getString("body"));
        assertEquals("g1", echoed.getString("header"));
        // Response headers are exposed as lists per name, so the first value is taken.
        assertEquals("token-1", response.headerFields.get("Authorization").get(0));

        HttpClient get = new HttpClient(server.url("echo") + "/get", HttpClient.HttpMethodType.GET);
        // The value holds a space; getting "x y" back shows that encoding and decoding of the
        // query parameter match.
        get.addParam("a", "x y");
        assertEquals("x y", new JSONObject(get.requestHttp((String) null, null).content).getString("a"));

        // Asynchronous form against a port nobody listens on: the listener still gets a response.
        int closedPort;
        // Binding port 0 gets a free port from the system; closing the socket at once leaves a
        // port with no listener.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        final HttpClient.HttpClientResponse[] answered = new HttpClient.HttpClientResponse[1];
        // The listener form returns before the answer arrives, so the answer is stored for the
        // loop below.
        new HttpClient("http://127.0.0.1:" + closedPort + "/x").requestHttp("{}", (result, r) -> answered[0] = r);
        // Polls for up to 10 seconds, idling the main looper each pass so any callback posted
        // there can run.
        long end = System.currentTimeMillis() + 10000;
        while (answered[0] == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertNotNull(answered[0]);
        // A refused connection still produces a response, marked as failed in resultApi.
        assertTrue(answered[0].resultApi.isFailure());
    }

    @Test
    public void propertyFileRoundTripsEncrypted() throws Exception {
        Property written = new Property("core_test.dat");
        written.setValue("player", "secret-player-42");
        assertTrue(written.writeProperties());
        // The file name is the zone's value, an underscore, then the name given to Property,
        // inside the files directory.
        File file = new File(Configuration.getContext().getFilesDir(), Configuration.getZone().getValue() + "_core_test.dat");
        // The plaintext does not appear in the raw bytes, so the value is stored encoded.
        assertFalse(new String(Files.readAllBytes(file.toPath())).contains("secret-player-42"));

        // A fresh instance has to load from disk, so the value cannot come from the writer's
        // memory.
        Property read = new Property("core_test.dat");
        assertTrue(read.loadProperties());
        assertEquals("secret-player-42", read.getValue("player"));
    }

    @Test
    public void resultApiSuccessRule() {
        // A ResultAPI built with no arguments counts as a success.
        assertTrue(new ResultAPI().isSuccess());
        assertFalse(new ResultAPI().isFailure());
        ResultAPI failure = new ResultAPI(ResultAPI.INVALID_PARAMETER, ResultAPI.Code.CommonInvalidParameter);
        assertFalse(failure.isSuccess());
        assertTrue(failure.isFailure());
        // The SUCCESS error code alone is not enough: with a non-success Code the result is still
        // not a success.
        assertFalse(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.CommonInvalidParameter).isSuccess());
    }

    @Test
    public void navigationBarHidesAndComesBackAfterTheDelay() {
        Activity activity = host.game.get();
        View view = activity.getWindow().getDecorView();
        NavigationBarController controller = NavigationBarController.getInstance();
        // create hides the navigation bar on the given view straight away.
        controller.create(view);
        assertNotEquals(0, view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        controller.setNavigationVisibility(true);
        assertEquals(0, view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        controller.onWindowFocusChanged(true);
        // After focus comes back and 1000 ms pass on the main looper, the bar is hidden again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNotEquals(0, view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Test
    public void navigationBarControllerLetsAFinishedActivityGo() throws Exception {
        ActivityController<Activity> finished = Robolectric.buildActivity(Activity.class).setup();
        WeakReference<Activity> gone = new WeakReference<>(finished.get());
        NavigationBarController.getInstance().create(finished.get().getWindow().getDecorView());
        finished.pause().stop().destroy();
        // Drops the test's own strong reference, so only the controller could still keep the
        // activity reachable.
        finished = null;
        // Up to 20 collection attempts, 20 ms apart, give the weak reference a chance to clear.
        for (int i = 0; i < 20 && gone.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(gone.get());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textFitTextViewGrowsShortTextAndShrinksLongTextToTheBox() {
        // The bitmap matches the 400x300 box that layOut uses.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        TextFitTextView view = boxed("fit", 10);
        view.draw(canvas);
        // With fitting off, drawing leaves the set size of 10 px untouched.
        assertEquals(10f, view.getTextSize(), 0.01f);

        view.setFitTextToBox(true);
        view.draw(canvas);
        // A single short word in a 400x300 box grows above its 10 px.
        assertTrue(view.getTextSize() > 10f);

        // A text too long for the box shrinks until its last line is inside it.
        view = boxed(String.join(" ", Collections.nCopies(200, "word")), 40);
        view.setFitTextToBox(true);
        view.draw(canvas);
        assertTrue(view.getTextSize() < 40f);
        // Laying out again applies the shrunk size, so the line positions match it.
        layOut(view);
        // getLineBounds returns the baseline of the last line, which must not be below the box's
        // 300 px height.
        assertTrue(view.getLineBounds(view.getLineCount() - 1, null) <= 300);

        // A box shorter than one line, with the text at 9 px: the size stays above zero.
        view = new TextFitTextView(host.game.get());
        view.setText("fit");
        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 9);
        view.setFitTextToBox(true);
        // The box is 400 px wide and only 4 px high, shorter than one line of 9 px text.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 4);
        view.draw(canvas);
        assertTrue(view.getTextSize() > 0);
    }

    /** A TextFitTextView with the text and size given, laid out in a 400x300 box. */
    private TextFitTextView boxed(String text, float size) {
        TextFitTextView view = new TextFitTextView(host.game.get());
        view.setText(text);
        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, size);
        layOut(view);
        return view;
    }

    /**
     * Measures the view at exactly 400x300 and places it at the origin, the size of the test
     * canvas.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 300);
    }

    @Test
    public void shadowLayoutPadsByItsShadowAttributes() {
        Activity activity = host.game.get();
        ShadowLayout defaults = new ShadowLayout(activity);
        // With no attributes, the left padding equals the library's default shadow radius
        // dimension.
        int radius = (int) activity.getResources().getDimension(R.dimen.com_galvivo_sdk_default_shadow_radius);
        assertEquals(radius, defaults.getPaddingLeft());

        // Radius 8 px, horizontal offset -3 px, vertical offset 2 px.
        ShadowLayout styled = new ShadowLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.sl_shadowRadius, "8px").addAttribute(R.attr.sl_dx, "-3px").addAttribute(R.attr.sl_dy, "2px").build());
        // Left padding 11 is the radius 8 plus the 3 px size of the horizontal offset.
        assertEquals(11, styled.getPaddingLeft());
        // Top padding 10 is the radius 8 plus the 2 px vertical offset.
        assertEquals(10, styled.getPaddingTop());
    }

    @Test
    public void resourceReadsKeepCharactersThatCrossAChunk() throws Exception {
        // 8191 ASCII bytes, then two-byte characters: the first one spans the 8192-byte boundary.
        String text = "a".repeat(8191) + "é".repeat(10);
        // 8191 bytes of "a" and 20 bytes of "é", so byte 8191 is the first byte of a two-byte
        // character.
        byte[] bytes = text.getBytes("UTF-8");
        assertEquals(text, Resource.readFile(new ByteArrayInputStream(bytes)));

        File file = new File(Configuration.getContext().getFilesDir(), "core_test.txt");
        // The same text goes through writeFile and a file read, the second of the three read
        // paths.
        assertTrue(Resource.writeFile(file, text));
        assertEquals(text, Resource.readFile(file));

        File apk = new File(Configuration.getContext().getFilesDir(), "core_test_assets.zip");
        // A zip with assets/text.txt serves as an asset path, so the AssetManager can open
        // "text.txt".
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/text.txt"));
            zip.write(bytes);
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // The wrapper hands readFileFromAssets the asset manager built from that zip.
        Context context = new ContextWrapper(host.game.get()) {
            @Override public AssetManager getAssets() { return assets; }
        };
        assertEquals(text, Resource.readFileFromAssets(context, "text.txt"));
    }

    /**
     * A DataModel subclass used as an array element, to check conversion of nested objects.
     */
    public static class Item extends DataModel {
        public String name = "gem";
    }

    /**
     * An int array, an array of DataModel objects, and a boolean that defaults to false.
     */
    public static class Fields {
        public int[] levels = {3, 4};
        public Item[] items = {new Item()};
        public boolean muted;
    }

    @Test
    public void androidFieldConversionsHandleArraysAndBooleanText() throws Exception {
        // fieldToMap keeps a primitive array as the int[] itself.
        assertArrayEquals(new int[] {3, 4}, (int[]) Android.fieldToMap(new Fields()).get("levels"));

        // In JSON both arrays become JSONArray values, and the Item becomes an object with its
        // name field.
        JSONObject json = Android.fieldToJSON(new Fields());
        assertEquals(4, json.getJSONArray("levels").getInt(1));
        assertEquals("gem", json.getJSONArray("items").getJSONObject(0).getString("name"));

        // The text "true" in a map is converted to the boolean field.
        assertTrue(Android.fromMap(Collections.singletonMap("muted", "true"), Fields.class).muted);
    }

    @Test
    public void styleableIndexesSkipALongerNamedStyleable() {
        // The framework's R lists GridLayoutAnimation between GridLayout's indexes and those of
        // GridLayout_Layout.
        Context framework = new ContextWrapper(host.game.get()) {
            // Reporting the package "android" points the lookup at the framework's styleables.
            @Override public String getPackageName() { return "android"; }
        };
        // Looking up the GridLayout prefix must still collect the GridLayout_Layout indexes.
        Map<String, Integer> indexes = Android.getResourceDeclareStyleableIntIndexArray(framework, "GridLayout");
        assertTrue(indexes.containsKey("GridLayout_Layout_layout_row"));
    }

    @Test
    public void applicationNameOfALiteralLabel() {
        Activity activity = host.game.get();
        // A literal label set on the application info is returned as the name.
        activity.getApplicationInfo().nonLocalizedLabel = "Galvivo Game";
        assertEquals("Galvivo Game", Android.getApplicationName(activity));
    }
}
