package com.tencent.av.extra.effect.shader;

import android.opengl.GLES20;

/**
 * One attribute or uniform of a shader program; callers set it through {@link #handle}.
 */
public class ShaderParameter {

    public final String name;
    public final boolean isAttribute;
    /**
     * Stays -1 until loadHandle. GL also gives -1 for a name the program does not use, and uniform
     * calls at -1 are ignored.
     */
    public int handle = -1;

    public ShaderParameter(String name, boolean isAttribute) {
        this.name = name;
        this.isAttribute = isAttribute;
    }

    /** Looks the handle up in a linked program. */
    public void loadHandle(int program) {
        handle = isAttribute ? GLES20.glGetAttribLocation(program, name) : GLES20.glGetUniformLocation(program, name);
    }
}
