package app.time;

import java.util.Date;

/** Comparison of meeting times as the schedule screens edit them: to the minute. */
public final class DateUtils {
    private DateUtils() {
    }

    public static boolean isSameTime(Date a, Date b) {
        return a != null && b != null && a.getTime() / 60000 == b.getTime() / 60000;
    }
}
