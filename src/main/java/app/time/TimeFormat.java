package app.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Formats an elapsed time (a recording's or a playback's length) with a pattern such as "m:ss". */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(long millis, String pattern) {
        // The duration is formatted as a time of day in UTC, so 75000 ms with "m:ss" gives 1:15.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
