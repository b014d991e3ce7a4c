package app.time;

import java.util.Calendar;
import java.util.Date;

/** Comparison of meeting times as the schedule screens edit them: to the minute. */
public final class DateUtils {
    private DateUtils() {
    }

    public static boolean isSameTime(Date a, Date b) {
        return a != null && b != null && a.getTime() / 60000 == b.getTime() / 60000;
    }

    /** True when both dates fall on the same calendar day in the default time zone. */
    public static boolean isSameDay(Date a, Date b) {
        if (a == null || b == null) {
            return false;
        }
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }
}
