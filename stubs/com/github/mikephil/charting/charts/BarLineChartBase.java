// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the base of charts drawn
// over an x axis and a left and a right y axis: value range, grid, axis lines and labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    protected final YAxis mAxisLeft = new YAxis(), mAxisRight = new YAxis();
    protected int mMaxVisibleCount = 100;
    protected float mXMin, mXMax, mYMin, mYMax;
    protected RectF mContent = new RectF();
    /**
     * Starts true here, so the grey grid background is drawn unless it is turned off; in
     * MPAndroidChart this flag starts false.
     */
    private boolean mDrawGridBackground = true;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleCount = count;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /** Dragging, scaling and pinch zoom: this stand-in shows the whole range and does not move it. */
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    /**
     * Ignored here, so dragging never highlights anything; in MPAndroidChart this setting lets a
     * drag over the chart highlight the values under the finger.
     */
    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    /** The x range shown: the data's, widened by subclasses (bar width). */
    protected float xPad() {
        return 0f;
    }

    protected float px(float x) {
        return mContent.left + (x - mXMin) / (mXMax - mXMin) * mContent.width();
    }

    protected float py(float y) {
        return mContent.bottom - (y - mYMin) / (mYMax - mYMin) * mContent.height() * mPhaseY;
    }

    /** Whether values are written at all: only while there are fewer entries than the maximum. */
    protected boolean drawValues() {
        int n = 0;
        for (int i = 0; i < mData.getDataSetCount(); i++) n += mData.getDataSetByIndex(i).getEntryCount();
        return n < mMaxVisibleCount;
    }

    @Override
    protected void drawData(Canvas c, RectF area) {
        mXMin = mData.xMin - xPad();
        mXMax = mData.xMax + xPad();
        if (mXMax <= mXMin) mXMax = mXMin + 1;
        float range = Math.max(mData.yMax - mData.yMin, Math.abs(mData.yMax) / 10f + 1e-3f);
        // Only the left axis sets the y range and is drawn, so the right axis's settings have no
        // effect; MPAndroidChart also draws the right axis while it is enabled.
        YAxis y = mAxisLeft;
        mYMin = y.isAxisMinCustom() ? y.getAxisMinimum() : mData.yMin - range * 0.1f;
        mYMax = mData.yMax + range * y.getSpaceTop() / 100f;
        if (mYMax <= mYMin) mYMax = mYMin + 1;
        float[] yLabels = y.labelPositions(mYMin, mYMax), xLabels = mXAxis.labelPositions(mXMin, mXMax);
        text(y.getTextSize(), y.getTextColor());
        float yWidth = 0;
        for (float v : yLabels) yWidth = Math.max(yWidth, mPaint.measureText(y.getFormattedLabel(v)));
        float xHeight = mXAxis.getTextSize() * mDp + 4 * mDp;
        boolean xBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        boolean yOutside = y.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        mContent = new RectF(area.left + (y.isEnabled() && yOutside ? yWidth + 6 * mDp : 0),
                area.top + (mXAxis.isEnabled() && !xBottom ? xHeight : 0) + 5 * mDp, area.right - 5 * mDp,
                area.bottom - (mXAxis.isEnabled() && xBottom ? xHeight : 0));
        if (mDrawGridBackground) {
            mPaint.setColor(Color.rgb(240, 240, 240));
            c.drawRect(mContent, mPaint);
        }
        mPaint.setStrokeWidth(mDp);
        if (y.isEnabled()) {
            for (float v : yLabels) {
                float py = mContent.bottom - (v - mYMin) / (mYMax - mYMin) * mContent.height();
                if (y.isDrawGridLinesEnabled()) {
                    mPaint.setColor(Color.LTGRAY);
                    c.drawLine(mContent.left, py, mContent.right, py, mPaint);
                }
                text(y.getTextSize(), y.getTextColor());
                mPaint.setTextAlign(yOutside ? Paint.Align.RIGHT : Paint.Align.LEFT);
                c.drawText(y.getFormattedLabel(v), mContent.left + (yOutside ? -4 : 4) * mDp, py + mPaint.getTextSize() / 3, mPaint);
            }
            if (y.isDrawAxisLineEnabled()) {
                mPaint.setColor(Color.GRAY);
                c.drawLine(mContent.left, mContent.top, mContent.left, mContent.bottom, mPaint);
            }
        }
        if (mXAxis.isEnabled()) {
            float base = xBottom ? mContent.bottom : mContent.top;
            for (float v : xLabels) {
                if (mXAxis.isDrawGridLinesEnabled()) {
                    mPaint.setColor(Color.LTGRAY);
                    c.drawLine(px(v), mContent.top, px(v), mContent.bottom, mPaint);
                }
                text(mXAxis.getTextSize(), mXAxis.getTextColor());
                mPaint.setTextAlign(Paint.Align.CENTER);
                c.drawText(mXAxis.getFormattedLabel(v), px(v), xBottom ? base + xHeight - 2 * mDp : base - 4 * mDp, mPaint);
            }
            if (mXAxis.isDrawAxisLineEnabled()) {
                mPaint.setColor(Color.GRAY);
                c.drawLine(mContent.left, base, mContent.right, base, mPaint);
            }
        }
        c.save();
        c.clipRect(mContent.left, area.top, mContent.left + (mContent.width()) * mPhaseX, mContent.bottom);
        drawSets(c);
        c.restore();
    }

    /** Draws the data sets inside mContent, through px and py. */
    protected abstract void drawSets(Canvas c);

    /** Writes a value above (or, when below, under) its position. */
    protected void drawValue(Canvas c, float value, float x, float y) {
        text(mData.valueTextSize, mData.valueTextColor);
        mPaint.setTextAlign(Paint.Align.CENTER);
        c.drawText(mData.valueFormatter.getFormattedValue(value), x, y, mPaint);
    }
}
