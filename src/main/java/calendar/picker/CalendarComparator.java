package calendar.picker;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;

/**
 * Compare two calendars, ascending order; null values compare as equal
 */
public class CalendarComparator implements Comparator<Calendar>, Serializable {
    @Override
    public int compare(Calendar lhs, Calendar rhs) {
        // A null on either side yields 0, so nulls stay wherever the sort leaves them rather than
        // moving to one end.
        return lhs != null && rhs != null?lhs.compareTo(rhs):0;
    }
}
