/*
 * Stand-in for the ttpic sticker SDK's VideoPrefsUtil: only the material sound switch.
 */
package com.tencent.ttpic.util;

public class VideoPrefsUtil {

    private static boolean sMaterialMute;

    public static void setMaterialMute(boolean mute) {
        sMaterialMute = mute;
    }
}
