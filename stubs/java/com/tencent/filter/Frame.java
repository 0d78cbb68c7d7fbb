/*
 * Stand-in for com.tencent.filter.Frame of Tencent's image filter library: a texture and the
 * framebuffer it is attached to, as a renderer hands its result back.
 */
package com.tencent.filter;

public class Frame {

    private final int mFbo;
    private final int mTextureId;
    public final int width;
    public final int height;

    public Frame(int fbo, int textureId, int width, int height) {
        mFbo = fbo;
        mTextureId = textureId;
        this.width = width;
        this.height = height;
    }

    public int getFBO() {
        return mFbo;
    }

    public int getTextureId() {
        return mTextureId;
    }
}
