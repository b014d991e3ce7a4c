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
        // Equal days compare as 0.
        return lhs.isBefore(rhs) ? -1 : (lhs.isAfter(rhs) ? 1 : 0);
    }
}
