/*
 * Orders Calendar values chronologically with Calendar.compareTo; a null on either side reports
 * the pair as equal instead of throwing.
 */
package app.calendar.ui;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;

public class DateComparator implements Comparator<Calendar>, Serializable {

    @Override
    public int compare(Calendar lhs, Calendar rhs) {

        if (lhs != null && rhs != null) {
            return lhs.compareTo(rhs);
        } else {
            return 0;
        }
    }
}
