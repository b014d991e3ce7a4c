package app.util4;

import android.content.Context;
import android.icu.util.Measure;
import android.icu.text.MeasureFormat;
import android.icu.util.MeasureUnit;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Dates and times as lists and feeds show them, in the device's locale and time zone. A date leaves out
 * its year within the current year unless asked for it; "date or time" shows only the time for today.
 */
public class DateTimeUtils {

    public static long startOfDay(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Start of the day that is {@code days} days after today's (negative for earlier days). */
    private static long startOfToday(int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startOfDay(System.currentTimeMillis()));
        c.add(Calendar.DAY_OF_YEAR, days);
        return c.getTimeInMillis();
    }

    public static boolean isSameDay(long a, long b) {
        return startOfDay(a) == startOfDay(b);
    }

    public static boolean isSameYear(long a, long b) {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(a);
        Calendar cb = Calendar.getInstance();
        cb.setTimeInMillis(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR);
    }

    public static boolean isToday(long time) {
        return startOfDay(time) == startOfToday(0);
    }

    public static boolean isTomorrow(long time) {
        return startOfDay(time) == startOfToday(1);
    }

    public static boolean isYesterday(long time) {
        return startOfDay(time) == startOfToday(-1);
    }

    public static boolean isBeforeEndOfToday(long time) {
        return time < startOfToday(1);
    }

    public static String formatTime(long time) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(time);
    }

    /** Month and day, with the year when asked or when it is not the current year. */
    public static String formatDate(long time, boolean showYear) {
        boolean year = showYear || !isSameYear(time, System.currentTimeMillis());
        Locale locale = Locale.getDefault();
        String pattern = android.text.format.DateFormat.getBestDateTimePattern(locale, year ? "yMMMd" : "MMMd");
        return new SimpleDateFormat(pattern, locale).format(time);
    }

    public static String formatDateTimeFull(long time, boolean showYear, boolean showTime) {
        String date = formatDate(time, showYear);
        return showTime ? date + " " + formatTime(time) : date;
    }

    public static String formatDateTime(long time) {
        return formatDateTimeFull(time, false, true);
    }

    public static String formatShortDate(long time) {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(time);
    }

    public static String formatShortDateTime(long time) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(time);
    }

    public static String formatDateOrTime(long time, boolean showYear) {
        return isToday(time) ? formatTime(time) : formatDate(time, showYear);
    }

    public static String formatTimeOrDate(long time) {
        return formatDateOrTime(time, false);
    }

    public static String formatTodayTime(long time) {
        return formatTime(time);
    }

    /** The time alone for today, else the date and the time. */
    public static String formatSmartDateTime(long time, boolean showYear) {
        return isToday(time) ? formatTime(time) : formatDateTimeFull(time, showYear, true);
    }

    /** A plain date when asked for, else the day relative to today ("today", "in 2 days", "yesterday"). */
    public static String formatLastSeen(Context context, long time, boolean plainDate) {
        if (plainDate) {
            return formatDate(time, false);
        }
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
    }

    /** A due date: its date once done, else its day relative to today. */
    public static String formatDueDate(Context context, long time, boolean done) {
        return formatLastSeen(context, time, done);
    }

    /** A length of time in whole days and hours, e.g. "2 days, 3 hours"; under an hour reads "0 hours". */
    public static String formatDuration(Context context, long millis) {
        return formatInUnits(context, millis, DateUtils.DAY_IN_MILLIS, MeasureUnit.DAY, DateUtils.HOUR_IN_MILLIS, MeasureUnit.HOUR);
    }

    /** A length in whole large and small units; the large one is left out at 0, the small one only when the large one shows. */
    static String formatInUnits(Context context, long millis, long largeMillis, MeasureUnit large, long smallMillis, MeasureUnit small) {
        long largeCount = millis / largeMillis;
        long smallCount = millis % largeMillis / smallMillis;
        List<Measure> parts = new ArrayList<>();
        if (largeCount > 0) {
            parts.add(new Measure(largeCount, large));
        }
        if (smallCount > 0 || largeCount == 0) {
            parts.add(new Measure(smallCount, small));
        }
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.WIDE).formatMeasures(parts.toArray(new Measure[0]));
    }

    /** The DateUtils flag for the user's 12- or 24-hour clock. */
    public static int getTimeFormat(Context context) {
        return android.text.format.DateFormat.is24HourFormat(context) ? DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_12HOUR;
    }
}
