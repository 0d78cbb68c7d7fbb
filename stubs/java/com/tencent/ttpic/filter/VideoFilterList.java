/*
 * Stand-in for the ttpic sticker SDK's VideoFilterList, the renderer of a pendant material: one
 * filter per material item. Nothing is drawn: updateAndRender hands its input texture back.
 */
package com.tencent.ttpic.filter;

import android.graphics.PointF;

import com.tencent.filter.Frame;
import com.tencent.ttpic.model.VideoMaterial;

import java.util.List;

public class VideoFilterList {

    private final VideoMaterial mMaterial;
    private boolean mApplied;

    public VideoFilterList(VideoMaterial material) {
        mMaterial = material;
    }

    public VideoMaterial getMaterial() {
        return mMaterial;
    }

    /** Prepares the item filters; the list is valid from here until destroy(). */
    public void ApplyGLSLFilter() {
        mApplied = true;
    }

    public boolean isValid() {
        return mApplied && !mMaterial.getItemIds().isEmpty();
    }

    /** Nothing is drawn, so the size is not needed. */
    public void updateVideoSize(int width, int height, double faceScale) {
    }

    /**
     * Would draw the items over the input for the faces found; here returns the input.
     */
    public Frame updateAndRender(int fbo, int textureId, int photoAngle, int width, int height, List<List<PointF>> faces, List<float[]> faceAngles, double faceScale) {
        return new Frame(fbo, textureId, width, height);
    }

    public void destroy() {
        mApplied = false;
    }
}
