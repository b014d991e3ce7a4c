// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): a data set a line chart draws.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet extends IDataSet<Entry> {
}
