/*
 * Shrinks the text size in whole pixels until the measured text fits within the padded width minus
 * a 10px margin, never going below 15px. The check runs after each draw, measures on a copy of the
 * view's paint, and applies the final size in pixels.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class AdaptionSizeTextView extends AppCompatTextView {
    private Paint paint;
    private float originalTextSize;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        adjustTextSize(getText().toString(), getWidth());
    }

    public AdaptionSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // shrink the text size by one pixel at a time until the text fits, but not below 15px
    private void adjustTextSize(String text, int width) {
        if (text != null && width > 0) {
            paint = new Paint();
            // Copies the view's paint so that trial sizes are measured without changing the paint
            // the view draws with.
            paint.set(getPaint());
            int outWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            int txtWidth = bounds.width();
            originalTextSize = getTextSize();
            // Example: a padded width of 200 leaves a 190px budget, so 205px of text at size 20
            // steps down to 19, 18 and so on until its bounds are 190 or less. The loop stops at
            // 15, since 15 > 15 fails.
            while (txtWidth > outWidth - 10) {
                if (originalTextSize > 15) {
                    originalTextSize = originalTextSize - 1;
                    paint.setTextSize(originalTextSize);
                    paint.getTextBounds(text, 0, text.length(), bounds);
                    txtWidth = bounds.width();
                } else {
                    break;
                }
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
        }
    }
}
