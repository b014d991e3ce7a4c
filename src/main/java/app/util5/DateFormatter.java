/*
 * Formats a millisecond timestamp as an abbreviated date with its year via DateUtils, using the
 * application context from ApplicationDelegate; the Calendar round trip leaves the value
 * unchanged.
 */
package app.util5;

import android.text.format.DateUtils;

import app.kit.ApplicationDelegate;

import java.util.Calendar;

public class DateFormatter
{
  public static String formatDateTime( long time )
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis( time );
    return DateUtils.formatDateTime( ApplicationDelegate.getInstance().getApplicationInstance(),
        calendar.getTimeInMillis(),
        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE );
  }
}
