package app.calendar.ui;

import java.io.Serializable;
import java.util.Comparator;

import com.prolificinteractive.materialcalendarview.CalendarDay;

/**
 * Orders days by CalendarDay#j; two days are never reported as equal.
 */
public class CalendarDayComparator implements Comparator<CalendarDay>, Serializable {
    @Override
    public int compare(CalendarDay lhs, CalendarDay rhs) {
        // Never returns 0, so this breaks the Comparator contract for equal days.
        return lhs.isBefore(rhs) ? -1 : 1;
    }
}
