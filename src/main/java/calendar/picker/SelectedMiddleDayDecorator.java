/*
 * Tints the days strictly inside a selected range, except Saturdays and Sundays, with a faint
 * accent band and black text. Given the same selected days, the Saturday and Sunday decorators
 * match exactly the weekend days excluded here, so each inside day gets one of the three
 * drawables.
 */
package calendar.picker;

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

/**
 * Decorate the selected range date, however, exclude the ends
 */
public class SelectedMiddleDayDecorator extends DayDecorator {


    public SelectedMiddleDayDecorator(Context context, List<CalendarDay> selectedDays, int color) {
        super(context, selectedDays, color);
    }

    @Override
    Drawable createDrawable(Context context) {
        // Runs from DayDecorator's constructor after color is assigned, so it fills only
        // base-class fields.
        selectedLayer = (LayerDrawable) ContextCompat.getDrawable(context, DrawableResources.selectedMiddleDay);
        GradientDrawable shape = (GradientDrawable) selectedLayer.findDrawableByLayerId(IdRes.rangeBackground);
        // Alpha 0x1A is 26 of 255, about 10% opacity of the accent.
        shape.setColor(Color.argb(0x1A, Color.red(color), Color.green(color), Color.blue(color)));
        selectedState = new StateListDrawable();
        selectedState.addState(new int[]{android.R.attr.state_checked}, selectedLayer);
        // Listed after the checked state because an empty state set matches any state.
        selectedState.addState(new int[]{}, createDotDrawable(Color.TRANSPARENT));
        return selectedLayer;
    }

    @Override
    Drawable getDrawable() {
        return selectedState;
    }

    @Override
    public void decorate(DayViewFacade view) {
        super.decorate(view);
        view.addSpan(new ForegroundColorSpan(Color.BLACK));
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        int size = selectedDays.size();
        // Requires at least three days and excludes the first and last, e.g. days A, B, C, D match
        // only B and C, unless one of them is a Saturday or Sunday.
        if(size > 2
                && !day.equals(selectedDays.get(0))
                && !day.equals(selectedDays.get(size - 1))
                && selectedDays.contains(day)) {

            // Exclude the Saturday and Sunday
            int weekDay = day.getDate().getDayOfWeek().getValue();
            if(weekDay == DayOfWeek.SATURDAY.getValue() || weekDay == DayOfWeek.SUNDAY.getValue()) {
                return false;
            }
            return true;
        }
        return false;
    }
}
