/*
 * Range decorator for Sundays strictly inside the selected range: such days get a faintly tinted
 * background, from a layered drawable resource, shown while the day is checked, plus black text.
 * Like the other range decorators it reads the list kept by BaseDayDecorator, which the selection
 * callbacks refill.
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

public class SundayDecorator extends BaseDayDecorator {

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // At least three days are needed for a middle day to exist; the first and last entries are
        // left to the start and end decorators. getValue follows java.time, Monday 1 through
        // Sunday 7, so only 7 matches; in a Friday-to-Tuesday range only its Sunday is decorated.
        // contains() scans the whole list once per day drawn.
        int size = selectedDates.size();
        // check the day is a middle day in the range
        if (size > 2) {
            if (!day.equals(selectedDates.get(0)) && !day.equals(selectedDates.get(size - 1))) {
                if (selectedDates.contains(day)) {
                    int week = day.getDate().getDayOfWeek().getValue();
                    return week == DayOfWeek.SUNDAY.getValue();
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
        // The span is added after the base class sets the drawable, so the text stays black over
        // the tinted background.
        super.decorate(view);
        view.addSpan(new ForegroundColorSpan(Color.BLACK));
    }

    @Override
    Drawable createDrawable(Context context) {
        layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, DrawableResources.calendar_range_sunday);
        GradientDrawable rect_shape = ((GradientDrawable) layerDrawable.findDrawableByLayerId(IdRes.background));
        rect_shape.setColor(Color.argb(26, Color.red(selectedColor), Color.green(selectedColor), Color.blue(selectedColor)));
        stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[] {android.R.attr.state_checked}, layerDrawable);
        // Added last because the empty state set matches every state.
        stateDrawable.addState(new int[] {}, createOval(Color.TRANSPARENT));

        return layerDrawable;
    }

    /**
     * Called with a null list by DatePickerDialog, so the decorator starts with no selected days.
     */
    public SundayDecorator(Context context, List<CalendarDay> dates, int c) {
        super(context, dates, c);
    }
}
