// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): a pie chart; slices in
// data set order from the rotation angle, a hole with centre text, values (as percentages
// of the total when asked) and entry labels written on the slices.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

/**
 * Draws the one data set as slices from the rotation angle, writes each value and label on its
 * slice, then draws the hole and centre text; dragging turns the pie, and entryAt maps a touch
 * angle back to a slice.
 */
public class PieChart extends Chart<PieData> {
    private boolean mUsePercent, mDrawHole = true, mDrawCenterText = true, mRotationEnabled = true;
    private CharSequence mCenterText = "";
    private int mHoleColor = Color.WHITE, mCircleColor = Color.WHITE, mCircleAlpha = 100, mLabelColor = Color.WHITE;
    private float mHoleRadius = 50f, mCircleRadius = 55f, mRotation = 270f, mLabelSize = 13f;
    private float mLastAngle = Float.NaN;
    private final RectF mCircle = new RectF();

    public PieChart(Context context) {
        super(context);
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercent = enabled;
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text == null ? "" : text;
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    public void setTransparentCircleColor(int color) {
        mCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        mCircleAlpha = alpha;
    }

    /** Hole and translucent ring radius, in % of the pie's radius. */
    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
    }

    public void setTransparentCircleRadius(float percent) {
        mCircleRadius = percent;
    }

    /** Where the first slice starts, in degrees clockwise from 3 o'clock. */
    public void setRotationAngle(float angle) {
        mRotation = angle % 360;
    }

    /** Turning the pie by dragging round it. */
    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    public void setEntryLabelColor(int color) {
        mLabelColor = color;
    }

    public void setEntryLabelTextSize(float sizeDp) {
        mLabelSize = sizeDp;
    }

    @Override
    protected int legendCount() {
        return mData.getDataSet().getEntryCount();
    }

    @Override
    protected String legendLabel(int i) {
        return mData.getDataSet().getEntryForIndex(i).getLabel();
    }

    @Override
    protected int legendColor(int i) {
        return mData.getDataSet().getColor(i);
    }

    private float total() {
        float sum = 0;
        for (int i = 0; i < legendCount(); i++) sum += Math.abs(mData.getDataSet().getEntryForIndex(i).getValue());
        return sum == 0 ? 1 : sum;
    }

    @Override
    protected void drawData(Canvas c, RectF area) {
        PieDataSet set = mData.getDataSet();
        float shift = set.getSelectionShift() * mDp, r = Math.min(area.width(), area.height()) / 2 - shift;
        mCircle.set(area.centerX() - r, area.centerY() - r, area.centerX() + r, area.centerY() + r);
        float angle = mRotation, total = total();
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = Math.abs(e.getValue()) / total * 360f * mPhaseY, mid = (float) Math.toRadians(angle + sweep / 2);
            // The selected slice moves out along its middle by the selection shift, unlike
            // MPAndroidChart, which draws it in place with its outer radius grown by that shift.
            float dx = e == mHighlighted ? (float) Math.cos(mid) * shift : 0, dy = e == mHighlighted ? (float) Math.sin(mid) * shift : 0;
            mPaint.setColor(set.getColor(i));
            RectF o = new RectF(mCircle);
            o.offset(dx, dy);
            float gap = sweep > 0 ? (float) Math.toDegrees(set.getSliceSpace() * mDp / r) / 2 : 0;
            c.drawArc(o, angle + gap, Math.max(0, sweep - 2 * gap), true, mPaint);
            float lr = mDrawHole ? r * (1 + mHoleRadius / 100f) / 2 : r * 0.7f;
            float lx = mCircle.centerX() + dx + (float) Math.cos(mid) * lr, ly = mCircle.centerY() + dy + (float) Math.sin(mid) * lr;
            String value = mData.valueFormatter.getFormattedValue(mUsePercent ? Math.abs(e.getValue()) / total * 100f : e.getValue());
            text(mData.valueTextSize, mData.valueTextColor);
            mPaint.setTextAlign(Paint.Align.CENTER);
            c.drawText(value, lx, ly, mPaint);
            if (e.getLabel() != null) {
                text(mLabelSize, mLabelColor);
                c.drawText(e.getLabel(), lx, ly + mPaint.getTextSize(), mPaint);
            }
            angle += sweep;
        }
        if (mDrawHole) {
            mPaint.setColor(mCircleColor);
            mPaint.setAlpha(mCircleAlpha);
            c.drawCircle(mCircle.centerX(), mCircle.centerY(), r * mCircleRadius / 100f, mPaint);
            mPaint.setColor(mHoleColor);
            c.drawCircle(mCircle.centerX(), mCircle.centerY(), r * mHoleRadius / 100f, mPaint);
            if (mDrawCenterText) {
                text(12, Color.BLACK);
                mPaint.setTextAlign(Paint.Align.CENTER);
                c.drawText(mCenterText.toString(), mCircle.centerX(), mCircle.centerY() + mPaint.getTextSize() / 3, mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent ev) {
        float angle = (float) Math.toDegrees(Math.atan2(ev.getY() - mCircle.centerY(), ev.getX() - mCircle.centerX()));
        // The pie turns only while the finger moves and stops when it lifts, unlike
        // MPAndroidChart, which by default keeps turning and slows down after a fling.
        if (mRotationEnabled && mData != null && ev.getAction() == android.view.MotionEvent.ACTION_MOVE) {
            if (!Float.isNaN(mLastAngle)) setRotationAngle(mRotation + angle - mLastAngle + 360);
            mLastAngle = angle;
            invalidate();
            return true;
        }
        if (ev.getAction() == android.view.MotionEvent.ACTION_UP) mLastAngle = Float.NaN;
        return super.onTouchEvent(ev);
    }

    @Override
    protected Entry entryAt(float x, float y, int[] set) {
        float dx = x - mCircle.centerX(), dy = y - mCircle.centerY();
        if (Math.hypot(dx, dy) > mCircle.width() / 2) return null;
        float a = ((float) Math.toDegrees(Math.atan2(dy, dx)) - mRotation + 720) % 360, total = total(), from = 0;
        for (int i = 0; i < legendCount(); i++) {
            PieEntry e = mData.getDataSet().getEntryForIndex(i);
            from += Math.abs(e.getValue()) / total * 360f;
            if (a < from) return e;
        }
        return null;
    }
}
