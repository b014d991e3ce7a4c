/*
 * Marks the last day of a selected range with a layered drawable: a faint accent band plus an
 * end-day shape in the full accent. The selected days come from DayDecorator's callbacks, and this
 * class logs each callback and each shouldDecorate check before delegating or testing.
 */
package calendar.picker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.content.ContextCompat;

import com.belrazo.util.Log;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.List;

import app.res.DrawableResources;
import app.res.IdRes;
import com.prolificinteractive.materialcalendarview.CalendarDay;

/**
 * Decorate the selected end date
 */
public class SelectedEndDayDecorator extends DayDecorator {

    public SelectedEndDayDecorator(Context context, List<CalendarDay> selectedDays, int color) {
        super(context, selectedDays, color);
    }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        Log.d("SelectedEndDayDecorator", "onDateSelected(), date: " + (date != null?date.toString():"null") + ", selected: " + selected);
        super.onDateSelected(widget, date, selected);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        Log.d("SelectedEndDayDecorator", "shouldDecorate" + (day != null?day.toString():"null"));
        int size = selectedDays.size();
        // Needs two or more days, so a single tapped day, which onDateSelected stores alone, never
        // gets the end shape. For stored days A, B, C only C matches; the last entry follows the
        // order onRangeSelected received.
        return size > 1 && day.equals(selectedDays.get(size - 1));
    }

    @Override
    public void onRangeSelected(MaterialCalendarView widget, List<CalendarDay> days) {
        Log.d("SelectedEndDayDecorator", "onRangeSelected(), dates size: " + (days != null?String.valueOf(days.size()):"null"));
        super.onRangeSelected(widget, days);
    }

    @Override
    Drawable createDrawable(Context context) {
        selectedLayer = (LayerDrawable) ContextCompat.getDrawable(context, DrawableResources.selectedEndDay);

        // Both layers are looked up by id in the loaded resource: the band gets the accent at
        // about 10% alpha, the end shape the full accent.
        GradientDrawable shape = (GradientDrawable) selectedLayer.findDrawableByLayerId(IdRes.rangeBackground);
        shape.setColor(Color.argb(0x1A, Color.red(color), Color.green(color), Color.blue(color)));
        GradientDrawable last = (GradientDrawable) selectedLayer.findDrawableByLayerId(IdRes.endDayShape);
        last.setColor(color);

        selectedState = new StateListDrawable();
        // Checked days show the layered drawable; the empty state set, added last, catches every
        // other state with a transparent dot.
        selectedState.addState(new int[]{android.R.attr.state_checked}, selectedLayer);
        selectedState.addState(new int[]{}, createDotDrawable(Color.TRANSPARENT));
        return selectedLayer;
    }

    @Override
    Drawable getDrawable() {
        return selectedState;
    }
}
