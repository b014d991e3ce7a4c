package app.util4;

import android.content.Context;
import android.icu.util.MeasureUnit;
import android.text.format.DateUtils;

/** A meet's length in hours and minutes, e.g. "1 hour, 30 minutes"; under a minute reads "0 minutes". */
public class DurationFormatter {

    public static String formatDuration(Context context, long millis) {
        return DateTimeUtils.formatInUnits(context, millis, DateUtils.HOUR_IN_MILLIS, MeasureUnit.HOUR,
                DateUtils.MINUTE_IN_MILLIS, MeasureUnit.MINUTE);
    }
}
