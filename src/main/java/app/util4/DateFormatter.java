package app.util4;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Texts of dates and times for feeds, lists and headers, in the device's locale and time zone; the day
 * rules are {@link DateTimeUtils}'s.
 */
public class DateFormatter {

    public static boolean isToday(long time) {
        return DateTimeUtils.isToday(time);
    }

    public static boolean isTomorrow(long time) {
        return DateTimeUtils.isTomorrow(time);
    }

    public static boolean isSameDay(long a, long b) {
        return DateTimeUtils.isSameDay(a, b);
    }

    public static boolean isSameYear(long time) {
        return DateTimeUtils.isSameYear(time, System.currentTimeMillis());
    }

    public static boolean isBeforeEndOfToday(long time) {
        return DateTimeUtils.isBeforeEndOfToday(time);
    }

    public static long startOfDay(long time) {
        return DateTimeUtils.startOfDay(time);
    }

    public static String formatTime(long time) {
        return DateTimeUtils.formatTime(time);
    }

    public static String formatDate(long time) {
        return DateTimeUtils.formatDate(time, false);
    }

    public static String formatDateTime(long time) {
        return DateTimeUtils.formatDateTime(time);
    }

    public static String formatDateTimeLocal(long time) {
        return DateTimeUtils.formatDateTime(time);
    }

    public static String formatShortDateTime(long time) {
        return DateTimeUtils.formatShortDateTime(time);
    }

    public static String formatDateOrTime(long time, boolean showYear) {
        return DateTimeUtils.formatDateOrTime(time, showYear);
    }

    public static String formatTodayOrDate(long time) {
        return DateTimeUtils.formatDateOrTime(time, false);
    }

    public static String formatTimestamp(long time, boolean showYear) {
        return DateTimeUtils.formatDateOrTime(time, showYear);
    }

    public static String formatDateTimeWith(long time, boolean showYear) {
        return DateTimeUtils.formatDateTimeFull(time, showYear, true);
    }

    /** "Today", "Yesterday" or "Tomorrow" for those days, else the date; with the time when asked. */
    public static String formatRelativeDate(long time, boolean showYear, boolean showTime) {
        String day;
        if (DateTimeUtils.isToday(time) || DateTimeUtils.isYesterday(time) || DateTimeUtils.isTomorrow(time)) {
            day = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
        } else {
            day = DateTimeUtils.formatDate(time, showYear);
        }
        return showTime ? day + " " + DateTimeUtils.formatTime(time) : day;
    }

    public static String formatDayOrDate(long time) {
        return formatRelativeDate(time, false, false);
    }

    /** How long ago, e.g. "5 minutes ago". */
    public static String formatTimeAgo(long time) {
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** How many days {@code time} lies before {@code now}, e.g. "2 days ago". */
    public static String formatDaysAgo(long now, long time) {
        return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.DAY_IN_MILLIS).toString();
    }

    /** Weekday, month and day, abbreviated, e.g. "Tue, Mar 5". */
    public static String formatDateAbbrev(long time) {
        return formatDateToString(time, android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEMMMd"));
    }

    /** The full date, e.g. "Tuesday, March 5, 2024". */
    public static String formatDateHeader(long time) {
        return DateFormat.getDateInstance(DateFormat.FULL).format(time);
    }

    public static String formatDefaultDateTime(long time) {
        return formatDateToString(time, "yyyy-MM-dd HH:mm:ss");
    }

    /** Now, in a form fit for a file name. */
    public static String formatCurrentDateTime(Context context) {
        return formatDateToString(System.currentTimeMillis(), "yyyyMMdd_HHmmss");
    }

    public static String formatDateToString(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(time);
    }

    /** The zone's offset from GMT now, e.g. "GMT+05:30". */
    public static String formatTimeZoneOffset(TimeZone timeZone) {
        int minutes = timeZone.getOffset(System.currentTimeMillis()) / 60000;
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        return String.format(Locale.US, "GMT%c%02d:%02d", sign, minutes / 60, minutes % 60);
    }

    /** A date sent as milliseconds since the epoch; null when the text is not one. */
    public static Date parse(String text) {
        try {
            return new Date(Long.parseLong(text));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
