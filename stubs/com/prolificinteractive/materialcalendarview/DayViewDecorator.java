// Stand-in for material-calendarview 2.x (com.prolificinteractive:material-calendarview 2.0, not served here; the
// served 1.4 lacks the 2.x day type): styles the days it picks.
package com.prolificinteractive.materialcalendarview;

public interface DayViewDecorator {
    boolean shouldDecorate(CalendarDay day);

    void decorate(DayViewFacade view);
}
