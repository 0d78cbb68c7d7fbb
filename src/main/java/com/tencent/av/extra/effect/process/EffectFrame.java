package com.tencent.av.extra.effect.process;

/**
 * One video frame going into or coming out of {@link EffectController#effecProcess}.
 */
public class EffectFrame {

    /** Pixel bytes: YUV planes going in, the read-back image coming out. */
    public byte[] frameData;
    public int frameWidth;
    public int frameHeight;
    /** Rotation index of the frame: 0..3 for 0, 90, 180 and 270 degrees. */
    public int frameAngle;
    /** For camera frames, 100 is I420; the output is tagged 21. */
    public int frameFormat;
    /** Size the caller wants back; used only when smaller than the frame with the same aspect ratio. */
    public int targetWidth;
    /**
     * Example: a 1280x720 frame with a 640x360 target can be scaled down; a 640x480 target cannot,
     * since its aspect ratio differs.
     */
    public int targetHeight;

    /** True for frames that come from outside the camera; they are read back without a PBO. */
    public boolean externalFlag;
    /** For external frames: 0 I420, 1 NV21, 3 NV12 (others are taken as NV21). */
    public int externalColorFormat;
    public int externalStride;
    public int externalSrcType;
}
