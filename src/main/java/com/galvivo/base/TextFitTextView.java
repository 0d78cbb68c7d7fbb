package com.galvivo.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

public class TextFitTextView extends AppCompatTextView {
    final static String TAG = "TextFitTextView";

    boolean fit = false;
    boolean expanded = false;
    float shrinkedSize = 0;

    public TextFitTextView(Context context) {
        super(context);
    }

    public TextFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextFitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFitTextToBox(Boolean enabled){
        fit = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Redraws in the same pass after each size step until fit() reports no more changes.
        if(fit && fit()){
            draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size starts the grow-then-shrink search over again.
        expanded = false;
        shrinkedSize = 0;
    }

    /**
     * Boxing했을 때 텍스트의 Size를 Fitting 시킨다.<br>
     * 뷰의 높이와 마지막 줄의 위치를 비교하여 텍스트 크기를 조정한다.
     * @return : 텍스트 크기를 다시 조정해야 하면 true
     */
    protected boolean fit() {
        int boxHeight = getHeight();
        int lineCount = getLineCount();
        Rect textRect = new Rect();

        getLineBounds(0, textRect);
        int textHeight = getLineBounds(lineCount - 1, textRect);

        // Current text size
        float size = getTextSize();

        // If text line height less then layout box.
        if (!expanded && textHeight < boxHeight) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size + 10);
            return true;
        }
        expanded = true;

        // If text line height great than layout box.
        if (textHeight > boxHeight && size > 10) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size - 10);
            return true;
        }
        // reduce the size by 15% for safety
        if (shrinkedSize != size) {
            shrinkedSize = size * 0.85F;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, shrinkedSize);
        }

        return false;
    }
}
