/*
 * Stand-in for the ttpic sticker SDK's VideoMaterial: a pendant (sticker) material as read by the
 * stand-in VideoTemplateParser, holding only its folder, landscape flag and item ids.
 */
package com.tencent.ttpic.model;

import java.util.List;

public class VideoMaterial {

    private final String mDataPath;
    private final boolean mSupportLandscape;
    private final List<String> mItemIds;
    private boolean mLoadImageFromCache;

    public VideoMaterial(String dataPath, boolean supportLandscape, List<String> itemIds) {
        mDataPath = dataPath;
        mSupportLandscape = supportLandscape;
        mItemIds = itemIds;
    }

    public String getDataPath() {
        return mDataPath;
    }

    public List<String> getItemIds() {
        return mItemIds;
    }

    public boolean isSupportLandscape() {
        return mSupportLandscape;
    }

    public void setLoadImageFromCache(boolean loadImageFromCache) {
        mLoadImageFromCache = loadImageFromCache;
    }
}
