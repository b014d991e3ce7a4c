/*
 * Gives Sundays strictly inside a selected range the faint accent band and black text. The
 * selected days are kept by DayDecorator's callbacks; shouldDecorate checks the day's position and
 * weekday, and decorate applies the state drawable built in the constructor.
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
 * Decorate the selected Sunday
 */
public class SundayDecorator extends DayDecorator {

    public SundayDecorator(Context context, List<CalendarDay> selectedDays, int color) {
        super(context, selectedDays, color);
    }

    @Override
    Drawable createDrawable(Context context) {
        // Called from DayDecorator's constructor once color is assigned, so only base-class fields
        // are set here.
        selectedLayer = (LayerDrawable) ContextCompat.getDrawable(context, DrawableResources.selectedSunday);
        GradientDrawable shape = (GradientDrawable) selectedLayer.findDrawableByLayerId(IdRes.rangeBackground);
        // About 10% alpha (0x1A of 0xFF) over the accent's RGB.
        shape.setColor(Color.argb(0x1A, Color.red(color), Color.green(color), Color.blue(color)));
        selectedState = new StateListDrawable();
        selectedState.addState(new int[]{android.R.attr.state_checked}, selectedLayer);
        // The empty state set is the fallback for unchecked days, so it must follow the checked
        // entry.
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
        // Three or more days are needed and both ends are skipped, so a Sunday that ends a range
        // is not matched; inside days that are not Sundays fall through to false.
        if(size > 2
                && !day.equals(selectedDays.get(0))
                && !day.equals(selectedDays.get(size - 1))
                && selectedDays.contains(day)) {

            // Only the Sunday
            int weekDay = day.getDate().getDayOfWeek().getValue();
            if(weekDay == DayOfWeek.SUNDAY.getValue()) {
                return true;
            }
        }
        return false;
    }

}
