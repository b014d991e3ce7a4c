/*
 * Calendar decorator that marks the first day in selectedDays with drawables tinted in the
 * decorator color. createDrawable builds two variants: a state list that shows the selection layer
 * when checked and a transparent dot otherwise, and a separate indicator layer. getDrawable picks
 * the state list when hasRange is set and the indicator otherwise. The fields color, hasRange,
 * selectedLayer and selectedState are inherited from DayDecorator.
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

public class SelectedDayDecorator extends DayDecorator {

    private LayerDrawable unselectedDrawable;

    public SelectedDayDecorator(final Context context, List<CalendarDay> selectedDays, final int color) {
        super(context, selectedDays, color);
    }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        Log.d("SelectedDayDecorator", "onDateSelected(), date: " + (date != null ? date.toString() : "null") + ", selected: " + selected);
        super.onDateSelected(widget, date, selected);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Only index 0 is compared, so later entries never get this decoration, and an empty list
        // decorates no day.
        return selectedDays.size() > 0 && day.equals(selectedDays.get(0));
    }

    @Override
    Drawable createDrawable(Context context) {
        selectedLayer = (LayerDrawable) ContextCompat.getDrawable(context, DrawableResources.selectedDayBackground);
        // Both lookups require the layer resource to contain layers with these ids.
        // findDrawableByLayerId returns null for a missing id, and the setColor calls below would
        // then fail.
        GradientDrawable selectionBg = (GradientDrawable) selectedLayer.findDrawableByLayerId(IdRes.selectedDayFill);
        GradientDrawable selectionStroke = (GradientDrawable) selectedLayer.findDrawableByLayerId(IdRes.selectedDayCircle);
        // translucent (alpha 26) fill in the decorator color
        selectionBg.setColor(Color.argb(26, Color.red(color), Color.green(color), Color.blue(color)));
        selectionStroke.setColor(color);
        selectedState = new StateListDrawable();
        selectedState.addState(new int[]{android.R.attr.state_checked}, selectedLayer);
        // The empty state set matches every state, so it must follow the checked entry, because
        // StateListDrawable uses the first matching entry.
        selectedState.addState(new int[]{}, createDotDrawable(Color.TRANSPARENT));

        // mutate() gives this decorator its own drawable state, so tinting layer 0 does not
        // recolor other drawables loaded from the same resource.
        unselectedDrawable = (LayerDrawable) ContextCompat.getDrawable(context, DrawableResources.selectedDayIndicator).mutate();
        ((GradientDrawable) unselectedDrawable.getDrawable(0)).setColor(color);
        return selectedLayer;
    }

    @Override
    Drawable getDrawable() {
        // hasRange is read on every call, so switching range mode changes the drawable returned
        // without rebuilding it.
        return hasRange ? selectedState : unselectedDrawable;
    }
}
