// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): a bar chart; each bar is
// barWidth x-units wide around its x, coloured by its data set, its value written above it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.Entry;

public class BarChart extends BarLineChartBase<BarData> {
    private boolean mDrawBarShadow, mDrawValueAboveBar = true;

    public BarChart(Context context) {
        super(context);
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    @Override
    protected float xPad() {
        return mData.barWidth / 2f;
    }

    @Override
    protected void drawSets(Canvas c) {
        float half = mData.barWidth / 2f, zero = py(Math.max(mYMin, 0f));
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            BarDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float l = px(e.getX() - half), r = px(e.getX() + half), top = py(e.getY());
                if (mDrawBarShadow) {
                    mPaint.setColor(Color.rgb(215, 215, 215));
                    c.drawRect(l, mContent.top, r, mContent.bottom, mPaint);
                }
                // The highlighted bar is filled with the set's highlight colour in place of its
                // own; MPAndroidChart draws the highlight over the bar using the set's highlight
                // alpha.
                mPaint.setColor(e == mHighlighted ? set.getHighLightColor() : set.getColor(i));
                c.drawRect(l, Math.min(top, zero), r, Math.max(top, zero), mPaint);
                if (drawValues()) {
                    float gap = (mDrawValueAboveBar ? -4 : mData.valueTextSize + 4) * mDp;
                    drawValue(c, e.getY(), (l + r) / 2, top + (e.getY() >= 0 ? gap : -gap));
                }
            }
        }
    }

    @Override
    protected Entry entryAt(float x, float y, int[] set) {
        float half = mData.barWidth / 2f;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            BarDataSet d = mData.getDataSetByIndex(s);
            for (int i = 0; i < d.getEntryCount(); i++) {
                Entry e = d.getEntryForIndex(i);
                if (x >= px(e.getX() - half) && x <= px(e.getX() + half)) {
                    set[0] = s;
                    return e;
                }
            }
        }
        return null;
    }
}
