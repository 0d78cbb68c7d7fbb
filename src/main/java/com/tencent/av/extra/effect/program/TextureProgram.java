package com.tencent.av.extra.effect.program;

import android.opengl.GLES20;
import android.util.Log;

import com.tencent.av.extra.effect.shader.ShaderParameter;

/**
 * A linked GL program with its parameters, in the order the callers index them. Must be built on
 * the GL thread.
 */
public class TextureProgram {

    private static final String TAG = "TextureProgram";

    /**
     * Shared by the programs that draw the +-0.5 quad: {@code uPositionMatrix} scales it to the
     * viewport, and the texture coordinate is the quad point turned by {@code uTextureMatrix},
     * moved to 0..1.
     */
    protected static final String QUAD_VERTEX_SHADER =
            "attribute vec2 aPosition;\n"
            + "uniform mat4 uTextureMatrix;\n"
            + "uniform mat4 uPositionMatrix;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uPositionMatrix * vec4(aPosition, 0.0, 1.0);\n"
            + "    vTextureCoord = (uTextureMatrix * vec4(aPosition, 0.0, 1.0)).xy + 0.5;\n"
            + "}\n";

    private int mId;
    private final ShaderParameter[] mParameters;

    /**
     * A compile or link failure is only logged. The id is kept, and handles of names the program
     * lacks come back as -1.
     */
    public TextureProgram(String vertexShader, String fragmentShader, ShaderParameter[] parameters) {
        mParameters = parameters;
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        mId = GLES20.glCreateProgram();
        GLES20.glAttachShader(mId, vertex);
        GLES20.glAttachShader(mId, fragment);
        GLES20.glLinkProgram(mId);
        int[] status = new int[1];
        GLES20.glGetProgramiv(mId, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(mId));
        }
        // The shaders are no longer needed once linked into the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        // Locations exist only after linking, so handles are looked up last.
        for (ShaderParameter parameter : mParameters) {
            parameter.loadHandle(mId);
        }
    }

    /**
     * Returns the shader id even when compilation fails; the error then shows again at link time.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    public int getId() {
        return mId;
    }

    public ShaderParameter[] getParameters() {
        return mParameters;
    }

    public void destroy() {
        // GL never names a program 0, so resetting to 0 makes a second destroy do nothing.
        if (mId != 0) {
            GLES20.glDeleteProgram(mId);
            mId = 0;
        }
    }
}
