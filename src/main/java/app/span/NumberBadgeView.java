/*
 * Draws a fixed-size numbered circle: the size is set in the constructor, measuring reports it
 * whatever the parent asks, and each draw paints the circle and then the number with one shared
 * Paint.
 */
package app.span;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import app.util3.ScreenUtils;

/**
 * A position-comment marker: a 40 dp circle in the brand colour with the comment's number (none when
 * showNumber is false).
 */
public class NumberBadgeView extends View {
    /**
     * Static, so one assignment recolours every badge on its next draw.
     */
    public static int defaultColor = Color.BLUE;

    private final int number;
    private final boolean showNumber;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;

    public NumberBadgeView(Context context, int number) {
        this(context, number, true);
    }

    public NumberBadgeView(Context context, int number, boolean showNumber) {
        super(context);
        this.number = number;
        this.showNumber = showNumber;
        size = ScreenUtils.dpToPx(context, 40);
        paint.setTextAlign(Paint.Align.CENTER);
        // At 2x density the 40 dp size is 80 px and the text 32 px.
        paint.setTextSize(size / 2.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(defaultColor);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        if (showNumber) {
            paint.setColor(Color.WHITE);
            // ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down and centres the digits vertically.
            canvas.drawText(String.valueOf(number), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }
}
