package com.tencent.av.extra.effect.program;

import com.tencent.av.extra.effect.shader.ShaderParameter;

/**
 * Draws an RGBA texture turned by a matrix and writes each pixel as Y, U, V in the red, green and
 * blue channels (BT.601, full range, U and V centred on 0.5).
 * Parameters: 0 aPosition, 1 uTextureMatrix, 2 uAlpha, 3 uPositionMatrix, 4 uTexture.
 */
public class RGBToYUVProgram extends TextureProgram {

    /**
     * A pixel read back from this program holds Y, U, V, A in its four bytes. Example: pure red
     * (1, 0, 0) gives y = 0.299, u = 0.331 and v = 1.0.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform float uAlpha;\n"
            + "uniform sampler2D uTexture;\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(uTexture, vTextureCoord);\n"
            + "    float y = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n"
            + "    float u = dot(color.rgb, vec3(-0.168736, -0.331264, 0.5)) + 0.5;\n"
            + "    float v = dot(color.rgb, vec3(0.5, -0.418688, -0.081312)) + 0.5;\n"
            + "    gl_FragColor = vec4(y, u, v, color.a * uAlpha);\n"
            + "}\n";

    public RGBToYUVProgram() {
        // The order of this array fixes the indices callers use; parameters[4] is uTexture.
        super(QUAD_VERTEX_SHADER, FRAGMENT_SHADER, new ShaderParameter[]{
                new ShaderParameter("aPosition", true),
                new ShaderParameter("uTextureMatrix", false),
                new ShaderParameter("uAlpha", false),
                new ShaderParameter("uPositionMatrix", false),
                new ShaderParameter("uTexture", false)});
    }
}
