package chart;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.belrazo.cards.Util.CardsDef;
import com.belrazo.cards.entity.ComponentEntity;
import com.belrazo.cards.entity.GraphEntity;

import j5.i_2;

import java.util.ArrayList;
import java.util.List;

import k5.b_2;
import k5.c_2;
import k5.j_2;
import k5.k_2;
import k5.l_2;
import k5.o_2;
import k5.p_2;
import k5.q_2;

import l5.g_2;

import p5.d_2;

public class ChartFactory implements d_2 {

    private void fillBarChart(BarChart mChart, final ComponentEntity entity) {
        ArrayList<c_2> values = new ArrayList<>();
        int index = 1;
        // The bars use x positions starting at 1, so the axis formatter below subtracts 1 to get
        // the label index.
        for (GraphEntity.DataEntity data : entity.getGraph().getData()) {
            values.add(new c_2(index, new Float(data.getValue()).floatValue()));
            index++;
        }

        // When the chart already holds a data set, only its entries are replaced and the styling
        // set in the else branch is kept.
        if (mChart.getData() != null &&
                mChart.getData().f() > 0) {
            b_2 set1 = (b_2) mChart.getData().e(0);
            set1.Q0(values);
            mChart.getData().s();
            mChart.v();
        } else {
            b_2 set1;

            // The chart title is used as the label of the single data set.
            set1 = new b_2(values, entity.getGraph().getTitle());
            set1.K0(false);
            set1.J0(r5.a_2.e);

            ArrayList dataSets = new ArrayList<>();
            dataSets.add(set1);

            k5.a_2 data = new k5.a_2(dataSets);
            data.v(10f);
            data.x(0.9f);
            mChart.setData(data);
        }
    }

    private void fillLineChart(LineChart mChart, final ComponentEntity entity) {
        List<GraphEntity.GroupEntity> children = entity.getGraph().getGroups();
        List<o5.e_2> dataSets = new ArrayList<>();
        for (GraphEntity.GroupEntity group : children) {
            ArrayList<j_2> values = new ArrayList<j_2>();
            for (int i = 0; i < group.getData().size(); i++) {
                // Each data row must hold at least two values: the x value at index 0 and the y
                // value at index 1.
                values.add(new j_2(new Float(group.getData().get(i).get(0)).floatValue(), new Float(group.getData().get(i).get(1)).floatValue()));
            }
            l_2 set1;

            set1 = new l_2(values, group.getSubtitle());
            set1.G0(i_2.a_2.LEFT);
            // Blue and any colour other than red both end up with this default colour.
            int color = r5.a_2.c();
            if (group.getColor() == CardsDef.Color.blue) {
                color = r5.a_2.c();
            } else if (group.getColor() == CardsDef.Color.red) {
                color = Color.RED;
            }

            set1.H0(color);
            set1.Y0(Color.GRAY);
            set1.W0(2f);
            set1.Z0(3f);
            set1.T0(65);
            set1.V0(r5.a_2.c());
            set1.S0(Color.rgb(244, 117, 117));
            set1.a1(true);
            dataSets.add(set1);
        }
        k_2 data = new k_2(dataSets);
        data.u(Color.WHITE);
        data.v(9f);
        mChart.setData(data);
    }

    private void fillPieChart(PieChart chart, final ComponentEntity entity) {
        ArrayList<q_2> values = new ArrayList<>();
        for (GraphEntity.DataEntity data : entity.getGraph().getData()) {
            // Values are raw; the chart turns them into percentages because setUsePercentValues is
            // enabled.
            values.add(new q_2(new Float(data.getValue()).floatValue(), data.getLabel()));
        }

        p_2 dataSet;

            dataSet = new p_2(values, entity.getGraph().getTitle());
            dataSet.K0(false);

            dataSet.V0(3f);
            dataSet.L0(new r5.e_2(0f, 40f));
            dataSet.T0(5f);

            // add a lot of colors

            ArrayList<Integer> colors = new ArrayList<>();

            // Every palette is appended in order, so slices take colours in this order and the
            // colours repeat once there are more slices than colours.
            for (int c : r5.a_2.e)
                colors.add(c);

            for (int c : r5.a_2.b)
                colors.add(c);

            for (int c : r5.a_2.d)
                colors.add(c);

            for (int c : r5.a_2.a)
                colors.add(c);

            for (int c : r5.a_2.c)
                colors.add(c);

            colors.add(r5.a_2.c());

            dataSet.I0(colors);

            o_2 data = new o_2(dataSet);

            data.t(new g_2());
            data.v(11f);
            data.u(Color.WHITE);
            chart.setData(data);

        // undo all highlights
        chart.p(null);

        chart.invalidate();
    }

    public View createChart(Context context, final ComponentEntity entity) {

        // Model names must match exactly; "bar|columns" is a single string, not two choices. Any
        // other name returns null.
        if (entity.getModel().equals("line")) {
            LineChart lineChart = new LineChart(context);
            lineChart.setOnChartValueSelectedListener(this);
            lineChart.getDescription().g(true);
            // enable touch gestures
            lineChart.setTouchEnabled(true);
            lineChart.setDragDecelerationFrictionCoef(0.9f);

            lineChart.setDragEnabled(false);
            lineChart.setScaleEnabled(false);
            lineChart.setDrawGridBackground(false);
            lineChart.setHighlightPerDragEnabled(true);
            lineChart.setPinchZoom(true);
            lineChart.setBackgroundColor(Color.WHITE);
            // add data

            fillLineChart(lineChart, entity);

            // The animation is started after the data is set, so the first frame already shows the
            // lines.
            lineChart.f(2500);

            // get the legend
            j5.e_2 l = lineChart.getLegend();
            l.J(j5.e_2.c_2.LINE);
            l.i(11f);
            l.N(j5.e_2.g_2.BOTTOM);
            l.L(j5.e_2.d_2.LEFT);
            l.M(j5.e_2.e_3.HORIZONTAL);
            l.H(false);

            j5.h_2 xAxis = lineChart.getXAxis();
            xAxis.i(11f);
            xAxis.G(false);
            xAxis.F(false);
            xAxis.R(j5.h_2.a_2.BOTTOM);
            xAxis.H(1f);
            // The axis is sized from the first group only, so at least one group is needed; an
            // empty list throws here.
            xAxis.K(entity.getGraph().getGroups().get(0).getData().size(), true);
            xAxis.N(new l5.d_2() {
                @Override
                public String b(float value, j5.a_2 axis) {
                    // "value" is the 1-based position of the label on the axis
                    return entity.getGraph().getLabel_x().get(((int) value)-1);
                }
            });

            i_2 leftAxis = lineChart.getAxisLeft();
            // The second call two lines down overrides this colour with black.
            leftAxis.h(r5.a_2.c());
            leftAxis.G(true);
            leftAxis.h(Color.BLACK);
            leftAxis.I(true);
            leftAxis.K(entity.getGraph().getGroups().get(0).getData().size(), true);

            lineChart.getAxisRight().g(false);

            j5.c_2 desc = new j5.c_2();
            desc.n(entity.getGraph().getAxis_x());
            desc.h(Color.BLACK);
            lineChart.setDescription(desc);
            return lineChart;
        } else if (entity.getModel().equals("bar|columns")) {
            BarChart barChart = new BarChart(context);
            barChart.setOnChartValueSelectedListener(this);
            barChart.setDrawBarShadow(false);
            barChart.setDrawValueAboveBar(true);
            barChart.getDescription().g(true);
            barChart.setBackgroundColor(Color.WHITE);
            barChart.setDragEnabled(false);
            barChart.setScaleEnabled(false);
            barChart.setMaxVisibleValueCount(60);
            barChart.setPinchZoom(false);
            barChart.setDrawGridBackground(false);

            j5.h_2 xAxis = barChart.getXAxis();
            xAxis.R(j5.h_2.a_2.BOTTOM);
            xAxis.G(false);
            xAxis.H(1f);
            xAxis.K(entity.getGraph().getData().size(), false);
            xAxis.N(new l5.d_2() {
                @Override
                public String b(float value, j5.a_2 axis) {
                    // Positions below 1 get an empty label instead of throwing; values past the
                    // end of the data are not checked.
                    int itemPos = ((int) value) -1;
                    if (itemPos < 0)
                        return "";
                    return entity.getGraph().getData().get(itemPos).getLabel();
                }
            });

            i_2 leftAxis = barChart.getAxisLeft();
            leftAxis.d0(i_2.b_2.OUTSIDE_CHART);
            leftAxis.e0(15f);
            leftAxis.E(0f);

            barChart.getAxisRight().g(false);

            j5.e_2 l = barChart.getLegend();
            l.N(j5.e_2.g_2.BOTTOM);
            l.L(j5.e_2.d_2.LEFT);
            l.M(j5.e_2.e_3.HORIZONTAL);
            l.H(false);
            l.J(j5.e_2.c_2.SQUARE);
            l.K(9f);
            l.i(11f);
            l.O(4f);

            j5.c_2 desc = new j5.c_2();
            desc.n(entity.getGraph().getAxis_x());
            desc.h(Color.BLACK);
            barChart.setDescription(desc);

            // Filled after the axes are configured, unlike the line chart, which is filled first.
            fillBarChart(barChart, entity);

            return barChart;
        } else if (entity.getModel().equals("pie")) {
            PieChart mChart = new PieChart(context);
            mChart.setUsePercentValues(true);
            mChart.getDescription().g(false);

            mChart.w(5, 10, 5, 5);
            mChart.setBackgroundColor(Color.WHITE);
            mChart.setDragDecelerationFrictionCoef(0.95f);
            mChart.setCenterText(entity.getGraph().getTitle());
            mChart.setDrawHoleEnabled(true);
            mChart.setHoleColor(Color.WHITE);
            mChart.setTransparentCircleColor(Color.WHITE);
            mChart.setTransparentCircleAlpha(110);
            mChart.setHoleRadius(58f);
            mChart.setTransparentCircleRadius(61f);
            mChart.setDrawCenterText(true);
            mChart.setRotationAngle(0);
            // enable rotation of the chart by touch
            mChart.setRotationEnabled(true);
            mChart.setHighlightPerTapEnabled(true);

            // add a selection listener
            mChart.setOnChartValueSelectedListener(this);
            // The data must be set before the animation below, so the animation has entries to
            // draw.
            fillPieChart(mChart, entity);

            // add an animation
            mChart.g(1400, h5.b_2.c_2.EaseInOutQuad);

            j5.e_2 l = mChart.getLegend();
            l.N(j5.e_2.g_2.TOP);
            l.L(j5.e_2.d_2.RIGHT);
            l.M(j5.e_2.e_3.VERTICAL);
            l.H(false);
            l.O(7f);
            l.P(0f);
            l.j(0f);

            // entry label styling
            mChart.setEntryLabelColor(Color.WHITE);
            mChart.setEntryLabelTextSize(12f);

            return mChart;
        }

        return null;
    }

    @Override
    public void b(j_2 e, m5.c_2 h) {
        // Selection is only logged and does not affect the card.
        Log.i("Entry selected", e.toString());
    }

    @Override
    public void a() {
        Log.i("Nothing selected", "Nothing selected.");
    }
}
