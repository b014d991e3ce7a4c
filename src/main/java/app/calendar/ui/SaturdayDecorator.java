/*
 * Decorates Saturdays that fall strictly inside a selected range of at least three days. It gives
 * them a faint weekend-style range background and black text. createDrawable tints the background
 * layer from selectedColor and wraps it in a state list. getStateDrawable hands that state list
 * back.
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

public class SaturdayDecorator extends BaseDayDecorator {

    public SaturdayDecorator(Context context, List<CalendarDay> dates, int selectedColor) {
        super(context, dates, selectedColor);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        int size = selectedDates.size();
        // Requires at least three selections and excludes the first and last entries of
        // selectedDates. For example, with [Fri, Sat, Sun] the Saturday is decorated, but with
        // [Sat, Sun, Mon] the Saturday is the first entry and is skipped.
        return size > 2 && !day.equals(selectedDates.get(0)) && !day.equals(selectedDates.get(size - 1)) && selectedDates.contains(day) && day.getDate().getDayOfWeek().getValue() == DayOfWeek.SATURDAY.getValue();
    }

    @Override
    public void decorate(DayViewFacade view) {
        super.decorate(view);
        view.addSpan(new ForegroundColorSpan(Color.BLACK));
    }

    @Override
    Drawable createDrawable(Context context) {
        layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, DrawableResources.rangeWeekEndBackground);
        GradientDrawable background = (GradientDrawable)layerDrawable.findDrawableByLayerId(IdRes.backgroundLayer);
        // Keeps the RGB of selectedColor at alpha 26 of 255 (about 10%); for example 0xFF2196F3
        // becomes 0x1A2196F3.
        int backgroundColor = Color.argb(26, Color.red(selectedColor), Color.green(selectedColor), Color.blue(selectedColor));
        background.setColor(backgroundColor);
        stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[] {android.R.attr.state_checked}, layerDrawable);
        // An empty state set matches every state, and StateListDrawable picks the first matching
        // entry, so this fallback must be added after the checked entry.
        stateDrawable.addState(new int[] {}, createOval(0));
        // Returns the bare layer drawable; the state list built above is reached only through
        // getStateDrawable.
        return layerDrawable;
    }

    @Override
    Drawable getStateDrawable() {
        return stateDrawable;
    }

}
