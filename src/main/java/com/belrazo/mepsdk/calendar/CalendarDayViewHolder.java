/*
 * Binds one calendar cell to a DatedFlag. When the item's flag is true, the cell collapses;
 * otherwise it shows the day of the month, the short weekday name, a marker for active dates, a
 * stroked highlight when its position is the selected one, and a tint on weekends. The constructor
 * fixes the cell width to one column, and clicks are passed to an optional DayClickListener.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

import app.calendar.ItemViewHolder;
import app.chat.item.DatedFlag;
import app.res.ColorRes;
import app.res.DrawableResources;
import app.res.IdRes;
import theme.ThemeUtils;
import com.belrazo.binder.ui.util.UiUtils;

public class CalendarDayViewHolder extends ItemViewHolder {

    private Context context;
    public View container;
    public TextView dayNumberView;
    public TextView weekdayView;
    public ImageView markerView;

    public View highlightView;

    private DayClickListener listener;

    public CalendarDayViewHolder(Context context, View itemView, int columnWidth, int position, DayClickListener listener) {
        super(itemView);
        this.context = context;

        container = itemView;
        // The width is fixed to columnWidth so every cell fills exactly one column, while the
        // height follows the content.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(layoutParams);

        dayNumberView = (TextView) itemView.findViewById(IdRes.tv_day_number);
        weekdayView = (TextView) itemView.findViewById(IdRes.tv_weekday);
        markerView = (ImageView) itemView.findViewById(IdRes.iv_marker);
        highlightView = itemView.findViewById(IdRes.highlight);

        this.listener = listener;
    }

    @Override
    public void bindItem(Object item, int position, int selectedPosition) {
        DatedFlag dateItem = (DatedFlag) item;
        if (dateItem.getFlag()) {
            // GONE removes the cell from layout; the other views are not reset, so they keep what
            // an earlier bind set.
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateItem.getDate());

            // %td gives a zero-padded day of the month (the 5th shows "05"), and %ta gives the
            // default locale's abbreviated weekday, such as "Mon".
            dayNumberView.setText(String.format("%td", calendar));
            weekdayView.setText(String.format("%ta", calendar));

            // INVISIBLE, not GONE, keeps the marker's space so marked and unmarked cells line up.
            markerView.setVisibility(dateItem.isActive() ? View.VISIBLE : View.INVISIBLE);

            if (position == selectedPosition) {
                // The resource is set again on every bind, and the cast needs it to inflate to a
                // GradientDrawable; the 2 dp stroke becomes 4 px at a density of 2.
                highlightView.setBackgroundResource(DrawableResources.circle_rectangle_bg);
                GradientDrawable drw = (GradientDrawable) highlightView.getBackground();
                drw.setStroke(UiUtils.dpToPx(highlightView.getContext(), 2.0F), ThemeUtils.getColor(itemView, ColorRes.day_selected_stroke));
            } else {
                // Resource 0 clears the highlight so a recycled holder does not keep an earlier
                // selection.
                highlightView.setBackgroundResource(0);
            }

            int day = calendar.get(Calendar.DAY_OF_WEEK);
            if (day == Calendar.SUNDAY || day == Calendar.SATURDAY) {
                // Weekend days get a tinted background.
                container.setBackgroundColor(ThemeUtils.getColor(container, ColorRes.weekend_background));
            } else {
                // Clearing here stops a recycled weekday cell from keeping a weekend tint.
                container.setBackground(null);
            }

        }
    }

    @Override
    public void onItemClick(View v, int position) {
        // With no listener, taps are ignored.
        if (listener != null) {
            listener.onItemClick(v, position);
        }
    }

    interface DayClickListener {
        void onItemClick(View v, int position);
    }
}
