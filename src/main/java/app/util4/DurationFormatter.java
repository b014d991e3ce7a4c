package app.util4;

import android.content.Context;
import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.List;

/** A meet's length in hours and minutes, e.g. "1 hour, 30 minutes"; under a minute reads "0 minutes". */
public class DurationFormatter {

    public static String formatDuration(Context context, long millis) {
        long hours = millis / DateUtils.HOUR_IN_MILLIS;
        long minutes = millis % DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS;
        List<Measure> parts = new ArrayList<>();
        if (hours > 0) {
            parts.add(new Measure(hours, MeasureUnit.HOUR));
        }
        if (minutes > 0 || hours == 0) {
            parts.add(new Measure(minutes, MeasureUnit.MINUTE));
        }
        return MeasureFormat.getInstance(context.getResources().getConfiguration().getLocales().get(0),
                MeasureFormat.FormatWidth.WIDE).formatMeasures(parts.toArray(new Measure[0]));
    }
}
