/*
 * Reads a texture back to the CPU as RGBA bytes through a GLES 3.0 pixel pack buffer. read draws
 * the input texture into a texture-backed offscreen framebuffer, applying a rotation chosen by the
 * angle index. It then runs the native readback while the buffer is bound, maps the buffer, and
 * copies the bytes into a reused array held by a reused EffectFrame. setup must run first, which
 * sets isInit, and every call needs a current GL context. The size and the allocated GL objects
 * are rebuilt through reset whenever the requested orientation does not match the current shape.
 */
package com.tencent.av.extra.effect.reader;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

import com.tencent.av.extra.effect.process.EffectFrame;
import com.tencent.av.extra.effect.program.RGBToYUVProgram;
import com.tencent.av.extra.effect.program.TextureProgram;
import com.tencent.av.extra.effect.program.TextureProgramFactory;
import com.tencent.av.extra.effect.shader.ShaderParameter;
import com.tencent.av.extra.effect.utils.AVGLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class PboFrameReader extends EffectFrameReader {
    static final String TAG = "PboFrameReader";

    /**
     * An array because glGenTextures writes generated names into an array. The single texture
     * backs the offscreen framebuffer.
     */
    private int[] mRgbRotateCenterTextureId = new int[1];
    /**
     * A value of -1 here and in mPbo means nothing is allocated.
     */
    private int mRgbRotateCenterTextureFbo = -1;
    private int mPbo = -1;
    private IntBuffer mPboIntBuffer;

    public PboFrameReader() {
        // System.loadLibrary throws UnsatisfiedLinkError if the library cannot be found, so
        // construction fails instead of read.
        System.loadLibrary("pboReader");
    }

    /**
     * Sizes the buffer at 4 bytes per RGBA pixel, for example 640x480 gives 1,228,800 bytes. The
     * buffer is unbound afterwards so unrelated pixel reads do not land in it.
     */
    private void initPbo(int width, int height) {
        mPboIntBuffer = IntBuffer.allocate(1);
        GLES30.glGenBuffers(1, mPboIntBuffer);
        mPbo = mPboIntBuffer.array()[0];
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, mPbo);
        GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, width * 4 * height, null, GLES30.GL_DYNAMIC_READ);
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    }


    @Override
    public void setup(int width, int height, TextureProgramFactory programFactory) {
        mWidth = width;
        mHeight = height;
        // The factory is kept so that reset can call setup again with it.
        mProgramFactory = programFactory;
        // Render target for the rotated RGBA image
        GLES20.glGenTextures(mRgbRotateCenterTextureId.length, mRgbRotateCenterTextureId, 0);
        mRgbRotateCenterTextureFbo = AVGLUtils.initFrameBuffer(mWidth, mHeight, mRgbRotateCenterTextureId[0]);
        initPbo(mWidth, mHeight);
        isInit = true;
    }

    @Override
    public void reset(int width, int height) {
        // A full teardown then reallocation, so the framebuffer texture and the buffer always
        // match the new size.
        destroy();
        setup(width, height, mProgramFactory);
    }

    @Override
    public void destroy() {
        GLES20.glDeleteFramebuffers(1, new int[]{mRgbRotateCenterTextureFbo}, 0);
        mRgbRotateCenterTextureFbo = -1;
        GLES20.glDeleteTextures(mRgbRotateCenterTextureId.length, mRgbRotateCenterTextureId, 0);
        mRgbRotateCenterTextureId[0] = -1;
        if (null != mPboIntBuffer) {
            GLES30.glDeleteBuffers(1, mPboIntBuffer);
            mPboIntBuffer = null;
            mPbo = -1;
        }
        isInit = false;
    }


    @Override
    public EffectFrame read(int textureId, int angle) {

        // Returns null until setup has run.
        if (!isInit) {
            return null;
        }

        // Swap width and height when the orientation does not match the angle
        if ((angle % 2) == 0) {
            if (mWidth < mHeight) {
                reset(mHeight, mWidth);
            }
        } else {
            if (mWidth > mHeight) {
                reset(mHeight, mWidth);
            }
        }
        // The array is reallocated only when the size changes. The same array and outFrame are
        // returned on every call, so each read overwrites the frame returned by the previous one.
        if (mFinalRgbaData == null || mFinalRgbaData.length != (mWidth * 4 * mHeight)) {
            mFinalRgbaData = new byte[mWidth * 4 * mHeight];
        }

        drawTextureRotate(textureId, angle);
        saveTextureToRgbaBuffer(mRgbRotateCenterTextureFbo, mWidth, mHeight, mFinalRgbaData);

        if (outFrame == null) {
            outFrame = new EffectFrame();
        }
        outFrame.frameData = mFinalRgbaData;
        outFrame.frameWidth = mWidth;
        outFrame.frameHeight = mHeight;
        // The rotation has already been drawn into the pixels, so the output carries angle 0.
        outFrame.frameAngle = 0;
        outFrame.frameFormat = 21;

        return outFrame;
    }

    /**
     * Draws the texture rotated into the frame buffer.
     *
     * @param texture source texture id
     * @param angle   rotation angle index
     */
    private void drawTextureRotate(int texture, int angle) {
        // Binding this framebuffer first makes the draw go into the offscreen texture. It is still
        // bound when saveTextureToRgbaBuffer reads from it.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mRgbRotateCenterTextureFbo);
        Log.d(TAG, "width " + mWidth + "height " + mHeight + "angle " + angle);
        GLES20.glViewport(0, 0, mWidth, mHeight);

        // The parameters are used by fixed index (0 vertex position, 1 rotation matrix, 2 a float
        // set to 1, 3 a second matrix, 4 the sampler). Changing the parameter order of this
        // program breaks these bindings.
        TextureProgram program = mProgramFactory.make(RGBToYUVProgram.class);
        ShaderParameter[] parameters = program.getParameters();
        GLES20.glUseProgram(program.getId());

        // With blending off, the drawn pixels replace the framebuffer contents instead of mixing
        // with the previous frame.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(parameters[4].handle, 0);
        GLES20.glUniform1f(parameters[2].handle, 1);
        // Even angle: rotate by 90 degrees; odd angle: no rotation
        if ((angle % 2) == 0) {
            GLES20.glUniformMatrix4fv(parameters[1].handle, 1, false, AVGLUtils.matrixVRotate90, 0);
        } else {
            GLES20.glUniformMatrix4fv(parameters[1].handle, 1, false, AVGLUtils.matrixVRotate0, 0);
        }

        GLES20.glUniformMatrix4fv(parameters[3].handle, 1, false, AVGLUtils.matrix, 0);

        // Two floats per vertex with an 8-byte stride; four vertices drawn as a strip make the
        // full quad.
        GLES20.glVertexAttribPointer(parameters[0].handle, 2, GLES20.GL_FLOAT, false, 8, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(parameters[0].handle);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }


    /**
     * Reads the frame buffer contents into an RGBA byte array through the PBO.
     *
     * @param frameBuffer source fbo
     * @param width   width
     * @param height  height
     * @param byteBuf output buffer
     */
    private void saveTextureToRgbaBuffer(int frameBuffer, int width, int height, byte[] byteBuf) {
        // Reads colour attachment 0 of whichever framebuffer is bound. read() calls
        // drawTextureRotate first, which leaves the rotation framebuffer bound.
        GLES30.glReadBuffer(GLES30.GL_COLOR_ATTACHMENT0);
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, mPbo);
        // The native readback runs while the buffer is bound to the pack target. The mapped range
        // matches the width*4*height bytes allocated in initPbo.
        readPixelsBySize(width, height);
        ByteBuffer buf = (ByteBuffer) GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0,
                width * 4 * height, GLES30.GL_MAP_READ_BIT);
        // If mapping fails, byteBuf keeps its old contents, and read still returns it inside the
        // frame.
        if (buf == null) {
            Log.i(TAG, "buf is null");
        } else {
            buf.order(ByteOrder.nativeOrder()).get(byteBuf, 0, width * 4 * height);
            // The copy must finish before unmapping, because the mapped ByteBuffer is no longer
            // usable afterwards.
            GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
        }
        // Unbinds the buffer and restores the default framebuffer so that later GL drawing and
        // pixel reads are unaffected.
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }


    public static native void readPixelsBySize(int width, int height);
}
