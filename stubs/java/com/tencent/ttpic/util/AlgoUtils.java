/*
 * Stand-in for the ttpic sticker SDK's AlgoUtils, whose plane scaler is native there. Plain Java
 * here: a nearest-neighbour scale of one 8-bit plane; the two flags are not reproduced.
 */
package com.tencent.ttpic.util;

public class AlgoUtils {

    /** Scales a srcWidth x srcHeight plane into dst at (srcWidth * scaleX) x (srcHeight * scaleY). */
    public static void nativeScalePlane(byte[] src, byte[] dst, int srcWidth, int srcHeight, float scaleX, float scaleY, boolean flag1, boolean flag2) {
        int dstWidth = (int) (srcWidth * scaleX);
        int dstHeight = (int) (srcHeight * scaleY);
        for (int y = 0; y < dstHeight; y++) {
            int srcRow = Math.min((int) (y / scaleY), srcHeight - 1) * srcWidth;
            for (int x = 0; x < dstWidth; x++) {
                dst[y * dstWidth + x] = src[srcRow + Math.min((int) (x / scaleX), srcWidth - 1)];
            }
        }
    }
}
