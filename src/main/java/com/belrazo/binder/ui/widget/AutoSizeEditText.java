/*
 * Recomputes the text size each time the text or the view size changes. Starting from the size the
 * view had at construction, it steps down one pixel at a time until the text fits the inner width
 * or half that size is reached.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Edit text whose text shrinks, down to half its first size, so that a long entry stays on one
 * line in the field's width.
 */
public class AutoSizeEditText extends AppCompatEditText {
    /**
     * Captured once from XML or the theme; the setTextSize calls in fitText don't change it.
     */
    private final float maxTextSize;
    private final Paint measurePaint = new Paint();

    public AutoSizeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText();
    }

    private void fitText() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Before layout the width is 0, so fitting waits for onSizeChanged.
        if (width <= 0 || maxTextSize == 0) {
            return;
        }
        float size = maxTextSize;
        measurePaint.set(getPaint());
        measurePaint.setTextSize(size);
        String text = String.valueOf(getText());
        // Example: with a 40 px maximum and a 300 px inner width, a text measuring 330 px tries
        // 39, 38 and so on until it measures 300 or less, stopping at 20 even if it still
        // overflows.
        while (size > maxTextSize / 2 && measurePaint.measureText(text) > width) {
            size -= 1;
            measurePaint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
