/*
 * Checks relative date labels and GMT offset text in the US locale, with the default zone set to
 * UTC for the date labels.
 */
package app.util4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class DateFormatterTest {

    @Test
    public void nearDaysAreNamedOtherDaysDated() {
        // The defaults are set before the calendar is built, so today and 3:04 PM are both read in
        // UTC and US English.
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 15);
        c.set(Calendar.MINUTE, 4);
        // The \s accepts any whitespace before PM, because some formatters put a narrow no-break
        // space there.
        assertTrue(DateFormatter.formatRelativeDate(c.getTimeInMillis(), false, true).matches("Today 3:04\\sPM"));
        c.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals("Tomorrow", DateFormatter.formatRelativeDate(c.getTimeInMillis(), false, false));
        // Four days out, the day is past the named ones, so the label must equal the plain
        // formatted date.
        c.add(Calendar.DAY_OF_YEAR, 3);
        assertEquals(DateTimeUtils.formatDate(c.getTimeInMillis(), false),
                DateFormatter.formatRelativeDate(c.getTimeInMillis(), false, false));
    }

    @Test
    public void zoneOffsetsAreSignedHoursAndMinutes() {
        assertEquals("GMT+05:30", DateFormatter.formatTimeZoneOffset(TimeZone.getTimeZone("Asia/Kolkata")));
        // Etc/GMT+8 uses the POSIX inverted sign and is eight hours behind GMT, so the expected
        // text is GMT-08:00.
        assertEquals("GMT-08:00", DateFormatter.formatTimeZoneOffset(TimeZone.getTimeZone("Etc/GMT+8")));
    }
}
