/*
 * Image span that centres its drawable vertically against the surrounding text. getSize sets the
 * line's font metrics to span exactly the drawable's height and reports its right bound as the
 * width. draw translates the canvas so the drawable's middle meets the text's middle.
 */
package app.richtext;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

import java.lang.reflect.Field;

public class CenteredImageSpan extends ImageSpan {

    public CenteredImageSpan(Drawable b) {
        super(b);
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text,
                       int start, int end,
                       Paint.FontMetricsInt fm) {

        Drawable d = getDrawable();
        Rect rect = d.getBounds();

        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.bottom - fmPaint.top;
            int drHeight = rect.bottom - rect.top;
            // Example: font height 40 and drawable height 60 give centerY 10, top 20 and bottom
            // 40. The line then gets ascent -40 and descent 20, exactly 60 px, with the baseline
            // 10 px below the drawable's middle.
            int centerY = fontHeight / 4 ;
            int top = drHeight / 2 - centerY ;
            int bottom = drHeight / 2 + centerY ;

            fm.ascent = -bottom;
            fm.top = -bottom;
            fm.bottom = top;
            fm.descent = top;
        }

        return rect.right;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text,
                     int start, int end,
                     float startX, int top,
                     int y, int bottom,
                     @NonNull Paint paint) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
        // Example: ascent -30, descent 10 and drawable bottom 60 give y - 40. The drawable then
        // spans y-40 to y+20, and its middle at y-10 matches the text's middle.
        int transY = y +
                (fmPaint.descent + fmPaint.ascent - drawable.getBounds().bottom) / 2;

        canvas.save();
        canvas.translate(startX, transY);
        drawable.draw(canvas);
        canvas.restore();
    }

    // Replaces the drawable held by ImageSpan through reflection
    public void setDrawable(Drawable drawable) {
        try {
            Field fieldDrawable = this.getClass().getSuperclass().getDeclaredField("mDrawable");
            fieldDrawable.setAccessible(true);
            fieldDrawable.set(this, drawable);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
