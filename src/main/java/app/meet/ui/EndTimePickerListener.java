/*
 * Completes the end-time pick. It applies the chosen hour and minute to the Calendar held by
 * EndDatePickerListener, shows the result, and stores it as the meet end while recomputing the
 * fragment's durationMillis as end minus start.
 */
package app.meet.ui;

import java.util.Calendar;

import app.util4.TimeSetListenerProxy;

class EndTimePickerListener implements TimeSetListenerProxy.TimeSetCallback {
    final EndDatePickerListener endDatePickerListener;

    @Override
    public void onTimeSet(int hour, int minute, int second) {
        endDatePickerListener.calendar.set(Calendar.HOUR_OF_DAY, hour);
        endDatePickerListener.calendar.set(Calendar.MINUTE, minute);
        endDatePickerListener.fragment.showEndTime(endDatePickerListener.calendar.getTimeInMillis());
        // TimePickerListener later adds durationMillis to a new start. For example, an end of
        // 15:00 with a 14:00 start keeps a one-hour span when the start moves.
        if (endDatePickerListener.fragment.meetInfo != null) {
            endDatePickerListener.fragment.durationMillis = endDatePickerListener.calendar.getTimeInMillis() - endDatePickerListener.fragment.meetInfo.getStartDate().getTime();
            endDatePickerListener.fragment.meetInfo.setEndDate(endDatePickerListener.calendar.getTime());
        }
    }

    EndTimePickerListener(EndDatePickerListener endDatePickerListener) {
        this.endDatePickerListener = endDatePickerListener;
    }
}
