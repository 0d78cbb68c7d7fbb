/*
 * Drives EffectController, FilterRenderProcess and EffectPendantTools together under Robolectric
 * at SDK 35. Each test checks that a set filter or pendant turns every frame into a 160 by 120
 * frame of format 21, and that an empty path brings back pass-through. Helpers build throwaway
 * effect folders from name and text pairs and check the output shape. Other tests cover the GLES 3
 * read path, rebuilding the render process, pendant config.json fallbacks and I420 to NV12
 * conversion.
 */
package com.tencent.av.extra.effect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

import com.galvivo.example.EffectExample;
import com.tencent.av.extra.effect.filter.qqavimage.QQAVImageFilter;
import com.tencent.av.extra.effect.process.EffectController;
import com.tencent.av.extra.effect.process.EffectFrame;
import com.tencent.av.extra.effect.process.EffectPendantTools;
import com.tencent.av.extra.effect.process.FilterRenderProcess;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The natives are no-ops here and GLES is Robolectric's, so the whole chain runs. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, instrumentedPackages = {"com.tencent.av.extra.effect"})
public class EffectJobsTest {

    // Folders are deleted after each test, and newFolder throws IOException on a name already used
    // in the same test, so names only need to be unique within one test.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    // fileAndText alternates file name and contents: ("copy", "params.json", "{}") writes
    // copy/params.json holding {} and returns the folder's path. An odd count throws
    // ArrayIndexOutOfBoundsException at i + 1 for the last name.
    private String folder(String name, String... fileAndText) throws IOException {
        File dir = tmp.newFolder(name);
        for (int i = 0; i < fileAndText.length; i += 2) {
            Files.write(new File(dir, fileAndText[i]).toPath(), fileAndText[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return dir.getPath();
    }

    // The shape any effect output must have: 160 by 120, format 21, and 160 * 120 * 4 = 76800
    // bytes of data.
    private static void assertTargetFrame(EffectFrame result) {
        assertEquals(160, result.frameWidth);
        assertEquals(120, result.frameHeight);
        assertEquals(21, result.frameFormat);
        assertEquals(160 * 120 * 4, result.frameData.length);
    }

    /** Runs both frames and an empty one, then checks that an empty path turns the effect off. */
    private void runFrames(EffectController controller, Runnable turnOff) {
        assertTargetFrame(controller.effecProcess(EffectExample.frame(false)));
        assertTargetFrame(controller.effecProcess(EffectExample.frame(true)));
        EffectFrame empty = new EffectFrame();
        // An empty frame comes back as the same object even while an effect is set.
        assertSame(empty, controller.effecProcess(empty));
        turnOff.run();
        EffectFrame camera = EffectExample.frame(false);
        // Once the effect is off, a camera frame passes through as the same object again.
        assertSame(camera, controller.effecProcess(camera));
        controller.destroy();
    }

    @Test
    public void filterJob() {
        EffectController controller = new EffectController(context);
        // The example's own filter folder: a shader named by params.json.
        controller.setFilter("example/effect/gray");
        runFrames(controller, () -> controller.setFilter(""));
    }

    @Test
    public void missingFilterPathLeavesNoFilter() {
        EffectController controller = new EffectController(context);
        controller.setFilter("/no/such/filter");
        EffectFrame camera = EffectExample.frame(false);
        assertSame(camera, controller.effecProcess(camera));
    }

    @Test
    public void pendantJob() {
        EffectController controller = new EffectController(context);
        controller.setPendant("example/effect/hat");
        runFrames(controller, () -> controller.setPendant(""));
    }

    @Test
    public void pboReaderJob() throws IOException {
        ConfigurationInfo gles3 = new ConfigurationInfo();
        // 0x30000 encodes GLES 3.0 in ConfigurationInfo, with the major version in the upper 16
        // bits; it is advertised through the ActivityManager shadow before the controller is
        // built.
        gles3.reqGlEsVersion = 0x30000;
        Shadows.shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles3);
        EffectController controller = new EffectController(context);
        // A throwaway filter folder holding only an empty params.json object.
        controller.setFilter(folder("copy", "params.json", "{}"));
        // Camera frames are read through the PBO reader, external ones through the common reader.
        EffectFrame camera = controller.effecProcess(EffectExample.frame(false));
        assertTargetFrame(camera);
        EffectFrame external = controller.effecProcess(EffectExample.frame(true));
        assertTargetFrame(external);
        // The two reads must give distinct frame objects.
        assertNotSame(camera, external);
        // Runs both kinds of frame again on the same controller before turning the filter off.
        runFrames(controller, () -> controller.setFilter(""));
    }

    @Test
    public void renderProcessWithoutDataAnswersNullAndRendersAgainAfterClear() {
        FilterRenderProcess process = new FilterRenderProcess(context);
        QQAVImageFilter filter = new QQAVImageFilter(QQAVImageFilter.COPY_FRAGMENT_SHADER);
        // initial comes before any process call, and again after clear below.
        process.initial();
        EffectFrame noData = EffectExample.frame(false);
        noData.frameData = null;
        // A frame without data gives null instead of a rendered frame; the next frame with data
        // still renders.
        assertNull(process.process(noData, filter, null, true));
        assertTargetFrame(process.process(EffectExample.frame(false), filter, null, true));
        // Released and set up again, as on a new GL context: frames of the same size render.
        process.clear();
        process.initial();
        assertTargetFrame(process.process(EffectExample.frame(false), filter, null, true));
    }

    @Test
    public void pendantConfigOptions() throws IOException {
        // One pendant item with id "hat", shared by the three folders below.
        String params = "{\"itemList\":[{\"id\":\"hat\"}]}";
        EffectPendantTools tools = new EffectPendantTools(context);
        // renderFirst false turns processFirst off, and an empty "filter" object is enough for an
        // addition filter to be made.
        tools.setPendant(folder("a", "params.json", params, "config.json", "{\"renderFirst\":false,\"filter\":{}}"));
        assertFalse(tools.getProcessFirst());
        assertNotNull(tools.getAdditionFilter());
        assertTrue(tools.getPendantList().isValid());
        // A broken config.json keeps the defaults and still loads the pendant; so does none.
        tools.setPendant(folder("b", "params.json", params, "config.json", "{\"renderFirst\":"));
        assertTrue(tools.getProcessFirst());
        assertNull(tools.getAdditionFilter());
        assertNotNull(tools.getPendantList());
        // A folder with no config.json at all also keeps the defaults.
        tools.setPendant(folder("c", "params.json", params));
        assertTrue(tools.getProcessFirst());
        assertNull(tools.getAdditionFilter());
        tools.setPendant("");
        // An empty path drops the pendant list to null.
        assertNull(tools.getPendantList());
    }

    @Test
    public void i420ToNv12InterleavesUAndV() {
        // Width 4 and height 2 give 8 Y bytes (0..7), then 4 * 2 / 4 = 2 U bytes (10, 11) and 2 V
        // bytes (20, 21). NV12 keeps the Y plane and interleaves U then V: 10, 20, 11, 21.
        byte[] i420 = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 20, 21};
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 20, 11, 21},
                new FilterRenderProcess(context).i420ToNv12(i420, 4, 2));
    }
}
