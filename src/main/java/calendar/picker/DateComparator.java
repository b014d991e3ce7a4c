package calendar.picker;

import java.io.Serializable;
import java.util.Comparator;

import com.prolificinteractive.materialcalendarview.CalendarDay;

/**
 * Compare two dates, ascending order
 */
public class DateComparator implements Comparator<CalendarDay>, Serializable {
    @Override
    public int compare(CalendarDay lhs, CalendarDay rhs) {
        // Never returns 0: equal days compare as 1, which breaks the Comparator contract if
        // duplicates are sorted.
        return lhs.isBefore(rhs) ? -1 : 1;
    }
}
