/*
 * Finishes the end-time pick: sets hour and minute on the parent's calendar, shows the result in
 * the end row and stores it as mMeetInfo's end date. The picker's seconds are ignored.
 */
package com.belrazo.mepsdk.calendar;

import java.util.Calendar;

import app.util4.TimeSetListenerProxy;

class EndTimePickerCallback implements TimeSetListenerProxy.TimeSetCallback {
    @Override
    public void onTimeSet(int hour, int minute, int second) {
        parent.calendar.set(Calendar.HOUR_OF_DAY, hour);
        parent.calendar.set(Calendar.MINUTE, minute);

        parent.fragment.setMeetEndTime(parent.calendar.getTimeInMillis());
        if (parent.fragment.mMeetInfo != null) {
            parent.fragment.mMeetInfo.setEndDate(parent.calendar.getTime());
        }
    }

    EndTimePickerCallback(EndDatePickerCallback parent) {
        this.parent = parent;
    }

    final EndDatePickerCallback parent;
}
