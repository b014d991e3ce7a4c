/*
 * Finishes the start-time pick: sets hour and minute on the shared calendar, stores it as the
 * start, then sets the end one hour later. The repeat rule is refreshed when the start moves to
 * another day.
 */
package com.belrazo.mepsdk.calendar;

import java.util.Calendar;

import app.util4.DateFormatter;
import app.util4.TimeSetListenerProxy;

class TimePickerCallback implements TimeSetListenerProxy.TimeSetCallback {
    @Override
    public void onTimeSet(int hour, int minute, int second) {
        parent.calendar.set(Calendar.HOUR_OF_DAY, hour);
        parent.calendar.set(Calendar.MINUTE, minute);

        // The old start is read before it is overwritten, for the day comparison below.
        long startDate = parent.fragment.mMeetInfo.getStartDate().getTime();
        parent.fragment.setMeetStartTime(parent.calendar.getTimeInMillis());

        if (parent.fragment.mMeetInfo != null) {
            parent.fragment.mMeetInfo.setStartDate(parent.calendar.getTime());
        }
        // The calendar now holds the end. Example: a 23:30 start gives an end of 00:30 on the next
        // day.
        parent.calendar.add(Calendar.HOUR_OF_DAY, 1);
        parent.fragment.setMeetEndTime(parent.calendar.getTimeInMillis());
        if (parent.fragment.mMeetInfo != null) {
            parent.fragment.mMeetInfo.setEndDate(parent.calendar.getTime());
        }

        if (!DateFormatter.isSameDay(
                parent.fragment.mMeetInfo.getStartDate().getTime(), startDate)) {
            parent.fragment.refreshRepeatRule();
        }
    }

    TimePickerCallback(DatePickerCallback parent) {
        this.parent = parent;
    }

    final DatePickerCallback parent;
}
