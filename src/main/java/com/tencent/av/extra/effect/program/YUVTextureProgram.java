package com.tencent.av.extra.effect.program;

import com.tencent.av.extra.effect.shader.ShaderParameter;

/**
 * Draws Y, U and V textures as RGB through a colour matrix applied to (y, u, v, 1).
 * Parameters: 0 aPosition, 1 uTextureMatrix, 2 uAlpha, 3 uPositionMatrix, 4 uYTexture,
 * 5 uUTexture (the U plane, or the interleaved chroma plane), 6 uVTexture, 7 uWidth, 8 uHeight
 * (the Y plane size), 9 uColorMatrix, 10 uFormat (0 I420, 1 NV12, 3 NV21), 11 uMirror (1 flips
 * the image left to right).
 */
public class YUVTextureProgram extends TextureProgram {

    /**
     * Example for the chroma centring: uWidth 640 gives chromaSize.x 320. coord.x 0.5 becomes (160
     * + 0.5) / 320 = 0.5016, the centre of chroma texel 160. The mirror flip comes before this so
     * luma and chroma stay aligned. U and V come from the chroma texture's r and a channels;
     * format 3 swaps them, format 0 reads V from its own texture, and any other value is read as
     * format 1.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform float uAlpha;\n"
            + "uniform sampler2D uYTexture;\n"
            + "uniform sampler2D uUTexture;\n"
            + "uniform sampler2D uVTexture;\n"
            + "uniform float uWidth;\n"
            + "uniform float uHeight;\n"
            + "uniform mat4 uColorMatrix;\n"
            + "uniform int uFormat;\n"
            + "uniform int uMirror;\n"
            + "void main() {\n"
            + "    vec2 coord = vTextureCoord;\n"
            + "    if (uMirror == 1) {\n"
            + "        coord.x = 1.0 - coord.x;\n"
            + "    }\n"
            // Chroma is read at the centre of the 2x2 block it belongs to.
            + "    vec2 chromaSize = floor(vec2(uWidth, uHeight) * 0.5);\n"
            + "    vec2 chromaCoord = (floor(coord * chromaSize) + 0.5) / chromaSize;\n"
            + "    float y = texture2D(uYTexture, coord).r;\n"
            + "    vec4 chroma = texture2D(uUTexture, chromaCoord);\n"
            + "    float u = chroma.r;\n"
            + "    float v = chroma.a;\n"
            + "    if (uFormat == 0) {\n"
            + "        v = texture2D(uVTexture, chromaCoord).r;\n"
            + "    } else if (uFormat == 3) {\n"
            + "        u = chroma.a;\n"
            + "        v = chroma.r;\n"
            + "    }\n"
            + "    vec4 rgb = uColorMatrix * vec4(y, u, v, 1.0);\n"
            + "    gl_FragColor = vec4(rgb.rgb, uAlpha);\n"
            + "}\n";

    public YUVTextureProgram() {
        // The order of this array fixes the indices callers use, e.g. parameters[9] is
        // uColorMatrix.
        super(QUAD_VERTEX_SHADER, FRAGMENT_SHADER, new ShaderParameter[]{
                new ShaderParameter("aPosition", true),
                new ShaderParameter("uTextureMatrix", false),
                new ShaderParameter("uAlpha", false),
                new ShaderParameter("uPositionMatrix", false),
                new ShaderParameter("uYTexture", false),
                new ShaderParameter("uUTexture", false),
                new ShaderParameter("uVTexture", false),
                new ShaderParameter("uWidth", false),
                new ShaderParameter("uHeight", false),
                new ShaderParameter("uColorMatrix", false),
                new ShaderParameter("uFormat", false),
                new ShaderParameter("uMirror", false)});
    }
}
