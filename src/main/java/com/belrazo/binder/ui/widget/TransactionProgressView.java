/*
 * Draws a progress ring: the setters store step counts, start angle and status and invalidate, and
 * onDraw draws the full grey track and then, when maxNum is positive, a stroke arc whose length is
 * the done share of 360 degrees and whose colour follows the status.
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
 * Ring showing how many steps of a transaction are done: a grey track with an arc of
 * progressNum / maxNum drawn from startAngle, coloured by the transaction's status.
 */
public class TransactionProgressView extends View {
    public enum Status {
        PROGRESS, DONE, CANCEL, DISABLE
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int maxNum;
    private int progressNum;
    private float startAngle;
    /**
     * PROGRESS is drawn through the switch's default branch.
     */
    private Status status = Status.PROGRESS;

    public TransactionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 3 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
    }

    public void setMaxNum(int maxNum) {
        this.maxNum = maxNum;
        invalidate();
    }

    public void setProgressNum(int progressNum) {
        this.progressNum = progressNum;
        invalidate();
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    public void setStatus(Status status) {
        this.status = status;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the arc, so insetting by half its width keeps it inside the
        // view.
        float inset = trackPaint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, 0, 360, false, trackPaint);
        // The track is drawn even with no steps; this return keeps the sweep from dividing by
        // zero.
        if (maxNum <= 0) {
            return;
        }
        switch (status) {
            case DONE:
                arcPaint.setColor(Color.rgb(0x2E, 0x9E, 0x4F));
                break;
            case CANCEL:
                arcPaint.setColor(Color.rgb(0xD9, 0x30, 0x25));
                break;
            case DISABLE:
                arcPaint.setColor(Color.GRAY);
                break;
            default:
                arcPaint.setColor(Color.rgb(0x1F, 0x6F, 0xE5));
        }
        // Progress is capped at maxNum: 3 of 4 steps sweep 270 degrees, and 6 of 4 sweep a full
        // 360.
        float sweep = 360f * Math.min(progressNum, maxNum) / maxNum;
        // Canvas angles start at the 3 o'clock position and a positive sweep runs clockwise.
        canvas.drawArc(bounds, startAngle, sweep, false, arcPaint);
    }
}
