/*
 * Renders the weekday DayItems as rows, each with its label and a check mark that shows only when
 * the day is selected. newView inflates a row and stores its child views in a holder set as the
 * row's tag. bindView reads that holder back for each position.
 */
package app.recurrence;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.IdRes;
import app.res.LayoutRes;

import app.ui.base.BaseListAdapter;

public class WeekdayAdapter extends BaseListAdapter<RepeatSettingsFragment.DayItem> {
    public static class WeekdayViewHolder {
        public TextView dayLabel;
        public ImageView checkMark;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int type) {
        final WeekdayViewHolder viewHolder = new WeekdayViewHolder();
        final View view = View.inflate(parent.getContext(), LayoutRes.list_item_weekday, null);
        viewHolder.dayLabel = view.findViewById(IdRes.day_label);
        viewHolder.checkMark = view.findViewById(IdRes.check_mark);
        // The tag holds the holder, so bindView can cast getTag() back without looking the
        // children up again.
        view.setTag(viewHolder);
        return view;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        final RepeatSettingsFragment.DayItem item = getItem(position);
        final WeekdayViewHolder holder = (WeekdayViewHolder) view.getTag();
        holder.dayLabel.setText(item.label);
        holder.checkMark.setVisibility(item.selected ? View.VISIBLE : View.GONE);
    }

    public WeekdayAdapter(Context context) {
        super(context);
    }
}
