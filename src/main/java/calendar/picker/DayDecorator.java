package calendar.picker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;

/**
 * Base class for decorators that track the selected days.
 */
public abstract class DayDecorator implements DayViewDecorator, OnDateSelectedListener, OnRangeSelectedListener {
    /**
     * Selected days in order; the first and last entries are the range ends.
     */
    protected List<CalendarDay> selectedDays;
    protected StateListDrawable selectedState;
    protected LayerDrawable selectedLayer;
    protected int color = Color.TRANSPARENT;
    /**
     * Set only by the listeners here; no subclass reads it.
     */
    protected boolean hasRange = false;

    public DayDecorator(Context context, List<CalendarDay> selectedDays) {
        this(context, selectedDays, Color.TRANSPARENT);
    }

    public DayDecorator(Context context, List<CalendarDay> selectedDays, int color) {
        if (selectedDays != null && selectedDays.size() > 0) {
            this.selectedDays = selectedDays;
        } else {
            // Always holds a list of its own, so clear() and add() never hit null.
            this.selectedDays = new ArrayList<>(0);
        }
        this.color = color;
        // Runs during construction, before the subclass constructor body, so createDrawable may
        // only rely on the color set just above.
        createDrawable(context);
    }

    /**
     * Applies the decorator's drawable to the day view
     *
     * @param view the day view
     */
    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(getDrawable());
    }

    /**
     * Called when date is selected/un-selected
     *
     * @param widget   the calendar view
     * @param date     the calendar date
     * @param selected true if the date is selected
     */
    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        // A single-day event replaces any earlier range.
        selectedDays.clear();
        hasRange = false;
        if (selected) {
            selectedDays.add(date);
            // Never true after clear() and one add(), so the sort does not run.
            if (selectedDays.size() > 1) {
                Collections.sort(selectedDays, new DateComparator());
            }
        }
    }

    /**
     * Called when new range is selected
     *
     * @param widget parent widget
     * @param days   the days is selected, it should be serial day dates
     */
    @Override
    public void onRangeSelected(MaterialCalendarView widget, List<CalendarDay> days) {
        // The given list is copied; an empty or null list leaves no selection.
        selectedDays.clear();
        hasRange = true;
        if (days != null) {
            selectedDays.addAll(days);
        }

    }

    abstract Drawable createDrawable(Context context);

    abstract Drawable getDrawable();

    /**
     * Create a filled circle drawable of the given color.
     */
    protected Drawable createDotDrawable(int color) {
        ShapeDrawable mask = new ShapeDrawable(new OvalShape());
        mask.getPaint().setColor(color);
        return mask;
    }
}
