package com.tencent.av.extra.effect.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    private static final String TAG = "Utils";
    private static final String ASSETS_PREFIX = "assets://";

    /**
     * Opens a path in the app's assets when it starts with {@code assets://}, else a file.
     *
     * @return the stream, or null when it cannot be opened
     */
    public static InputStream getInputStreamFromPath(Context context, String path) {
        try {
            if (path.startsWith(ASSETS_PREFIX)) {
                return context.getAssets().open(path.substring(ASSETS_PREFIX.length()));
            }
            // A missing file throws FileNotFoundException, an IOException, so it also gives null.
            return new FileInputStream(path);
        } catch (IOException e) {
            Log.d(TAG, "cannot open " + path + ": " + e);
            return null;
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     *
     * @return the text, or null for a null stream or a failed read
     */
    public static String convertStreamToString(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding once at the end keeps a multi-byte character whole even when it is split
            // across two 4096-byte reads.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "read failed: " + e);
            return null;
        } finally {
            try {
                // Closed in every case, so callers pass the opened stream straight in and never
                // close it themselves.
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
