package com.galvivo.example;

import com.tencent.av.extra.effect.process.EffectController;
import com.tencent.av.extra.effect.process.EffectFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A caller of the video-effect library: a filter folder, then a pendant folder (example/effect),
 * a camera frame and an external frame, printing what comes back. GLES is Robolectric's here, so
 * the frames come back at the target size but nothing is rendered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.tencent.av.extra.effect"})
public class EffectExample {

    @Test
    public void run() {
        EffectController controller = new EffectController(RuntimeEnvironment.getApplication());
        controller.setFilter("example/effect/gray");
        print("filter, camera I420", controller.effecProcess(frame(false)));
        print("filter, external NV21", controller.effecProcess(frame(true)));
        controller.setPendant("example/effect/hat");
        print("pendant, camera I420", controller.effecProcess(frame(false)));
        print("pendant, external NV21", controller.effecProcess(frame(true)));
        // Called once, after the last frame; no frame goes through this controller afterwards.
        controller.destroy();
    }

    /** A 320x240 camera I420 frame, or an external NV21 one, asking for 160x120 back. */
    public static EffectFrame frame(boolean external) {
        EffectFrame frame = new EffectFrame();
        // I420 and NV21 both take 12 bits per pixel: a full luma plane plus two quarter-size
        // chroma planes, so 320 * 240 * 3 / 2 = 115200 bytes.
        frame.frameData = new byte[320 * 240 * 3 / 2];
        frame.frameWidth = 320;
        frame.frameHeight = 240;
        frame.targetWidth = 160;
        frame.targetHeight = 120;
        frame.externalFlag = external;
        // Only external frames get a colour format; camera frames keep 0 and say what they are
        // through frameFormat.
        frame.externalColorFormat = external ? 1 : 0;
        frame.frameFormat = external ? 0 : 100;
        return frame;
    }

    private static void print(String what, EffectFrame out) {
        // Reads frameData.length, so a returned frame without data throws here.
        System.out.println(what + ": " + out.frameWidth + "x" + out.frameHeight + " format " + out.frameFormat
                + " bytes " + out.frameData.length);
    }
}
