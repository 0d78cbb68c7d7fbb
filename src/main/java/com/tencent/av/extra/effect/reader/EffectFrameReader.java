package com.tencent.av.extra.effect.reader;

import com.tencent.av.extra.effect.process.EffectFrame;
import com.tencent.av.extra.effect.program.TextureProgramFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Reads the rendered texture back into an {@link EffectFrame}, turned upright. A reader is set up
 * at one size and reset when the size changes.
 */
public abstract class EffectFrameReader {

    /** Output size; swapped by read() when the angle asks for the other orientation. */
    protected int mWidth;
    protected int mHeight;
    protected TextureProgramFactory mProgramFactory;
    protected boolean isInit = false;
    /** Reused read-back buffer, RGBA at 4 bytes per pixel. */
    protected byte[] mFinalRgbaData;
    /** Reused result frame; each read overwrites it. */
    protected EffectFrame outFrame;
    /** The +-0.5 quad drawn as a triangle strip, two floats per point. */
    protected final FloatBuffer mVertexBuffer;

    public EffectFrameReader() {
        // Bottom-left, bottom-right, top-left, top-right; as a four-point triangle strip these
        // form two triangles covering the quad.
        float[] vertices = {-0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f};
        // glVertexAttribPointer with a client buffer needs direct memory in native byte order; 8
        // floats take 32 bytes.
        mVertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertexBuffer.put(vertices).position(0);
    }

    public boolean getIsInit() {
        return isInit;
    }

    public abstract void setup(int width, int height, TextureProgramFactory programFactory);

    /** Rebuilds the reader at the new size with the program factory of the earlier setup. */
    public void reset(int width, int height) {
        destroy();
        // Before any setup the factory is still null, and it is passed on as null.
        setup(width, height, mProgramFactory);
    }

    public abstract void destroy();

    /**
     * @param textureId texture holding the rendered image
     * @param angle     rotation index of the source frame
     * @return the frame, or null before setup
     */
    public abstract EffectFrame read(int textureId, int angle);
}
