// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the data of a bar chart; a
// bar is barWidth x-units wide.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData extends ChartData<BarDataSet> {
    public float barWidth = 0.85f;

    public BarData(List<BarDataSet> dataSets) {
        super(dataSets);
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }
}
