/*
 * Builds an MPAndroidChart view for a card component, picking a line, bar or pie chart from the
 * component's model string and returning null for any other model. createChart sets each chart's
 * look, axes and legend, and calls the matching fill method to turn the component's graph data
 * into entries. It registers itself as the value-selection listener of every chart it builds, and
 * those callbacks only log. The bar and line axis label formatters treat x values as 1-based
 * positions and subtract 1 to find a label.
 */
package chart;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.MPPointF;
import com.belrazo.cards.Util.CardsDef;
import com.belrazo.cards.entity.ComponentEntity;
import com.belrazo.cards.entity.GraphEntity;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import com.github.mikephil.charting.formatter.PercentFormatter;

import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Holds no fields, so one instance can serve any number of charts.
 */
public class ChartFactory implements OnChartValueSelectedListener {

    /**
     * Each data entry becomes a bar at x = 1, 2, 3 and so on, in list order, so the x-axis
     * formatter can map a position x back to list index x - 1.
     */
    private void fillBarChart(BarChart mChart, final ComponentEntity entity) {
        ArrayList<BarEntry> values = new ArrayList<>();
        int index = 1;
        for (GraphEntity.DataEntity data : entity.getGraph().getData()) {
            values.add(new BarEntry(index, new Float(data.getValue()).floatValue()));
            index++;
        }

        // If the chart already holds a data set, its values are replaced in place and the chart is
        // told to recompute. A chart fresh from createChart has no data yet and takes the else
        // branch.
        if (mChart.getData() != null &&
                mChart.getData().getDataSetCount() > 0) {
            BarDataSet set1 = mChart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
        } else {
            BarDataSet set1;

            set1 = new BarDataSet(values, entity.getGraph().getTitle());
            set1.setDrawIcons(false);
            set1.setColors(ColorTemplate.VORDIPLOM_COLORS);

            ArrayList dataSets = new ArrayList<>();
            dataSets.add(set1);

            BarData data = new BarData(dataSets);
            data.setValueTextSize(10f);
            // Bars sit 1 apart on x, so a width of 0.9 leaves a gap of 0.1 between neighbours.
            data.setBarWidth(0.9f);
            mChart.setData(data);
        }
    }

    /**
     * Makes one line per group, in group order; each row of a group is a pair, read as x from
     * position 0 and y from position 1 and converted to float.
     */
    private void fillLineChart(LineChart mChart, final ComponentEntity entity) {
        List<GraphEntity.GroupEntity> children = entity.getGraph().getGroups();
        List<ILineDataSet> dataSets = new ArrayList<>();
        for (GraphEntity.GroupEntity group : children) {
            ArrayList<Entry> values = new ArrayList<Entry>();
            for (int i = 0; i < group.getData().size(); i++) {
                values.add(new Entry(new Float(group.getData().get(i).get(0)).floatValue(), new Float(group.getData().get(i).get(1)).floatValue()));
            }
            LineDataSet set1;

            set1 = new LineDataSet(values, group.getSubtitle());
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            // Only red changes the line color; blue and every other color keep the holo blue
            // default.
            int color = ColorTemplate.getHoloBlue();
            if (group.getColor() == CardsDef.Color.blue) {
                color = ColorTemplate.getHoloBlue();
            } else if (group.getColor() == CardsDef.Color.red) {
                color = Color.RED;
            }

            set1.setColor(color);
            set1.setCircleColor(Color.GRAY);
            set1.setLineWidth(2f);
            set1.setCircleRadius(3f);
            set1.setFillAlpha(65);
            // The fill color stays holo blue for every line, whatever its line color.
            set1.setFillColor(ColorTemplate.getHoloBlue());
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            set1.setDrawCircleHole(true);
            dataSets.add(set1);
        }
        LineData data = new LineData(dataSets);
        data.setValueTextColor(Color.WHITE);
        data.setValueTextSize(9f);
        mChart.setData(data);
    }

    /**
     * Each data entry becomes a slice with its label. Slice sizes are the raw values, shown as
     * percentages because createChart turns on percent values.
     */
    private void fillPieChart(PieChart chart, final ComponentEntity entity) {
        ArrayList<PieEntry> values = new ArrayList<>();
        for (GraphEntity.DataEntity data : entity.getGraph().getData()) {
            values.add(new PieEntry(new Float(data.getValue()).floatValue(), data.getLabel()));
        }

        PieDataSet dataSet;

            dataSet = new PieDataSet(values, entity.getGraph().getTitle());
            dataSet.setDrawIcons(false);

            dataSet.setSliceSpace(3f);
            dataSet.setIconsOffset(new MPPointF(0f, 40f));
            dataSet.setSelectionShift(5f);

            // add a lot of colors

            ArrayList<Integer> colors = new ArrayList<>();

            // Five palettes plus holo blue are joined so that many slices get distinct colors
            // before any color is reused.
            for (int c : ColorTemplate.VORDIPLOM_COLORS)
                colors.add(c);

            for (int c : ColorTemplate.JOYFUL_COLORS)
                colors.add(c);

            for (int c : ColorTemplate.COLORFUL_COLORS)
                colors.add(c);

            for (int c : ColorTemplate.LIBERTY_COLORS)
                colors.add(c);

            for (int c : ColorTemplate.PASTEL_COLORS)
                colors.add(c);

            colors.add(ColorTemplate.getHoloBlue());

            dataSet.setColors(colors);

            PieData data = new PieData(dataSet);

            // PercentFormatter adds the percent sign to the percentage values.
            data.setValueFormatter(new PercentFormatter());
            data.setValueTextSize(11f);
            data.setValueTextColor(Color.WHITE);
            chart.setData(data);

        // undo all highlights
        chart.highlightValues(null);

        // Forces a redraw with the new data and with the highlights cleared.
        chart.invalidate();
    }

    /**
     * Model strings are matched exactly and case-sensitively, so "bar|columns" is one literal
     * value, not two alternatives.
     */
    public View createChart(Context context, final ComponentEntity entity) {

        if (entity.getModel().equals("line")) {
            LineChart lineChart = new LineChart(context);
            lineChart.setOnChartValueSelectedListener(this);
            lineChart.getDescription().setEnabled(true);
            // enable touch gestures
            lineChart.setTouchEnabled(true);
            // A friction of 0.9 makes a fling slow down gradually; 0 would stop it at once.
            lineChart.setDragDecelerationFrictionCoef(0.9f);

            lineChart.setDragEnabled(false);
            lineChart.setScaleEnabled(false);
            lineChart.setDrawGridBackground(false);
            lineChart.setHighlightPerDragEnabled(true);
            lineChart.setPinchZoom(true);
            lineChart.setBackgroundColor(Color.WHITE);
            // add data

            fillLineChart(lineChart, entity);

            // Draws the lines in from left to right over 2500 ms.
            lineChart.animateX(2500);

            // get the legend
            Legend l = lineChart.getLegend();
            l.setForm(Legend.LegendForm.LINE);
            l.setTextSize(11f);
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            l.setDrawInside(false);

            XAxis xAxis = lineChart.getXAxis();
            xAxis.setTextSize(11f);
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(false);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setGranularity(1f);
            // The label count comes from the first group's row count and is forced, so the graph
            // needs at least one group; with 5 rows, the axis shows exactly 5 evenly spaced
            // labels.
            xAxis.setLabelCount(entity.getGraph().getGroups().get(0).getData().size(), true);
            xAxis.setValueFormatter(new ValueFormatter() {
                // Example: x = 3.0 picks getLabel_x().get(2), the third label.
                @Override
                public String getAxisLabel(float value, AxisBase axis) {
                    // "value" is the 1-based position of the label on the axis
                    return entity.getGraph().getLabel_x().get(((int) value)-1);
                }
            });

            YAxis leftAxis = lineChart.getAxisLeft();
            leftAxis.setTextColor(ColorTemplate.getHoloBlue());
            leftAxis.setDrawGridLines(true);
            leftAxis.setTextColor(Color.BLACK);
            leftAxis.setGranularityEnabled(true);
            // Uses the same forced count for the y axis, so it shows as many labels as the first
            // group has rows.
            leftAxis.setLabelCount(entity.getGraph().getGroups().get(0).getData().size(), true);

            // With the right axis off, only the left axis shows y labels.
            lineChart.getAxisRight().setEnabled(false);

            Description desc = new Description();
            // The description shows the x-axis caption.
            desc.setText(entity.getGraph().getAxis_x());
            desc.setTextColor(Color.BLACK);
            lineChart.setDescription(desc);
            return lineChart;
        } else if (entity.getModel().equals("bar|columns")) {
            BarChart barChart = new BarChart(context);
            barChart.setOnChartValueSelectedListener(this);
            barChart.setDrawBarShadow(false);
            barChart.setDrawValueAboveBar(true);
            barChart.getDescription().setEnabled(true);
            barChart.setBackgroundColor(Color.WHITE);
            barChart.setDragEnabled(false);
            barChart.setScaleEnabled(false);
            // Value labels above the bars are hidden once more than 60 entries are visible.
            barChart.setMaxVisibleValueCount(60);
            barChart.setPinchZoom(false);
            barChart.setDrawGridBackground(false);

            XAxis xAxis = barChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            xAxis.setGranularity(1f);
            // Here the count is a hint rather than forced, so the library may show fewer labels
            // than there are bars.
            xAxis.setLabelCount(entity.getGraph().getData().size(), false);
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getAxisLabel(float value, AxisBase axis) {
                    // Example: the bar at x = 1 shows the first entry's label, while x = 0, left
                    // of the first bar, gives itemPos -1 and an empty label.
                    int itemPos = ((int) value) -1;
                    if (itemPos < 0)
                        return "";
                    return entity.getGraph().getData().get(itemPos).getLabel();
                }
            });

            YAxis leftAxis = barChart.getAxisLeft();
            leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
            // Leaves 15 percent headroom above the tallest bar, with the axis starting at 0.
            leftAxis.setSpaceTop(15f);
            leftAxis.setAxisMinimum(0f);

            barChart.getAxisRight().setEnabled(false);

            Legend l = barChart.getLegend();
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            l.setDrawInside(false);
            l.setForm(Legend.LegendForm.SQUARE);
            l.setFormSize(9f);
            l.setTextSize(11f);
            l.setXEntrySpace(4f);

            Description desc = new Description();
            desc.setText(entity.getGraph().getAxis_x());
            desc.setTextColor(Color.BLACK);
            barChart.setDescription(desc);

            fillBarChart(barChart, entity);

            return barChart;
        } else if (entity.getModel().equals("pie")) {
            PieChart mChart = new PieChart(context);
            // Slices are labelled as shares of the total: for values 1 and 3, the labels read 25%
            // and 75%.
            mChart.setUsePercentValues(true);
            mChart.getDescription().setEnabled(false);

            // Extra padding, in left, top, right, bottom order.
            mChart.setExtraOffsets(5, 10, 5, 5);
            mChart.setBackgroundColor(Color.WHITE);
            mChart.setDragDecelerationFrictionCoef(0.95f);
            mChart.setCenterText(entity.getGraph().getTitle());
            mChart.setDrawHoleEnabled(true);
            mChart.setHoleColor(Color.WHITE);
            mChart.setTransparentCircleColor(Color.WHITE);
            mChart.setTransparentCircleAlpha(110);
            // The transparent ring spans from 58 to 61 percent of the radius, a 3 percent band
            // around the hole.
            mChart.setHoleRadius(58f);
            mChart.setTransparentCircleRadius(61f);
            mChart.setDrawCenterText(true);
            mChart.setRotationAngle(0);
            // enable rotation of the chart by touch
            mChart.setRotationEnabled(true);
            mChart.setHighlightPerTapEnabled(true);

            // add a selection listener
            mChart.setOnChartValueSelectedListener(this);
            fillPieChart(mChart, entity);

            // add an animation
            mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

            // The legend stacks its entries vertically at the top right, outside the chart area.
            Legend l = mChart.getLegend();
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
            l.setOrientation(Legend.LegendOrientation.VERTICAL);
            l.setDrawInside(false);
            l.setXEntrySpace(7f);
            l.setYEntrySpace(0f);
            l.setYOffset(0f);

            // entry label styling
            mChart.setEntryLabelColor(Color.WHITE);
            mChart.setEntryLabelTextSize(12f);

            return mChart;
        }

        // Any other model, including a case variant such as "Line", gives null, so callers must
        // handle a missing view.
        return null;
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // Only logs the entry; selecting a value has no other effect.
        Log.i("Entry selected", e.toString());
    }

    @Override
    public void onNothingSelected() {
        Log.i("Nothing selected", "Nothing selected.");
    }
}
