/*
 * Marks today's cell in a Material calendar view with a layered background, which the constructor
 * picks from a dark or a light resource. The background is drawn only while today is not among the
 * selected days, so the selection's own look is not covered.
 */
package calendar.picker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.List;

import app.res.DrawableResources;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

public class TodayBackgroundDecorator extends DayDecorator {

    private CalendarDay today;

    private LayerDrawable todayDrawable;

    public TodayBackgroundDecorator(Context context, List<CalendarDay> selectedDays) {
        super(context, selectedDays);
        today = CalendarDay.today();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(context)) {
            todayDrawable = (LayerDrawable) ContextCompat.getDrawable(context, DrawableResources.todayBackgroundDark);
        } else {
            todayDrawable = (LayerDrawable) ContextCompat.getDrawable(context, DrawableResources.todayBackground);
        }
    }

    @Override
    Drawable createDrawable(Context context) {
        return null;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setBackgroundDrawable(todayDrawable);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Today is read once in the constructor, so a decorator kept past midnight keeps marking
        // the earlier day.
        return today != null && today.equals(day) && !selectedDays.contains(today);
    }

    @Override
    Drawable getDrawable() {
        return null;
    }
}
