/*
 * Stand-in for the ttpic sticker SDK's VideoFilterUtil: builds the filter list of a material.
 */
package com.tencent.ttpic.util;

import com.tencent.ttpic.filter.VideoFilterList;
import com.tencent.ttpic.model.VideoMaterial;

public class VideoFilterUtil {

    public static VideoFilterList createFilters(VideoMaterial material) {
        return new VideoFilterList(material);
    }
}
