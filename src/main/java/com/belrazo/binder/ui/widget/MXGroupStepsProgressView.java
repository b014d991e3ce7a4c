/*
 * Draws a step bar as a row of max rounded segments, the first progress of them in the state
 * colour and the rest light grey; the setters only store values and invalidate, and onDraw
 * recomputes everything from them.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of one segment per step; the first `progress` segments are filled in the colour of the
 * state: 100 completed (green), 200 in progress (blue), 300 ended without completing (grey).
 */
public class MXGroupStepsProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF segment = new RectF();
    private int progress;
    private int max;
    /**
     * Any state other than 100 or 300 falls to the default colour branch.
     */
    private int state = 200;

    public MXGroupStepsProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgressAndMax(int progress, int max) {
        this.progress = progress;
        this.max = max;
        invalidate();
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    private int stateColor() {
        switch (state) {
            case 100:
                return Color.rgb(0x2E, 0x9E, 0x4F);
            case 300:
                return Color.GRAY;
            default:
                return Color.rgb(0x1F, 0x6F, 0xE5);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No steps draws nothing and also avoids dividing by zero below.
        if (max <= 0) {
            return;
        }
        float gap = 2 * getResources().getDisplayMetrics().density;
        // Width left after max-1 gaps is shared equally: 300 px, density 2 (gap 4) and max 5 give
        // (300 - 16) / 5 = 56.8, the last segment ending at 4 * 60.8 + 56.8 = 300.
        float width = (getWidth() - gap * (max - 1)) / max;
        float radius = getHeight() / 2f;
        for (int i = 0; i < max; i++) {
            float left = i * (width + gap);
            segment.set(left, 0, left + width, getHeight());
            // Progress above max fills every segment; zero or less fills none.
            paint.setColor(i < progress ? stateColor() : Color.LTGRAY);
            canvas.drawRoundRect(segment, radius, radius, paint);
        }
    }
}
