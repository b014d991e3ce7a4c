/*
 * Converts between epoch milliseconds and year-month-day text joined by dashes, in the default
 * time zone. parseDate reads what formatDate writes and returns that day's midnight.
 */
package app.util4;

import java.util.Calendar;
import java.util.Date;

public class DateStringUtils {

    public static String formatDate(long time) {
        final Calendar gc = Calendar.getInstance();
        gc.setTimeInMillis(time);

        // Calendar months run 0 to 11, hence +1 here and -1 in parseDate.
        int month = gc.get(Calendar.MONTH) + 1;
        int date = gc.get(Calendar.DATE);
        int year = gc.get(Calendar.YEAR);

        return year + "-" + (month < 10 ? "0" + month : month) + "-" + (date < 10 ? "0" + date : date);
    }

    public static Date parseDate(String s) {
        final Calendar c = Calendar.getInstance();

        final String[] parts = s.split("-");
        c.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]), 0, 0, 0);
        // set leaves the current milliseconds in place, so they are cleared here.
        c.set(Calendar.MILLISECOND, 0);

        return c.getTime();
    }

}
