/*
 * Range decorator that marks only the last day of the selection, and only when the selection holds
 * at least two days. Its drawable comes from a layered resource whose background layer is a faint
 * tint of the selection color and whose selc layer is the full color; a checked day shows these
 * layers and any other state shows a transparent oval.
 */
package app.calendar.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.belrazo.util.Log;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.List;

import app.res.DrawableResources;
import app.res.IdRes;
import com.prolificinteractive.materialcalendarview.CalendarDay;

public class EndDayDecorator extends BaseDayDecorator {

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @Nullable CalendarDay date, boolean selected) {
        Log.d("SelectedEndDayDecorator", "onDateSelected(), date: " + (date != null ? date.toString() : "null") + ", selected: " + selected);
        super.onDateSelected(widget, date, selected);
    }

    @Override
    public boolean shouldDecorate(CalendarDay date) {
        Log.d("SelectedEndDayDecorator", "shouldDecorate" + (date != null ? date.toString() : "null"));
        int size = selectedDates.size();
        if (size > 1) {
            CalendarDay last = selectedDates.get(size - 1);
            return date.equals(last);
        }
        return false;
    }

    @Override
    public void onRangeSelected(@NonNull MaterialCalendarView widget, @NonNull List<CalendarDay> dates) {
        Log.d("SelectedEndDayDecorator", "onRangeSelected(), dates size: " + (dates != null ? String.valueOf(dates.size()) : "null"));
        super.onRangeSelected(widget, dates);
    }

    @Override
    Drawable getStateDrawable() {
        return stateDrawable;
    }

    @Override
    Drawable createDrawable(Context context) {
        layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, DrawableResources.calendar_range_end_day);
        GradientDrawable rect_shape = ((GradientDrawable) layerDrawable.findDrawableByLayerId(IdRes.background));
        rect_shape.setColor(Color.argb(26, Color.red(selectedColor), Color.green(selectedColor), Color.blue(selectedColor)));

        GradientDrawable semi_rounded = ((GradientDrawable) layerDrawable.findDrawableByLayerId(IdRes.selc));
        semi_rounded.setColor(selectedColor);

        stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_checked}, layerDrawable);
        // The empty state set matches every state, so it has to come after the checked entry;
        // StateListDrawable uses the first entry that matches.
        stateDrawable.addState(new int[]{}, createOval(Color.TRANSPARENT));

        return layerDrawable;

    }

    /**
     * DatePickerDialog passes null for dates, so the list starts empty and fills only through the
     * selection callbacks.
     */
    public EndDayDecorator(Context context, List<CalendarDay> dates, int c) {
        super(context, dates, c);
    }
}
