/*
 * Completes the start-time pick begun by DatePickerListener. It applies the hour and minute to the
 * shared Calendar, moves the start, shifts the end by the kept durationMillis, and refreshes
 * repeat settings when the start lands on another day.
 */
package app.meet.ui;

import java.util.Calendar;
import java.util.Date;

import app.util4.DateFormatter;
import app.util4.TimeSetListenerProxy;

class TimePickerListener implements TimeSetListenerProxy.TimeSetCallback {
    final DatePickerListener datePickerListener;

    @Override
    public void onTimeSet(int hour, int minute, int second) {
        datePickerListener.calendar.set(Calendar.HOUR_OF_DAY, hour);
        datePickerListener.calendar.set(Calendar.MINUTE, minute);
        // The old start is read before it is overwritten so the day comparison below can use it.
        // When meetInfo is null, 0 is used and the refresh is skipped anyway.
        long oldStartTime = datePickerListener.fragment.meetInfo != null
                ? datePickerListener.fragment.meetInfo.getStartDate().getTime() : 0L;
        datePickerListener.fragment.showStartTime(datePickerListener.calendar.getTimeInMillis());
        if (datePickerListener.fragment.meetInfo != null) {
            datePickerListener.fragment.meetInfo.setStartDate(datePickerListener.calendar.getTime());
        }
        // The end keeps the previous length; for example, a start picked at 10:00 with 30 minutes
        // of durationMillis gives an end of 10:30.
        long endTime = datePickerListener.calendar.getTimeInMillis() + datePickerListener.fragment.durationMillis;
        datePickerListener.fragment.showEndTime(endTime);
        if (datePickerListener.fragment.meetInfo != null) {
            datePickerListener.fragment.meetInfo.setEndDate(new Date(endTime));
        }
        // Repeat days depend on the start day, so they are recomputed only when the day changes.
        if (datePickerListener.fragment.meetInfo != null
                && !DateFormatter.isSameDay(datePickerListener.fragment.meetInfo.getStartDate().getTime(), oldStartTime)) {
            datePickerListener.fragment.refreshRepeatInfo();
        }
    }

    TimePickerListener(DatePickerListener datePickerListener) {
        this.datePickerListener = datePickerListener;
    }
}
