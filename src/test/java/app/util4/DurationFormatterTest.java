/*
 * Checks meeting-length text in US English for a mixed hour-and-minute length, a whole-hour length
 * and one under a minute.
 */
package app.util4;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class DurationFormatterTest {

    @Test
    public void meetLengthReadsInHoursAndMinutes() {
        // 5,400,000 ms is 90 minutes, shown as 1 hour, 30 minutes; 59,000 ms is cut down to 0
        // minutes, not rounded up.
        assertEquals("1 hour, 30 minutes", DurationFormatter.formatDuration(RuntimeEnvironment.getApplication(), 5400000L));
        assertEquals("2 hours", DurationFormatter.formatDuration(RuntimeEnvironment.getApplication(), 7200000L));
        assertEquals("0 minutes", DurationFormatter.formatDuration(RuntimeEnvironment.getApplication(), 59000L));
    }
}
