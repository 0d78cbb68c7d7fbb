/*
 * Stand-in for the ttpic sticker SDK's VideoMaterialUtil: only the shared face-detection scale.
 */
package com.tencent.ttpic.util;

public class VideoMaterialUtil {

    /** Size of the face-detection image relative to the video, shared by every user. */
    public static double SCALE_FACE_DETECT = 1.0;
}
