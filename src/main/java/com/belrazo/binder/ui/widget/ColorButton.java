/*
 * A radio button that paints a filled circle of a chosen colour over its normal drawing, with the
 * circle radius set by a stroke size. As an Observer, any Integer it is notified with becomes the
 * new stroke size, and a redraw is requested only when the size actually changes.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import java.util.Observable;
import java.util.Observer;

import resourceids.DimenIds;

public class ColorButton extends AppCompatRadioButton implements Observer {
    private int filledColor;
    private Paint paint;
    private int strokeSize = 4;

    public ColorButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        this.paint.setAntiAlias(true);
        this.paint.setColor(this.filledColor);
        this.paint.setStyle(Paint.Style.FILL);
        // Radius example: width 100 and a 10-pixel inset give (50 - 10) * 4 / 20 = 8 pixels at the
        // default stroke size.
        float halfWidth = width / 2.0f;
        // the circle radius scales with the stroke size (20 = full radius)
        canvas.drawCircle(halfWidth, height / 2.0f, (halfWidth - getResources().getDimension(DimenIds.DIMEN_BUTTON_INSET)) * this.strokeSize / 20.0f, this.paint);
    }

    public void setFilledColor(int i) {
        // Only stores the colour; it appears on the next redraw.
        this.filledColor = i;
    }

    public void setStrokeSize(int i) {
        if (this.strokeSize != i) {
            this.strokeSize = i;
            super.invalidate();
        }
    }

    public void update(Observable observable, Object obj) {
        // Notifications with any other argument type are ignored.
        if (obj instanceof Integer) {
            setStrokeSize(((Integer) obj).intValue());
        }
    }

    public int getFilledColor() {
        return this.filledColor;
    }

    public int getStrokeSize() {
        return this.strokeSize;
    }
}
