// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): a line chart; each data set
// is a line through its values in order of x, with circles at the values.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Draws every data set straight onto the canvas as line segments, circles, value text and a
 * crosshair on the highlighted entry; a touch selects the nearest entry within 40 dp.
 */
public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context) {
        super(context);
    }

    @Override
    protected void drawSets(Canvas c) {
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            LineDataSet set = (LineDataSet) mData.getDataSetByIndex(s);
            mPaint.setStrokeWidth(set.lineWidth * mDp);
            for (int i = 1; i < set.getEntryCount(); i++) {
                Entry a = set.getEntryForIndex(i - 1), b = set.getEntryForIndex(i);
                mPaint.setColor(set.getColor(i - 1));
                c.drawLine(px(a.getX()), py(a.getY()), px(b.getX()), py(b.getY()), mPaint);
            }
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = px(e.getX()), y = py(e.getY()), r = set.circleRadius * mDp;
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.circleColor);
                c.drawCircle(x, y, r, mPaint);
                if (set.drawCircleHole) {
                    mPaint.setColor(Color.WHITE);
                    c.drawCircle(x, y, r / 2, mPaint);
                }
                if (drawValues()) drawValue(c, e.getY(), x, y - r - 3 * mDp);
                if (e == mHighlighted) {
                    mPaint.setColor(set.getHighLightColor());
                    mPaint.setStrokeWidth(mDp);
                    c.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
                    c.drawLine(mContent.left, y, mContent.right, y, mPaint);
                    mPaint.setStrokeWidth(set.lineWidth * mDp);
                }
            }
        }
    }

    @Override
    protected Entry entryAt(float x, float y, int[] set) {
        Entry best = null;
        float bestDist = 40 * mDp;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            ILineDataSet d = mData.getDataSetByIndex(s);
            for (int i = 0; i < d.getEntryCount(); i++) {
                Entry e = d.getEntryForIndex(i);
                float dist = (float) Math.hypot(px(e.getX()) - x, py(e.getY()) - y);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = e;
                    set[0] = s;
                }
            }
        }
        return best;
    }
}
