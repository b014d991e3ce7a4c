// Stand-in for material-calendarview 2.x (com.prolificinteractive:material-calendarview 2.0, not served here; the
// served 1.4 lacks the 2.x day type): told the days of a selected range, in order.
package com.prolificinteractive.materialcalendarview;

import androidx.annotation.NonNull;

import java.util.List;

public interface OnRangeSelectedListener {
    void onRangeSelected(@NonNull MaterialCalendarView widget, @NonNull List<CalendarDay> dates);
}
