/*
 * Supplies the text for the custom-size promotion view by fetching one named string resource
 * through Resource.
 */
package com.galvivo.impl.promotion;

import android.content.Context;

import com.galvivo.base.Resource;

public class PromotionWords {
    public static String getTextForCustomSizeView(Context context) {
        return Resource.getString(context, "hive_promotion_style_banner");
    }
}
