/*
 * Range decorator for Monday-to-Friday days strictly inside the selected range: each gets a
 * faintly tinted background, from a layered drawable resource, shown while the day is checked,
 * plus black text, while Saturdays and Sundays are left to the weekend decorators. It reads the
 * list kept by BaseDayDecorator, which the selection callbacks refill.
 */
package app.calendar.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.List;

import app.res.DrawableResources;
import app.res.IdRes;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import java.time.DayOfWeek;

public class WeekdayDecorator extends BaseDayDecorator {

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // With fewer than three days there is no middle day. For a Thursday-to-Tuesday range,
        // Friday and Monday match, the weekend days inside are rejected by the java.time values 6
        // and 7, and Thursday and Tuesday are rejected as the first and last entries.
        int size = selectedDates.size();
        // check the day is a middle day in the range
        if (size > 2) {
            if (!day.equals(selectedDates.get(0)) && !day.equals(selectedDates.get(size - 1))) {
                if (selectedDates.contains(day)) {
                    int week = day.getDate().getDayOfWeek().getValue();
                    if (week != DayOfWeek.SATURDAY.getValue() && week != DayOfWeek.SUNDAY.getValue()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    Drawable getStateDrawable() {
        return stateDrawable;
    }

    @Override
    public void decorate(DayViewFacade view) {
        // The black text span is added on top of the selection drawable set by the base class.
        super.decorate(view);
        view.addSpan(new ForegroundColorSpan(Color.BLACK));
    }

    @Override
    Drawable createDrawable(final Context context) {
        layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, DrawableResources.calendar_range_weekday);
        GradientDrawable rect_shape = ((GradientDrawable) layerDrawable.findDrawableByLayerId(IdRes.background));
        rect_shape.setColor(Color.argb(26, Color.red(selectedColor), Color.green(selectedColor), Color.blue(selectedColor)));

        stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_checked}, layerDrawable);
        // The catch-all transparent state must stay last, since StateListDrawable uses the first
        // matching entry.
        stateDrawable.addState(new int[]{}, createOval(Color.TRANSPARENT));

        return layerDrawable;
    }

    /**
     * Receives null from DatePickerDialog, so its list starts empty.
     */
    public WeekdayDecorator(Context context, List<CalendarDay> dates, int c) {
        super(context, dates, c);
    }
}
