/*
 * Animates a looping sweep: animateSweep runs a 1.2 s linear animator from 0 to 1 whose updates
 * store offset and invalidate, and onDraw places a gradient band at that offset over a fixed tint.
 */
package com.belrazo.binder.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * "Processing" bar shown in place of an action's buttons while the action is sent: a light band
 * sweeps across it from left to right, again and again.
 */
public class ProcessingView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float offset;

    public ProcessingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void animateSweep() {
        // Cancelling the old animator keeps a second call from leaving two animators writing
        // offset.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            offset = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the endless repeat; nothing here restarts it, so animateSweep must be called again
        // after reattaching.
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        // The half-width band moves from x = -w/2 to x = w, off-screen at both ends: with w = 400
        // and offset 0.5, x = 100 and the band spans 100 to 300.
        float x = -w / 2 + offset * w * 1.5f;
        paint.setShader(new LinearGradient(x, 0, x + w / 2, 0,
                new int[]{Color.TRANSPARENT, 0x33FFFFFF, Color.TRANSPARENT}, null, Shader.TileMode.CLAMP));
        canvas.drawColor(0x1A000000);
        canvas.drawRect(0, 0, w, getHeight(), paint);
    }
}
