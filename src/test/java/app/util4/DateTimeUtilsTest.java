/*
 * Checks the day tests, date-or-time text and duration wording in the US locale and UTC. The
 * defaults are set before each test, so midnight falls at the same instant for the helpers and for
 * the calendars built here.
 */
package app.util4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class DateTimeUtilsTest {

    @Before
    public void setUp() {
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    /**
     * This shifts the current moment by days, then sets the hour and minute. Seconds and
     * milliseconds stay as they are now, so 23:59 can fall up to a minute short of midnight.
     */
    private static long todayAt(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void daysEndAtMidnight() {
        // These checks test both edges of midnight: 23:59 still counts as its own day and 0:00 as
        // the next.
        assertTrue(DateTimeUtils.isToday(todayAt(0, 23, 59)));
        assertTrue(DateTimeUtils.isTomorrow(todayAt(1, 0, 0)));
        assertTrue(DateTimeUtils.isYesterday(todayAt(-1, 23, 59)));
        assertTrue(DateTimeUtils.isBeforeEndOfToday(todayAt(0, 23, 59)));
        // Midnight tomorrow already lies past the end of today.
        assertFalse(DateTimeUtils.isBeforeEndOfToday(todayAt(1, 0, 0)));
    }

    @Test
    public void todayShowsTheTimeOtherDaysTheDateWithTheYearOnlyOutsideThisYear() {
        assertTrue(DateTimeUtils.formatDateOrTime(todayAt(0, 15, 4), false).matches("3:04\\sPM"));
        Calendar c = Calendar.getInstance();
        // The month is set to March, or to April when it is March now, so day 5 falls in this year
        // but is never today.
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) == Calendar.MARCH ? Calendar.APRIL : Calendar.MARCH);
        c.set(Calendar.DAY_OF_MONTH, 5);
        String month = c.get(Calendar.MONTH) == Calendar.MARCH ? "Mar" : "Apr";
        assertEquals(month + " 5", DateTimeUtils.formatDateOrTime(c.getTimeInMillis(), false));
        int year = c.get(Calendar.YEAR);
        assertEquals(month + " 5, " + year, DateTimeUtils.formatDateOrTime(c.getTimeInMillis(), true));
        // A year back, the year appears even with false, so the flag only forces the year for
        // dates within this year.
        c.add(Calendar.YEAR, -1);
        assertEquals(month + " 5, " + (year - 1), DateTimeUtils.formatDateOrTime(c.getTimeInMillis(), false));
    }

    @Test
    public void durationsReadInDaysAndHours() {
        long hour = 3600_000L;
        // 51 hours is 2 days and 3 hours, 24 hours is one day with no hour part, and 5 hours plus
        // 59 seconds drops the seconds.
        assertEquals("2 days, 3 hours", DateTimeUtils.formatDuration(RuntimeEnvironment.getApplication(), 51 * hour));
        assertEquals("1 day", DateTimeUtils.formatDuration(RuntimeEnvironment.getApplication(), 24 * hour));
        assertEquals("5 hours", DateTimeUtils.formatDuration(RuntimeEnvironment.getApplication(), 5 * hour + 59_000));
    }
}
