/*
 * A text view sized exactly to the ink bounds of its text and drawn flush with its top-left
 * corner. onMeasure caches the text and its glyph bounds and draw uses both, so drawing needs a
 * prior measure pass.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class DialpadTextView extends AppCompatTextView {
    private String text;
    private Rect textBounds = new Rect();

    public DialpadTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        String str = this.text;
        Rect rect = this.textBounds;
        // Shifts the text so the glyph box starts at 0,0: bounds with left 2 and top -40 put the
        // baseline at x -2, y 40. Only the text is drawn here.
        canvas.drawText(str, (float) (-rect.left), (float) (-rect.top), paint);
    }

    @Override
    protected void onMeasure(int i, int i2) {
        super.onMeasure(i, i2);
        this.text = getText().toString();
        TextPaint paint = getPaint();
        String str = this.text;
        // size the view to the tight bounds of the glyphs
        paint.getTextBounds(str, 0, str.length(), this.textBounds);
        setMeasuredDimension(TextView.resolveSize(this.textBounds.width(), i), TextView.resolveSize(this.textBounds.height(), i2));
    }
}
