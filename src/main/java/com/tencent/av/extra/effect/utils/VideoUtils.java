package com.tencent.av.extra.effect.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoUtils {

    private static final String TAG = "VideoUtils";

    /**
     * Saves raw frame bytes for inspection, as {@code <tag>_<width>x<height>_<time>.<type>} in the
     * temporary directory (the app's cache directory on a device).
     */
    public static void writeImageDataToFile(String type, byte[] data, int width, int height, String tag) {
        // The millisecond time keeps names apart between calls. Two calls in the same millisecond
        // with the same tag and size write to one file.
        File file = new File(System.getProperty("java.io.tmpdir"), tag + "_" + width + "x" + height + "_" + System.currentTimeMillis() + "." + type);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // A failed write is only logged; a partly written file is left in place.
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, "write " + file + " failed: " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
