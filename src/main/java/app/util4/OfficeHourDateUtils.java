/*
 * Static helpers that read dates, times and weekdays in a given time zone for office-hour rules.
 * getDayOfWeek and matchesDayOfWeek both count weekdays from Sunday as 0, so their values can be
 * compared directly. The parse methods return a Calendar in the caller's zone, or null when the
 * text does not fit the pattern.
 */
package app.util4;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import schedule.OfficeHour;

public class OfficeHourDateUtils {

    /**
     * Get day of week of now.
     * return 0 - sunday, 1 - monday, ...
     */
    public static int getDayOfWeek(TimeZone timeZone) {
        // Calendar numbers SUNDAY as 1 and SATURDAY as 7, so subtracting 1 gives 0 for Sunday
        // through 6 for Saturday.
        return Calendar.getInstance(timeZone).get(Calendar.DAY_OF_WEEK) - 1;
    }


    /**
     * Get day number between two date element.
     *
     * @param start     start date calendar element
     * @param last      last date calendar element
     * @return day number
     */
    public static long daysBetween(Calendar start, Calendar last) {
        try {
            // The conversion truncates toward zero, so 36 hours gives 1 day and a last date before
            // start gives a negative count; a null calendar fails here and the method returns 0.
            return TimeUnit.DAYS.convert(last.getTimeInMillis() - start.getTimeInMillis(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }


    public static Calendar parseDate(String date, TimeZone timeZone) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        sdf.setTimeZone(timeZone);
        try {
            Calendar calendar = Calendar.getInstance(timeZone);
            Date d = sdf.parse(date);
            calendar.setTime(d);
            return calendar;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Calendar parseTime(String time, TimeZone timeZone) {
        // Only hour, minute and second are parsed, so the date fields of the result fall back to
        // the formatter's default day and only the time of day is meaningful.
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
        sdf.setTimeZone(timeZone);
        try {
            Calendar calendar = Calendar.getInstance(timeZone);
            Date d = sdf.parse(time);
            calendar.setTime(d);
            return calendar;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean matchesDayOfWeek(Calendar start, OfficeHour repeatRule) {
        // Both sides count from Sunday as 0, so a Monday start (Calendar value 2) matches a rule
        // day of 1.
        return (start.get(Calendar.DAY_OF_WEEK) - 1) == Integer.valueOf(repeatRule.getDayOfWeek());
    }
}
