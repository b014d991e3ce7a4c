/*
 * Counterpart of DatePickerCallback for the end: sets the picked day on the calendar from
 * showEndDatePicker and opens a time picker whose EndTimePickerCallback stores the end. It reads
 * the fragment's timeZone and mMeetInfo start, so initMeetInfo must have run.
 */
package com.belrazo.mepsdk.calendar;

import android.os.Build;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

import app.res.ColorRes;
import app.util4.DateFormatter;
import app.util4.TimeSetListenerProxy;

import theme.ThemeUtils;

class EndDatePickerCallback implements
        DatePickerDialog.OnDateSetListener {
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Hour and minute stay at the current end and seed the time picker.
        calendar.set(year, monthOfYear, dayOfMonth);
        // Launch time picker dialog
        TimePickerDialog dialog =
                TimePickerDialog.newInstance(
                                TimeSetListenerProxy.createProxy(
                                        new EndTimePickerCallback(this)),
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        false);
        dialog.enableSeconds(false);
        dialog.setTimeInterval(1, 5);
        // minTime holds the meeting's start in the meeting zone.
        Calendar minTime = Calendar.getInstance(fragment.timeZone.getTimeZone());
        minTime.setTimeInMillis(fragment.mMeetInfo.getStartDate().getTime());
        dialog.setAccentColor(ThemeUtils.getThemeColor(fragment.getContext(), ColorRes.accent, 0));
        // Set the min time if the selected date is same as start date.
        if (DateFormatter.isSameDay(fragment.mMeetInfo.getStartDate().getTime(), calendar.getTimeInMillis())) {
            dialog.setMinTime(minTime.get(Calendar.HOUR_OF_DAY),
                    minTime.get(Calendar.MINUTE),
                    minTime.get(Calendar.SECOND));
        } else {
            dialog.setMinTime(0, 0, 0);
        }
        if (Build.VERSION.SDK_INT >= 29) {
            dialog.setThemeDark(AndroidUtils.isDarkMode(fragment.getContext()));
        }
        AndroidUtils.showTimePicker(fragment, dialog, "Timepickerdialog");
    }

    public void Ab(DatePickerDialog view, Calendar calendar) {

    }

    EndDatePickerCallback(AbsSchedulerFragment fragment, Calendar calendar) {
        this.fragment = fragment;
        this.calendar = calendar;
    }

    /**
     * Package-private so EndTimePickerCallback can reach them through its parent reference.
     */
    final AbsSchedulerFragment fragment;
    final Calendar calendar;
}
