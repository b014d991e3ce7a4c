/*
 * Abstract base for calendar day decorators. It keeps its own list of currently selected days,
 * refilled by the single-date and range callbacks, and applies a selection drawable built by a
 * subclass to each day the subclass accepts in shouldDecorate. The constructor stores the color
 * and only then calls createDrawable, so subclasses build their drawables from selectedColor while
 * the base constructor runs, before their own constructor bodies.
 */
package app.calendar.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;

public abstract class BaseDayDecorator implements DayViewDecorator, OnDateSelectedListener, OnRangeSelectedListener {
    protected StateListDrawable stateDrawable;
    protected LayerDrawable layerDrawable;
    protected int selectedColor = 0;
    protected boolean rangeMode = false;
    /**
     * Non-empty lists passed to the constructor are kept by reference, so the clear() calls below
     * also empty the caller's list; null or empty input gets a new list instead.
     */
    protected List<CalendarDay> selectedDates;

    public BaseDayDecorator(final Context context, final List<CalendarDay> selectedDates) {
        this(context, selectedDates, 0);
    }

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @Nullable CalendarDay date, boolean selected) {
        // Every tap replaces the list rather than adding to it, so after a deselect the list is
        // empty and after a select it holds exactly that one day.
        selectedDates.clear();
        rangeMode = false;
        if (selected) {
            selectedDates.add(date);
            if (selectedDates.size() > 1) {
                Collections.sort(selectedDates, new CalendarDayComparator());
            }
        }
    }

    @Override
    public void onRangeSelected(@NonNull MaterialCalendarView widget, @NonNull List<CalendarDay> dates) {
        // The range arrives as a list of days that is copied in the order given; subclasses read
        // its first and last entries as the range ends.
        selectedDates.clear();
        rangeMode = true;
        if (dates != null) {
            selectedDates.addAll(dates);
        }
    }

    abstract Drawable getStateDrawable();

    abstract Drawable createDrawable(final Context context);

    /**
     * Solid oval in the given color, used with Color.TRANSPARENT as the fallback state of the
     * subclasses' state lists.
     */
    protected Drawable createOval(int color) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(color);
        return drawable;
    }

    /**
     * The list choice happens before createDrawable so that subclass code run during construction
     * already sees a non-null selectedDates; createDrawable's return value is ignored because
     * subclasses keep what they build in the protected fields.
     */
    public BaseDayDecorator(final Context context, final List<CalendarDay> selectedDates2, int color) {
        if (selectedDates2 != null && selectedDates2.size() > 0) {
            this.selectedDates = selectedDates2;
        } else {
            this.selectedDates = new ArrayList<>(0);
        }

        this.selectedColor = color;
        createDrawable(context);
    }

    @Override
    public void decorate(DayViewFacade view) {
        // Every accepted day gets the same drawable instance; which day is drawn is decided only
        // by the subclass's shouldDecorate.
        view.setSelectionDrawable(getStateDrawable());
    }
}
