/*
 * Formats timestamps as relative age strings or dates, and maps presence status codes to colours
 * and string resources. formatRelativeTime and getRelativeUpdateDelay use the same buckets:
 * minute, hour, day, week, up to 28 days. The delay therefore tells a caller how long the current
 * relative label stays valid before it should be reformatted.
 */
package app.util5;

import android.content.Context;
import android.text.format.DateUtils;

import androidx.core.content.ContextCompat;

import app.kit.ApplicationDelegate;
import app.res.ColorRes;
import app.res.ColorResources;
import app.res.StringRes;
import theme.ThemeUtils;

public final class TimeFormatUtils {

    public static String formatRelativeTime(long timestamp) {
        long now = System.currentTimeMillis();
        long diff = now - timestamp;

        // Anything under a minute reads as one minute ago, including a future timestamp with
        // negative diff.
        if (diff < 60 * 1000) {
            return ApplicationDelegate.getFormattedString(StringRes.minutesAgo, 1);
        } else if (diff < 60 * 60 * 1000) {
            return ApplicationDelegate.getFormattedString(StringRes.minutesAgo, Math.floorDiv(diff, 60 * 1000));
        } else if (diff < 24 * 60 * 60 * 1000) {
            // Counts are floored: a diff of 90 minutes, 5,400,000 ms, lands here and shows 1 hour.
            return ApplicationDelegate.getFormattedString(StringRes.hoursAgo, Math.floorDiv(diff, 60 * 60 * 1000));
        } else if (diff < 7 * 24 * 60 * 60 * 1000) {
            return ApplicationDelegate.getFormattedString(StringRes.daysAgo, Math.floorDiv(diff, 24 * 60 * 60 * 1000));
        } else if (diff < 28L * 24 * 60 * 60 * 1000) {
            return ApplicationDelegate.getFormattedString(StringRes.weeksAgo, Math.floorDiv(diff, 7 * 24 * 60 * 60 * 1000));
        } else {
            String absoluteTime = DateUtils.formatDateTime(ApplicationDelegate.getContext(), timestamp, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            return ApplicationDelegate.getFormattedString(StringRes.dateOn, absoluteTime);
        }
    }

    public static long getRelativeUpdateDelay(long timestamp) {
        long now = System.currentTimeMillis();
        long diff = now - timestamp;

        if (diff < 60 * 1000) {
            // Each branch gives the time left until the next bucket step. For 90 minutes,
            // 3,600,000 - 5,400,000 % 3,600,000 = 1,800,000 ms, half an hour.
            return 60 * 1000 - diff;
        } else if (diff < 60 * 60 * 1000) {
            return 60 * 1000 - diff % (60 * 1000);
        } else if (diff < 24 * 60 * 60 * 1000) {
            return 60 * 60 * 1000 - diff % (60 * 60 * 1000);
        } else if (diff < 7 * 24 * 60 * 60 * 1000) {
            return 24 * 60 * 60 * 1000 - diff % (24 * 60 * 60 * 1000);
        } else if (diff < 28L * 24 * 60 * 60 * 1000) {
            return 7 * 24 * 60 * 60 * 1000 - diff % (7 * 24 * 60 * 60 * 1000);
        } else {
            // Returns -1 once the label is an absolute date, which does not change with time.
            return -1;
        }
    }

    public static int getStatusColor(Context context, int status) {
        int statusColor;
        switch (status) {
            case 100:
                statusColor = ContextCompat.getColor(context, ColorResources.onlineColor);
                break;
            case 200:
                statusColor = ContextCompat.getColor(context, ColorResources.awayColor);
                break;
            default:
                statusColor = ThemeUtils.getThemedColor(context, ColorRes.textColor, 0);
        }
        return statusColor;
    }

    public static int getStatusText(int status, String presenceText) {
        int text;
        switch (status) {
            case 100:
                text = StringRes.statusOnline;
                break;
            case 200:
                // Status 200 shows as away only for the exact presence text "away"; otherwise it
                // shows as offline.
                if ("away".equals(presenceText)) {
                    text = StringRes.statusAway;
                } else {
                    text = StringRes.statusOffline;
                }
                break;
            case 400:
                text = StringRes.statusBusy;
                break;
            default:
                text = StringRes.statusUnknown;
        }
        return text;
    }

    public static String formatDateTime(long time) {
        // Abbreviated month, day and year, with no time of day.
        return DateUtils.formatDateTime(ApplicationDelegate.getContext(), time, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

}
