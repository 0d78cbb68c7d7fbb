/*
 * Reads a rendered texture into bytes. read() draws the texture through the cached RGB-to-YUV
 * program into a texture-backed framebuffer the reader owns, then glReadPixels copies that
 * framebuffer into a reused array, so each 4-byte pixel holds Y, U, V and alpha. setup() must run
 * on the GL thread before read(), and read() resets the reader when the angle calls for the other
 * orientation; destroy() frees the framebuffer and texture.
 */
package com.tencent.av.extra.effect.reader;

import android.opengl.GLES20;

import com.tencent.av.extra.effect.process.EffectFrame;
import com.tencent.av.extra.effect.program.RGBToYUVProgram;
import com.tencent.av.extra.effect.program.TextureProgram;
import com.tencent.av.extra.effect.program.TextureProgramFactory;
import com.tencent.av.extra.effect.shader.ShaderParameter;
import com.tencent.av.extra.effect.utils.AVGLUtils;

import java.nio.ByteBuffer;

/**
 * Reads a texture back with glReadPixels, after turning it upright in its own framebuffer. Works
 * on GLES 2.0; the output matches {@link PboFrameReader}'s.
 */
public class CommonFrameReader extends EffectFrameReader {

    /**
     * Texture that backs the framebuffer; -1 in either field after destroy() means nothing is
     * allocated.
     */
    private int[] mRotateTextureId = new int[1];
    private int mRotateTextureFbo = -1;

    @Override
    public void setup(int width, int height, TextureProgramFactory programFactory) {
        mWidth = width;
        mHeight = height;
        mProgramFactory = programFactory;
        GLES20.glGenTextures(mRotateTextureId.length, mRotateTextureId, 0);
        mRotateTextureFbo = AVGLUtils.initFrameBuffer(mWidth, mHeight, mRotateTextureId[0]);
        isInit = true;
    }

    @Override
    public void destroy() {
        GLES20.glDeleteFramebuffers(1, new int[]{mRotateTextureFbo}, 0);
        mRotateTextureFbo = -1;
        GLES20.glDeleteTextures(mRotateTextureId.length, mRotateTextureId, 0);
        mRotateTextureId[0] = -1;
        isInit = false;
    }

    @Override
    public EffectFrame read(int textureId, int angle) {
        if (!isInit) {
            return null;
        }
        // Even angles turn the image by 90 degrees, so the output is landscape; odd angles keep it.
        if ((angle % 2) == 0) {
            // Example: set up at 480x640 and given angle 0, the size is swapped to 640x480; a
            // later angle 1 swaps it back to 480x640.
            if (mWidth < mHeight) {
                reset(mHeight, mWidth);
            }
        } else if (mWidth > mHeight) {
            reset(mHeight, mWidth);
        }
        // Reallocated only on a size change; 640x480 needs 1,228,800 bytes.
        if (mFinalRgbaData == null || mFinalRgbaData.length != (mWidth * 4 * mHeight)) {
            mFinalRgbaData = new byte[mWidth * 4 * mHeight];
        }

        drawTextureRotate(textureId, angle);
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(mFinalRgbaData));
        // The default framebuffer is rebound only after the read, since glReadPixels reads
        // whichever framebuffer is bound.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        if (outFrame == null) {
            outFrame = new EffectFrame();
        }
        // The same array and frame object come back on every call, so a caller that keeps a frame
        // must copy it before the next read.
        outFrame.frameData = mFinalRgbaData;
        outFrame.frameWidth = mWidth;
        outFrame.frameHeight = mHeight;
        outFrame.frameAngle = 0;
        outFrame.frameFormat = 21;
        return outFrame;
    }

    /** Draws the texture turned for the angle into this reader's framebuffer, left bound. */
    private void drawTextureRotate(int texture, int angle) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mRotateTextureFbo);
        GLES20.glViewport(0, 0, mWidth, mHeight);
        TextureProgram program = mProgramFactory.make(RGBToYUVProgram.class);
        ShaderParameter[] parameters = program.getParameters();
        GLES20.glUseProgram(program.getId());
        // With blending off, the drawn pixels replace the framebuffer's contents.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(parameters[4].handle, 0);
        GLES20.glUniform1f(parameters[2].handle, 1);
        // Even angles sample through the 90-degree matrix, odd ones through the identity.
        GLES20.glUniformMatrix4fv(parameters[1].handle, 1, false, (angle % 2) == 0 ? AVGLUtils.matrixVRotate90 : AVGLUtils.matrixVRotate0, 0);
        GLES20.glUniformMatrix4fv(parameters[3].handle, 1, false, AVGLUtils.matrix, 0);
        GLES20.glVertexAttribPointer(parameters[0].handle, 2, GLES20.GL_FLOAT, false, 8, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(parameters[0].handle);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
