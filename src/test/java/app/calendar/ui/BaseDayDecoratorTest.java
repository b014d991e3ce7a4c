/*
 * Checks that a range picked across the end of March reaches a decorator registered as the
 * calendar's range listener, which is then in range mode and holds each day of the range in date
 * order, earliest first.
 */
package app.calendar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseDayDecoratorTest {
    @Test
    public void keepsTheDaysOfARangeSelectedAcrossAMonthEnd() {
        MaterialCalendarView calendarView = new MaterialCalendarView(RuntimeEnvironment.getApplication(), null);
        // The subclass gives null drawables so that only the selection tracking is under test, and
        // decorates exactly the days the decorator has stored.
        BaseDayDecorator decorator = new BaseDayDecorator(RuntimeEnvironment.getApplication(), null) {
            @Override
            Drawable getStateDrawable() {
                return null;
            }

            @Override
            Drawable createDrawable(Context context) {
                return null;
            }

            @Override
            public boolean shouldDecorate(CalendarDay day) {
                return selectedDates.contains(day);
            }
        };
        calendarView.addDecorator(decorator);
        // The decorator is registered both to draw and as the range listener, so selectRange
        // reaches its stored days.
        calendarView.setOnRangeSelectedListener(decorator);
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_RANGE);

        // Months count from 1; the range is given end first.
        calendarView.selectRange(CalendarDay.from(2026, 4, 2), CalendarDay.from(2026, 3, 30));

        assertTrue(decorator.rangeMode);
        // March 30 to April 2 is four days, two on each side of the month end, listed from the
        // earliest even though selectRange got the later day first.
        assertEquals(Arrays.asList(CalendarDay.from(2026, 3, 30), CalendarDay.from(2026, 3, 31),
                CalendarDay.from(2026, 4, 1), CalendarDay.from(2026, 4, 2)), decorator.selectedDates);
    }
}
