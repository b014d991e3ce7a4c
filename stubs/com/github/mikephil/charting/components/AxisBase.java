// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): an axis: its grid lines,
// axis line, label spacing and label text.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    protected boolean mDrawGridLines = true, mDrawAxisLine = true, mGranularityEnabled, mForceLabels;
    protected float mGranularity = 1f;
    protected int mLabelCount = 6;
    protected float mAxisMinimum;
    protected boolean mCustomAxisMin;
    protected ValueFormatter mValueFormatter = new ValueFormatter() {
    };

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    /** The smallest step between two labels; also turns the step on. */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
        mGranularityEnabled = true;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    /** How many labels to show; force puts exactly that many, evenly spread over the axis. */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = Math.max(2, Math.min(25, count));
        mForceLabels = force;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public void setAxisMinimum(float min) {
        mAxisMinimum = min;
        mCustomAxisMin = true;
    }

    public boolean isAxisMinCustom() {
        return mCustomAxisMin;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    /** The label positions between min and max. */
    public float[] labelPositions(float min, float max) {
        float range = max - min;
        int count = mLabelCount;
        if (!mForceLabels) {
            float step = range / (count - 1);
            if (mGranularityEnabled && step < mGranularity) step = mGranularity;
            step = step <= 0 ? 1 : step;
            float first = (float) Math.ceil(min / step) * step;
            count = Math.max(1, (int) Math.floor((max - first) / step + 1e-4f) + 1);
            float[] out = new float[count];
            for (int i = 0; i < count; i++) out[i] = first + i * step;
            return out;
        }
        float[] out = new float[count];
        for (int i = 0; i < count; i++) out[i] = min + range * i / (count - 1);
        return out;
    }

    public String getFormattedLabel(float value) {
        return mValueFormatter.getAxisLabel(value, this);
    }
}
