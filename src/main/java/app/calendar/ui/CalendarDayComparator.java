/*
 * Comparator that puts the earlier CalendarDay first using isBefore and isAfter; BaseDayDecorator
 * uses it to sort selected days.
 */
package app.calendar.ui;

import java.io.Serializable;
import java.util.Comparator;

import com.prolificinteractive.materialcalendarview.CalendarDay;

/**
 * Orders days by CalendarDay#j; equal days compare as 0.
 */
public class CalendarDayComparator implements Comparator<CalendarDay>, Serializable {
    @Override
    public int compare(CalendarDay lhs, CalendarDay rhs) {
        return lhs.isBefore(rhs) ? -1 : (lhs.isAfter(rhs) ? 1 : 0);
    }
}
