/*
 * An image button that remembers which share target it stands for and shows that target's icon.
 * setButtonSNSType stores the type and at once resolves a drawable through getSNSDrawable, which
 * maps each SnsType to a named drawable resource looked up with the context kept from the
 * constructor. The dialog reads the type back through getButtonSNSType when the button is clicked.
 */
package com.galvivo.impl.promotion;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.galvivo.base.Resource;
import com.galvivo.impl.promotion.PromotionUAShareDialog.SnsType;

public class PromotionUAShareButton extends AppCompatImageButton {

    /**
     * Kept from whichever constructor ran, because getSNSDrawable needs it to resolve resource ids
     * and load drawables.
     */
    Context context;
    SnsType type;

    public PromotionUAShareButton(Context context) {
        super(context);
        this.context = context;
    }

    public PromotionUAShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public PromotionUAShareButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * The type is stored before the image is set, so getButtonSNSType returns it even when no
     * drawable is found for it.
     */
    public void setButtonSNSType(SnsType type) {
        this.type = type;
        setImageDrawable(getSNSDrawable(type));
    }

    public SnsType getButtonSNSType() {
        return type;
    }

    private Drawable getSNSDrawable(SnsType type) {
        int resourceId = -1;
        Drawable drawable = null;

        switch(type) {
            case KAKAO :
                resourceId = Resource.getDrawableId(context, "promotion_ua_share_btn_kakao");
                break;
            case LINE :
                resourceId = Resource.getDrawableId(context, "promotion_ua_share_btn_line");
                break;
            case FACEBOOK :
                resourceId = Resource.getDrawableId(context, "promotion_ua_share_btn_facebook");
                break;
            case WHATSAPP :
                resourceId = Resource.getDrawableId(context, "promotion_ua_share_btn_whatsapp");
                break;
            case MESSENGER :
                resourceId = Resource.getDrawableId(context, "promotion_ua_share_btn_messenger");
                break;
            case WECHAT :
                resourceId = Resource.getDrawableId(context, "promotion_ua_share_btn_wechat");
                break;
            case URL :
                resourceId = Resource.getDrawableId(context, "promotion_ua_share_btn_url");
                break;
            case SMS :
                resourceId = Resource.getDrawableId(context, "promotion_ua_share_btn_sms");
                break;
        }

        // A lookup result of 0, or the initial -1 when no case matched, means there is no
        // drawable. The method then returns null, and setImageDrawable clears the image.
        if(resourceId > 0) {
            drawable = ContextCompat.getDrawable(context, resourceId);
        }

        return drawable;
    }
}
