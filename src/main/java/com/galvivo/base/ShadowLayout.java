package com.galvivo.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.HashMap;

/**
 * A frame layout which allows to draw a shadow around his content.
 *
 * @attr sl_shadowRadius : 그림자의 반경을 정의
 * @attr sl_cornerRadius : 배경의 모서리 둥근 정도를 정의
 * @attr sl_shadowColor : 그림자의 Paint 색을 정의
 * @attr sl_dx : Horizontal shadow offset in dimension (dp, sp, px)
 * @attr sl_dy : Vertical shadow offset in dimension (dp, sp, px)
 */
public class ShadowLayout extends FrameLayout {
    private float mCornerRadius;
    private float mDx;
    private float mDy;
    private int mShadowColor;

	/**
	 * 그림자의 반경. 그림자 영역만큼 뷰의 안쪽 여백이 설정된다.
	 */
    private float mShadowRadius;

    /**
     * When true, the shadow bitmap is rebuilt on every size change; when false, only if there is
     * no background yet or invalidateShadow was called.
     */
    private boolean mInvalidateShadowOnSizeChanged = true;
    private boolean mForceInvalidateShadow = false;

    public ShadowLayout(Context context) {
        super(context);
        initView(context, null);
    }

    public ShadowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public ShadowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    /**
     * Returning zero keeps the shadow bitmap background from imposing its size as a minimum on
     * measurement.
     */
    @Override
    protected int getSuggestedMinimumHeight() {
        return 0;
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero width or height is skipped because a bitmap cannot be created with that size.
        if (w > 0 && h > 0 && (getBackground() == null || mInvalidateShadowOnSizeChanged || mForceInvalidateShadow)) {
            mForceInvalidateShadow = false;
            setBackgroundCompat(w, h);
        }
    }

    /**
     * Handles invalidateShadow when the size did not change and onSizeChanged is therefore not
     * called.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mForceInvalidateShadow) {
            mForceInvalidateShadow = false;
            setBackgroundCompat(right - left, bottom - top);
        }
    }

    public void setInvalidateShadowOnSizeChanged(boolean invalidateShadowOnSizeChanged) {
        mInvalidateShadowOnSizeChanged = invalidateShadowOnSizeChanged;
    }

    public void invalidateShadow() {
        mForceInvalidateShadow = true;
        requestLayout();
        invalidate();
    }

    private void initView(Context context, AttributeSet attrs) {
        initAttributes(context, attrs);
        // Padding reserves room for the blur plus the offset on both sides, e.g. radius 8 and dx
        // -3 give 11 px left and right.
        int xPadding = (int) (mShadowRadius + Math.abs(mDx));
        int yPadding = (int) (mShadowRadius + Math.abs(mDy));
        setPadding(xPadding, yPadding, xPadding, yPadding);
    }

    @SuppressWarnings("deprecation")
    private void setBackgroundCompat(int w, int h) {
        Bitmap bitmap = createShadowBitmap(w, h, mCornerRadius, mShadowRadius, mDx, mDy, mShadowColor, Color.TRANSPARENT);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(drawable);
        }
        else {
            setBackground(drawable);
        }
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        int[] intArray = Android.getResourceDeclareStyleableIntArray(context, "ShadowLayout");
        HashMap<String, Integer> intIndexArray = Android.getResourceDeclareStyleableIntIndexArray(context, "ShadowLayout");
        TypedArray attr = getTypedArray(context, attrs, intArray);
        // Without resolved attributes, all shadow values stay 0, so the layout gets no padding and
        // the bitmap has no visible shadow.
        if (attr == null) {
            return;
        }

        try {
            mCornerRadius = attr.getDimension(intIndexArray.get("ShadowLayout_sl_cornerRadius"),
                    getResources().getDimension(context.getResources()
                            .getIdentifier("com_galvivo_sdk_default_corner_radius", "dimen", context.getPackageName())));
            mDx = attr.getDimension(intIndexArray.get("ShadowLayout_sl_dx"), 0);
            mDy = attr.getDimension(intIndexArray.get("ShadowLayout_sl_dy"), 0);
            mShadowColor = attr.getColor(intIndexArray.get("ShadowLayout_sl_shadowColor"),
                    getResources().getColor(context.getResources()
                            .getIdentifier("com_galvivo_sdk_default_shadow_color", "color", context.getPackageName())));
            mShadowRadius = attr.getDimension(intIndexArray.get("ShadowLayout_sl_shadowRadius"),
                    getResources().getDimension(context.getResources()
                            .getIdentifier("com_galvivo_sdk_default_shadow_radius", "dimen", context.getPackageName())));
        }
        finally {
            attr.recycle();
        }
    }

    private TypedArray getTypedArray(Context context, AttributeSet attributeSet, int[] attr) {
        return context.obtainStyledAttributes(attributeSet, attr, 0, 0);
    }

    /**
     * Create shadow bitmap drawable.
     *
     * @param shadowWidth the width of this view
     * @param shadowHeight the height of this view
     * @param cornerRadius The radius in pixels of the corners of the rectangle
     * shape
     * @param shadowRadius the radius in pixels of the shadow
     * @param dx Horizontal shadow offset in pixels
     * @param dy Vertical shadow offset in pixels
     * @return Bitmap Bitmap drawable with shadow effect.
     */
    private Bitmap createShadowBitmap(int shadowWidth, int shadowHeight, float cornerRadius, float shadowRadius, float dx, float dy, int shadowColor, int fillColor) {
        // An ARGB_8888 bitmap keeps the shadow color as well as its transparency.
        Bitmap output = Bitmap.createBitmap(shadowWidth, shadowHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // The rectangle is inset by the radius so the blur fits inside the bitmap; each offset is
        // then removed from both sides, whatever its sign, so the shifted shadow stays inside too.
        RectF shadowRect = new RectF(shadowRadius, shadowRadius, shadowWidth - shadowRadius, shadowHeight - shadowRadius);

        if (dy > 0) {
            shadowRect.top += dy;
            shadowRect.bottom -= dy;
        }
        else if (dy < 0) {
            shadowRect.top += Math.abs(dy);
            shadowRect.bottom -= Math.abs(dy);
        }

        if (dx > 0) {
            shadowRect.left += dx;
            shadowRect.right -= dx;
        }
        else if (dx < 0) {
            shadowRect.left += Math.abs(dx);
            shadowRect.right -= Math.abs(dx);
        }

        Paint shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(fillColor);
        shadowPaint.setStyle(Paint.Style.FILL);

        // The shadow layer is skipped in the layout editor preview, which may not render it.
        if (!isInEditMode()) {
            shadowPaint.setShadowLayer(shadowRadius, dx, dy, shadowColor);
        }

        // The fill is transparent, so only the shadow from the shadow layer is drawn.
        canvas.drawRoundRect(shadowRect, cornerRadius, cornerRadius, shadowPaint);

        return output;
    }
}
