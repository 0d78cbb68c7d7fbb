/*
 * Stand-in for the ttpic sticker SDK's VideoMemoryManager and its image cache. The cache only
 * keeps the paths of the item images (<folder>/<item id>/*.png) of the materials loaded into it;
 * nothing is decoded.
 */
package com.tencent.ttpic.cache;

import com.tencent.ttpic.model.VideoMaterial;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoMemoryManager {

    private static final VideoMemoryManager INSTANCE = new VideoMemoryManager();

    private final VideoImageCache mVideoImageCache = new VideoImageCache();

    public static VideoMemoryManager getInstance() {
        return INSTANCE;
    }

    public VideoImageCache getVideoImageCache() {
        return mVideoImageCache;
    }

    public static class VideoImageCache {

        private final List<String> mImagePaths = new ArrayList<>();

        public synchronized void loadAllImages(VideoMaterial material) {
            for (String itemId : material.getItemIds()) {
                File[] files = new File(material.getDataPath(), itemId).listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    if (files[i].getName().endsWith(".png")) {
                        mImagePaths.add(files[i].getPath());
                    }
                }
            }
        }

        public synchronized void clear() {
            mImagePaths.clear();
        }
    }
}
