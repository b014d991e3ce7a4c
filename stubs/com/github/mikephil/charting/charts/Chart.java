// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the base of the chart views:
// data, description, legend, animation and tap selection. Sizes set in dp.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    protected T mData;
    protected Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected final XAxis mXAxis = new XAxis();
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float mDp;
    protected float mPhaseX = 1f, mPhaseY = 1f;
    protected Entry mHighlighted;
    protected int mHighlightedSet;
    private final float[] mExtra = new float[4];
    private boolean mTouchEnabled = true, mHighlightPerTap = true;
    private OnChartValueSelectedListener mListener;

    public Chart(Context context) {
        super(context);
        mDp = context.getResources().getDisplayMetrics().density;
    }

    public void setData(T data) {
        mData = data;
        notifyDataSetChanged();
    }

    public T getData() {
        return mData;
    }

    public void notifyDataSetChanged() {
        if (mData != null) mData.notifyDataChanged();
        invalidate();
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setDescription(Description desc) {
        mDescription = desc;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        mListener = l;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTap = enabled;
    }

    /** Drag deceleration: this stand-in neither drags nor flings. */
    public void setDragDecelerationFrictionCoef(float coef) {
    }

    /** Shows the given values as selected; null clears the selection. */
    public void highlightValues(Highlight[] highs) {
        mHighlighted = null;
        if (highs != null && highs.length > 0 && mData != null) {
            mHighlightedSet = highs[0].getDataSetIndex();
            IDataSet<? extends Entry> set = mData.getDataSetByIndex(mHighlightedSet);
            for (int i = 0; i < set.getEntryCount(); i++) {
                if (set.getEntryForIndex(i).getX() == highs[0].getX()) mHighlighted = set.getEntryForIndex(i);
            }
        }
        invalidate();
    }

    /** Extra space (dp) around the chart. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtra[0] = left;
        mExtra[1] = top;
        mExtra[2] = right;
        mExtra[3] = bottom;
    }

    public void animateX(int durationMillis) {
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f).setDuration(durationMillis);
        a.addUpdateListener(v -> { mPhaseX = (float) v.getAnimatedValue(); invalidate(); });
        a.start();
    }

    public void animateY(int durationMillis, Easing.EasingOption easing) {
        // The easing argument is ignored, so the ValueAnimator's default interpolator shapes the
        // animation; MPAndroidChart applies the chosen easing to the y phase.
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f).setDuration(durationMillis);
        a.addUpdateListener(v -> { mPhaseY = (float) v.getAnimatedValue(); invalidate(); });
        a.start();
    }

    /** The entry drawn at (x, y), or null; index [0] gets its data set. */
    protected abstract Entry entryAt(float x, float y, int[] set);

    /** Draws the data inside the given area. */
    protected abstract void drawData(Canvas c, RectF area);

    /** The label and colour of each legend entry. */
    protected int legendCount() {
        return mData.getDataSetCount();
    }

    protected String legendLabel(int i) {
        return mData.getDataSetByIndex(i).getLabel();
    }

    protected int legendColor(int i) {
        return mData.getDataSetByIndex(i).getColor(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mTouchEnabled || mData == null) return false;
        // Here any ACTION_UP counts as a tap, so lifting the finger after a drag also toggles the
        // selection; MPAndroidChart selects only on a single tap that its gesture detector
        // recognises.
        if (ev.getAction() == MotionEvent.ACTION_UP && mHighlightPerTap) {
            int[] set = new int[1];
            Entry e = entryAt(ev.getX(), ev.getY(), set);
            mHighlighted = e == mHighlighted ? null : e;
            mHighlightedSet = set[0];
            if (mListener != null) {
                if (mHighlighted == null) mListener.onNothingSelected();
                else mListener.onValueSelected(e, new Highlight(e.getX(), e.getY(), set[0]));
            }
            invalidate();
        }
        return true;
    }

    protected void text(float sizeDp, int color) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(sizeDp * mDp);
        mPaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas c) {
        RectF area = new RectF(mExtra[0] * mDp, mExtra[1] * mDp, getWidth() - mExtra[2] * mDp,
                getHeight() - mExtra[3] * mDp);
        if (mData == null || mData.getDataSetCount() == 0) {
            text(12, 0xFFF7BD5C);
            mPaint.setTextAlign(Paint.Align.CENTER);
            c.drawText("No chart data available.", area.centerX(), area.centerY(), mPaint);
            return;
        }
        if (mDescription.isEnabled() && mDescription.getText() != null) {
            text(mDescription.getTextSize(), mDescription.getTextColor());
            mPaint.setTextAlign(Paint.Align.RIGHT);
            c.drawText(mDescription.getText(), area.right - 5 * mDp, area.bottom - 5 * mDp, mPaint);
            area.bottom -= mPaint.getTextSize() + 5 * mDp;
        }
        if (mLegend.isEnabled()) drawLegend(c, area);
        drawData(c, area);
    }

    /** Lays the legend out in a row (or a column) at its side of the area and takes that room. */
    private void drawLegend(Canvas c, RectF area) {
        Legend l = mLegend;
        text(l.getTextSize(), l.getTextColor());
        mPaint.setTextAlign(Paint.Align.LEFT);
        float form = l.formSize * mDp, line = Math.max(form, mPaint.getTextSize()) + l.yEntrySpace * mDp;
        boolean row = l.orientation == Legend.LegendOrientation.HORIZONTAL;
        boolean top = l.verticalAlignment == Legend.LegendVerticalAlignment.TOP;
        float width = 0;
        for (int i = 0; i < legendCount(); i++) {
            String s = legendLabel(i);
            width = Math.max(width, form + 5 * mDp + (s == null ? 0 : mPaint.measureText(s)));
        }
        float x = l.horizontalAlignment == Legend.LegendHorizontalAlignment.RIGHT ? area.right - width : area.left;
        float y = row ? (top ? area.top + l.getYOffset() * mDp : area.bottom - line - l.getYOffset() * mDp)
                : area.top + l.getYOffset() * mDp;
        for (int i = 0; i < legendCount(); i++) {
            String s = legendLabel(i);
            mPaint.setColor(legendColor(i));
            if (l.form == Legend.LegendForm.LINE) c.drawRect(x, y + line / 2 - mDp, x + form, y + line / 2 + mDp, mPaint);
            else c.drawRect(x, y + (line - form) / 2, x + form, y + (line + form) / 2, mPaint);
            mPaint.setColor(l.getTextColor());
            if (s != null) c.drawText(s, x + form + 5 * mDp, y + line / 2 + mPaint.getTextSize() / 3, mPaint);
            if (row) x += form + 5 * mDp + (s == null ? 0 : mPaint.measureText(s)) + l.xEntrySpace * mDp;
            else y += line;
        }
        if (l.drawInside) return;
        if (!row) {
            if (x > area.centerX()) area.right -= width + l.xEntrySpace * mDp;
            else area.left += width + l.xEntrySpace * mDp;
        } else if (top) area.top += line + l.getYOffset() * mDp;
        else area.bottom -= line + l.getYOffset() * mDp;
    }
}
