/*
 * Static time helpers: one rounds a date up to the next five-minute mark, one turns a duration
 * into localized month, week, day, hour and minute text, and one takes a timestamp back to the
 * start of its day. formatDuration handles the unset and zero cases itself and passes every other
 * value to buildDurationText. All Calendar work uses the default time zone.
 */
package app.util5;

import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.res.StringRes;

import java.util.Calendar;
import java.util.Date;

public class TimeUtils
{
  /**
   * Every branch clears seconds and milliseconds. The minute moves up to a multiple of five, or to
   * the next full hour from minute 55 on; from 23:55 on the time is held at 23:55, so the result
   * stays on the same day.
   */
  public static Date roundToNextHalfHour( Date date )
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime( date );

    int hour = calendar.get( Calendar.HOUR_OF_DAY );
    int minute = calendar.get( Calendar.MINUTE );

    if ( hour == 23 && minute >= 55 )
    {
      calendar.set( Calendar.MINUTE, 55 );
      calendar.set( Calendar.SECOND, 0 );
      calendar.set( Calendar.MILLISECOND, 0 );
    }
    else if ( minute < 55 )
    {
      // Round the minutes up to the next multiple of 5
      int min2 = minute % 10;
      int inc = 0;
      // For minute 47, min2 is 7 and inc is 3, giving :50; minute 13 gives :15, and minutes
      // already on 0 or 5 stay put.
      if ( min2 == 0 || min2 == 5 )
        inc = 0;
      else if ( min2 < 5 )
        inc = 5 - min2;
      else
        inc = 10 - min2;

      calendar.add( Calendar.MINUTE, inc );
      calendar.set( Calendar.SECOND, 0 );
      calendar.set( Calendar.MILLISECOND, 0 );
    }
    else
    {
      // Minutes 55 to 59 before 23:00 roll to the next hour; for example, 14:57 becomes 15:00, and
      // so does 14:55.
      calendar.add( Calendar.HOUR_OF_DAY, 1 );
      calendar.set( Calendar.MINUTE, 0 );
      calendar.set( Calendar.SECOND, 0 );
      calendar.set( Calendar.MILLISECOND, 0 );
    }

    return calendar.getTime();
  }


  public static String formatDuration( Resources res, long durationMilis )
  {
    // -1 and 0 are sentinels. Other negative values reach buildDurationText, where every count
    // comes out zero or less, so the text is empty.
    if ( durationMilis == -1 )
      return res.getString( StringRes.duration_unset );
    else if ( durationMilis == 0 )
      return res.getString( StringRes.duration_zero );
    else
    {
      String time = buildDurationText( res, durationMilis );
      return res.getString( StringRes.duration_format, time );
    }
  }

  public static String buildDurationText( Resources res, long durationMilis )
  {
    StringBuffer sb = new StringBuffer();

    // A month is a fixed 30 days, and each later unit counts only what the unit before left over.
    // For example, 40 days, 3 hours and 5 minutes yield 1 month, 1 week, 3 days, 3 hours and 5
    // minutes.
    int monthCount = ( int ) ( durationMilis / ( DateUtils.DAY_IN_MILLIS * 30 ) );
    if ( monthCount > 0 )
    {
      if ( monthCount == 1 )
      {
        sb.append( res.getString( StringRes.duration_one_month, monthCount ) + ", " );
      }
      else if ( monthCount > 1 )
      {
        sb.append( res.getString( StringRes.duration_months, monthCount ) + ", " );
      }
    }

    long durationMilis2 = durationMilis % ( DateUtils.DAY_IN_MILLIS * 30 );
    int weekCount = ( int ) ( durationMilis2 / DateUtils.WEEK_IN_MILLIS );
    if ( weekCount > 0 )
    {
      if ( weekCount == 1 )
      {
        sb.append( res.getString( StringRes.duration_one_week, weekCount ) + ", " );
      }
      else
      {
        sb.append( res.getString( StringRes.duration_weeks, weekCount ) + ", " );
      }
    }

    long durationMilis3 = durationMilis2 % DateUtils.WEEK_IN_MILLIS;
    int dayCount = ( int ) ( durationMilis3 / DateUtils.DAY_IN_MILLIS );
    if ( dayCount > 0 )
    {
      if ( dayCount == 1 )
      {
        sb.append( res.getString( StringRes.duration_one_day, dayCount ) + ", " );
      }
      else if ( dayCount > 1 )
      {
        sb.append( res.getString( StringRes.duration_days, dayCount ) + ", " );
      }
    }

    long durationMilis4 = durationMilis3 % DateUtils.DAY_IN_MILLIS;
    int hourCount = ( int ) ( durationMilis4 / DateUtils.HOUR_IN_MILLIS );
    if ( hourCount > 0 )
    {
      if ( hourCount == 1 )
      {
        sb.append( res.getString( StringRes.duration_one_hour, hourCount ) + ", " );
      }
      else if ( hourCount > 1 )
      {
        sb.append( res.getString( StringRes.duration_hours, hourCount ) + ", " );
      }
    }

    // Seconds below a whole minute are dropped, so a duration under one minute gives an empty
    // string.
    long durationMilis5 = durationMilis4 % DateUtils.HOUR_IN_MILLIS;
    int minuteCount = ( int ) ( durationMilis5 / DateUtils.MINUTE_IN_MILLIS );
    if ( minuteCount > 0 )
    {
      if ( minuteCount == 1 )
      {
        sb.append( res.getString( StringRes.duration_one_minute, minuteCount ) + ", " );
      }
      else if ( minuteCount > 1 )
      {
        sb.append( res.getString( StringRes.duration_minutes, minuteCount ) + ", " );
      }
    }

    String result = sb.toString();
    // Removes the trailing ", " that the last appended unit left behind.
    if ( !TextUtils.isEmpty( result ) )
      result = result.substring( 0, result.length() - 2 );

    return result;
  }


  /**
   * The minute is set to 1, so the result is 00:01:00.000 of the same day, not midnight.
   */
  public static long startOfDay( long timestamp )
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis( timestamp );
    calendar.set( Calendar.HOUR_OF_DAY, 0 );
    calendar.set( Calendar.MINUTE, 1 );
    calendar.set( Calendar.SECOND, 0 );
    calendar.set( Calendar.MILLISECOND, 0 );

    return calendar.getTimeInMillis();
  }
}
