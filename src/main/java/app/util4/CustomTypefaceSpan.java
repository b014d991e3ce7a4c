/*
 * Replaces the paint's typeface with the given one both when text is measured and when it is
 * drawn, so layout and rendering use the same font. Both overrides go through applyTypeface, which
 * keeps bold or italic from the paint's earlier typeface by faking them.
 */
package app.util4;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class CustomTypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public CustomTypefaceSpan(Typeface typeface) {
        super();
        if (typeface == null) {
            throw new IllegalArgumentException("typeface is null");
        }
        this.typeface = typeface;
    }

    private void applyTypeface(Paint paint) {
        int oldStyle;

        Typeface old = paint.getTypeface();
        // A paint with no typeface counts as NORMAL, so nothing gets faked.
        if (old == null) {
            oldStyle = Typeface.NORMAL;
        } else {
            oldStyle = old.getStyle();
        }

        // Styles the old typeface had but the new one lacks are faked on the paint
        int fake = oldStyle & ~this.typeface.getStyle();
        // E.g. old BOLD_ITALIC (3) and new BOLD (1) give fake = 3 & ~1 = 2, so only the italic
        // skew is applied.
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(this.typeface);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        applyTypeface(tp);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint);
    }

}
