/*
 * Callers set the output size with onOutputSizeChanged before onDraw2, which binds the given
 * framebuffer and draws a full-viewport quad that samples the input texture through the fragment
 * shader; destroy releases the program. The vertex shader only passes positions and texture
 * coordinates through, so the fragment shader alone decides the effect.
 */
package com.tencent.av.extra.effect.filter.qqavimage;

import android.opengl.GLES20;

import com.tencent.av.extra.effect.program.TextureProgram;
import com.tencent.av.extra.effect.shader.ShaderParameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A filter made of one fragment shader. The shader reads {@code uniform sampler2D
 * inputImageTexture} at {@code varying vec2 textureCoordinate} and writes gl_FragColor.
 * Its program is built on the first draw, on the GL thread.
 */
public class QQAVImageFilter {

    /**
     * Samples the input unchanged, so a filter built with it copies the texture.
     */
    public static final String COPY_FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}\n";

    private static final String VERTEX_SHADER =
            "attribute vec4 position;\n"
            + "attribute vec2 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate;\n"
            + "}\n";

    /**
     * Clip-space corners as x,y pairs: bottom-left, bottom-right, top-left, top-right, the order a
     * triangle strip needs to cover the viewport.
     */
    private static final float[] CUBE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Same corner order as CUBE, so texture (0,0) lands on clip (-1,-1) with no flip.
     */
    private static final float[] TEXTURE_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final String mFragmentShader;
    private final FloatBuffer mCubeBuffer = toBuffer(CUBE);
    private final FloatBuffer mTextureBuffer = toBuffer(TEXTURE_COORDS);
    private TextureProgram mProgram;
    /**
     * Both stay 0 until onOutputSizeChanged, and a 0 by 0 viewport draws nothing.
     */
    private int mOutputWidth;
    private int mOutputHeight;

    public QQAVImageFilter(String fragmentShader) {
        mFragmentShader = fragmentShader;
    }

    private static FloatBuffer toBuffer(float[] values) {
        // Direct, native-order memory for GL to read; 4 bytes per float, so 8 floats take 32
        // bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds after put so GL reads from the first float.
        buffer.put(values).position(0);
        return buffer;
    }

    public void onOutputSizeChanged(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    /**
     * Draws the input texture through the shader into the whole of the framebuffer, then binds the
     * default framebuffer again.
     */
    public void onDraw2(int inTexture, int outFramebuffer) {
        if (mProgram == null) {
            // The array order sets the indices used below: 0 position, 1 texture coordinate, 2
            // sampler.
            mProgram = new TextureProgram(VERTEX_SHADER, mFragmentShader, new ShaderParameter[]{
                    new ShaderParameter("position", true),
                    new ShaderParameter("inputTextureCoordinate", true),
                    new ShaderParameter("inputImageTexture", false)});
        }
        ShaderParameter[] parameters = mProgram.getParameters();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outFramebuffer);
        GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);
        GLES20.glUseProgram(mProgram.getId());
        // With blending off the output replaces the framebuffer's pixels.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inTexture);
        // The sampler reads texture unit 0, the unit activated above.
        GLES20.glUniform1i(parameters[2].handle, 0);
        // Stride 8 is two 4-byte floats, so the vertices are packed back to back.
        GLES20.glVertexAttribPointer(parameters[0].handle, 2, GLES20.GL_FLOAT, false, 8, mCubeBuffer);
        GLES20.glEnableVertexAttribArray(parameters[0].handle);
        GLES20.glVertexAttribPointer(parameters[1].handle, 2, GLES20.GL_FLOAT, false, 8, mTextureBuffer);
        GLES20.glEnableVertexAttribArray(parameters[1].handle);
        // Four strip vertices make two triangles covering the whole viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(parameters[0].handle);
        GLES20.glDisableVertexAttribArray(parameters[1].handle);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** Deletes the program, if one was built; must run on the GL thread. */
    public void destroy() {
        if (mProgram != null) {
            mProgram.destroy();
            // Cleared so a later onDraw2 builds the program again.
            mProgram = null;
        }
    }
}
