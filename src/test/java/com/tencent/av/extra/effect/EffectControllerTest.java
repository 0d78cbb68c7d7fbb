/*
 * Checks that EffectController hands back the very frame object it was given, for a camera frame,
 * an external frame and an empty frame, and null for null. This holds even after a filter path
 * that does not exist and an empty pendant path have been set.
 */
package com.tencent.av.extra.effect;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.galvivo.example.EffectExample;
import com.tencent.av.extra.effect.process.EffectController;
import com.tencent.av.extra.effect.process.EffectFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Without the qav_effect library (not instrumented here), every frame passes through. */
@RunWith(RobolectricTestRunner.class)
public class EffectControllerTest {

    @Test
    public void withoutNativeLibraryEveryFramePassesThrough() {
        EffectController controller = new EffectController(RuntimeEnvironment.getApplication());
        controller.setFilter("/no/such/filter");
        controller.setPendant("");
        EffectFrame camera = EffectExample.frame(false);
        EffectFrame external = EffectExample.frame(true);
        EffectFrame empty = new EffectFrame();
        // assertSame needs the identical object back, so an equal copy would fail here.
        assertSame(camera, controller.effecProcess(camera));
        assertSame(external, controller.effecProcess(external));
        assertSame(empty, controller.effecProcess(empty));
        assertNull(controller.effecProcess(null));
        // Destroy comes last, after every frame has been processed.
        controller.destroy();
    }
}
