/*
 * Renders DayItem entries as fixed-size cells whose label shows the day and whose colors mark
 * selection. newView inflates each cell, stores a ViewHolder as the view tag and sizes the label.
 * bindView reads that tag back, so it needs views that newView created.
 */
package app.recurrence;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ColorRes;

import theme.ThemeUtils;

import app.ui.base.BaseListAdapter;

public class ChoiceListAdapter extends BaseListAdapter<RepeatSettingsFragment.DayItem> {
    private int itemWidth;
    private int itemHeight;

    public ChoiceListAdapter(Context context, int itemWidth) {
        super(context);
        this.itemWidth = itemWidth;
        // The height is set to the width, so every cell is square.
        this.itemHeight = itemWidth;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        RepeatSettingsFragment.DayItem day = getItem(position);
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.label.setText(day.label);
        // Selected days get a filled background and contrasting text. Unselected ones clear the
        // background so that a reused view does not keep the selected fill.
        if (day.selected) {
            holder.label.setBackgroundColor(ThemeUtils.getThemeColor(context, ColorRes.m, 0));
            holder.label.setTextColor(ThemeUtils.getThemeColor(context, ColorRes.e, 0));
        } else {
            holder.label.setBackground(null);
            holder.label.setTextColor(ThemeUtils.getThemeColor(context, ColorRes.h, 0));
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder();
        View view = View.inflate(parent.getContext(), LayoutRes.m5, null);
        holder.label = (TextView) view.findViewById(IdRes.fx);
        view.setTag(holder);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemHeight);
        holder.label.setLayoutParams(params);
        return view;
    }

    public static class ViewHolder {
        public TextView label;
    }
}
