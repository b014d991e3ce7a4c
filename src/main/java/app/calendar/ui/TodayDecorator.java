/*
 * Marks the current date with a "today" background unless that date is already selected. The
 * background is a dark variant on API 29+ in dark mode, or the light one otherwise. decorate sets
 * that drawable directly. The state-drawable hooks return null, so this decorator takes no part in
 * the selection visuals.
 */
package app.calendar.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.List;

import app.res.DrawableResources;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.prolificinteractive.materialcalendarview.CalendarDay;

public class TodayDecorator extends BaseDayDecorator {

    /**
     * Fixed when the object is created; a decorator kept past midnight still marks the earlier
     * date.
     */
    private CalendarDay today = CalendarDay.today();

    private LayerDrawable drawable;

    public TodayDecorator(Context context, List<CalendarDay> dates) {
        super(context, dates);
        // The dark resource is chosen only on API 29 (Q) or later and when AndroidUtils reports
        // dark mode; every other case loads the light resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(context)) {
            drawable = (LayerDrawable) ContextCompat.getDrawable(context, DrawableResources.todayBackgroundDark);
        } else {
            drawable = (LayerDrawable) ContextCompat.getDrawable(context, DrawableResources.todayBackground);
        }
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Once today is in selectedDates, this marker steps aside and the selection decorators
        // style that day.
        return today != null && today.equals(day) && !selectedDates.contains(today);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setBackgroundDrawable(drawable);
    }

    @Override
    Drawable getStateDrawable() {
        return null;
    }

    @Override
    Drawable createDrawable(Context context) {
        return null;
    }
}
