/*
 * Decorates the first entry of selectedDates as the start of a selection. createDrawable builds
 * two looks. One is a range-start layer drawable with a translucent background and a solid
 * foreground, wrapped in a state list. The other is a standalone oval tinted selectedColor.
 * getStateDrawable picks between them by rangeMode, so both must exist before it is called.
 * onDateSelected only logs and delegates.
 */
package app.calendar.ui;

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

public class SelectedDayDecorator extends BaseDayDecorator {

    private LayerDrawable unselectedDrawable;

    public SelectedDayDecorator(Context context, List<CalendarDay> dates, int selectedColor) {
        super(context, dates, selectedColor);
    }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        Log.d("SelectedDayDecorator","onDateSelected(), date: " + (date != null ? date.toString() : "null")  + ", selected: " + selected);
        super.onDateSelected(widget, date, selected);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // The size check stops get(0) from throwing on an empty selection.
        return selectedDates.size() > 0 && day.equals(selectedDates.get(0));
    }

    @Override
    Drawable createDrawable(Context context) {
        layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, DrawableResources.rangeStartBackground);
        GradientDrawable background = (GradientDrawable)layerDrawable.findDrawableByLayerId(IdRes.backgroundLayer);
        // The background layer gets selectedColor at about 10% alpha, while the foreground layer
        // gets the full colour.
        GradientDrawable foreground = (GradientDrawable)layerDrawable.findDrawableByLayerId(IdRes.foregroundLayer);
        int backgroundColor = Color.argb(26, Color.red(selectedColor), Color.green(selectedColor), Color.blue(selectedColor));
        background.setColor(backgroundColor);
        foreground.setColor(selectedColor);
        stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[] {android.R.attr.state_checked}, layerDrawable);
        stateDrawable.addState(new int[] {}, createOval(0));

        // mutate() gives this drawable its own state, so setColor below does not recolour other
        // drawables loaded from the same resource.
        unselectedDrawable = (LayerDrawable)ContextCompat.getDrawable(context, DrawableResources.selectedDayBackground).mutate();
        // Layer 0 is the bottom layer of the resource and must be a GradientDrawable, or the cast
        // throws.
        GradientDrawable ovalDrawable = (GradientDrawable) unselectedDrawable.getDrawable(0);
        ovalDrawable.setColor(selectedColor);
        return layerDrawable;
    }

    @Override
    Drawable getStateDrawable() {
        // In range mode the checked/unchecked state list is used; otherwise the plain coloured
        // oval is used.
        return rangeMode ? stateDrawable : unselectedDrawable;
    }
}
