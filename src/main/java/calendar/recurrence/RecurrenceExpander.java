package calendar.recurrence;

import app.util.TimeCalculator;

import com.google.ical.values.DateTimeValueImpl;
import com.google.ical.values.DateValue;
import com.google.ical.values.TimeValue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class RecurrenceExpander implements TimeCalculator {
    /**
     * Reads the value's fields as wall-clock time in the zone from TimeUtils.utcTimezone(); a date-only value
     * maps to midnight. Month is 1-based here, so 3 becomes Calendar index 2.
     */
    private long toMillis(DateValue date) {
        GregorianCalendar cal = new GregorianCalendar(com.google.ical.util.TimeUtils.utcTimezone());
        cal.clear();
        if (date instanceof TimeValue) {
            TimeValue dtdate = (TimeValue) date;
            cal.set(date.year(), date.month() - 1, date.day(),
                    dtdate.hour(), dtdate.minute(), dtdate.second());
        } else {
            cal.set(date.year(), date.month() - 1, date.day(),
                    0, 0, 0);
        }
        return cal.getTimeInMillis();
    }

    @Override
    public long[] calculateTimes(String timezone,
                                 String recurrence,
                                 String exceptionDates,
                                 long dtstart,
                                 long after,
                                 long before,
                                 boolean inclusive) {
        // Accepts rules with or without the prefix, since the expander below needs it.
        if (!recurrence.contains("RRULE:")) {
            recurrence = "RRULE:" + recurrence;
        }
        List<Long> rdates = new ArrayList<Long>();
        try {
            Date startDate = new Date(dtstart);
            Calendar startTime =  Calendar.getInstance(TimeZone.getTimeZone(timezone));
            startTime.setTime(startDate);
            DateTimeValueImpl dvStart = new DateTimeValueImpl(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH) + 1, startTime.get(Calendar.DATE),
                    startTime.get(Calendar.HOUR_OF_DAY) ,startTime.get(Calendar.MINUTE), startTime.get(Calendar.SECOND));

            // The start is passed as wall-clock fields in the event's zone, with a 1-based month.
            for (DateValue date : com.google.ical.iter.RecurrenceIteratorFactory.createRecurrenceIterable(recurrence, dvStart, TimeZone.getTimeZone(timezone), true)) {
                long millis = toMillis(date);
                Calendar dayTime =new GregorianCalendar(TimeZone.getTimeZone(timezone));
                dayTime.setTimeInMillis(millis);
                // Seconds and milliseconds are copied from the start so each instance lines up
                // exactly with dtstart.
                dayTime.set(Calendar.SECOND, startTime.get(Calendar.SECOND));
                dayTime.set(Calendar.MILLISECOND, startTime.get(Calendar.MILLISECOND));

                millis = dayTime.getTimeInMillis();
                // Bounds are inclusive on both ends; the first instance after the window ends the
                // loop, as instances come in order.
                if (millis >= after && millis <= before) {
                    //获取重复规则中的排除日期
                    DateTimeValueImpl dateValue = new DateTimeValueImpl(dayTime.get(Calendar.YEAR),
                            dayTime.get(Calendar.MONTH) + 1,
                            dayTime.get(Calendar.DATE),
                            dayTime.get(Calendar.HOUR_OF_DAY),
                            dayTime.get(Calendar.MINUTE),
                            dayTime.get(Calendar.SECOND));
                    //获取一天的零点时间
                    String str = dateValue.toString().substring(0, dateValue.toString().indexOf("T"));
                    // Exclusion is a plain substring match of the date part on the raw exception
                    // string.
                    if (!exceptionDates.contains(str)) {
                        rdates.add(millis);
                    }
                } else if (millis > before) {
                    break;
                }
            }
            if (!inclusive) {
                // Removes the boxed value, not an index, so only an instance equal to dtstart is
                // dropped.
                rdates.remove(startTime.getTimeInMillis());
            }
            long[] list = new long[rdates.size()];
            for (int i = 0; i < rdates.size(); i++) {
                list[i] = rdates.get(i);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return new long[0];
        }

    }
}
