/*
 * Handles a picked start day: moves the calendar shared with showStartDatePicker to that day and
 * opens a time picker. Its TimePickerCallback holds this object and writes the final start and end
 * into the fragment.
 */
package com.belrazo.mepsdk.calendar;

import android.os.Build;
import android.text.format.DateUtils;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

import app.res.ColorRes;
import app.util4.TimeSetListenerProxy;

import theme.ThemeUtils;

class DatePickerCallback implements
        DatePickerDialog.OnDateSetListener {
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Only year, month and day change; hour and minute stay at the current start and seed the
        // time picker.
        calendar.set(year, monthOfYear, dayOfMonth);
        TimePickerDialog dialog =
                TimePickerDialog.newInstance(
                                TimeSetListenerProxy.createProxy(
                                        new TimePickerCallback(this)),
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        false);
        dialog.enableSeconds(false);
        // Hours step by one and minutes by five.
        dialog.setTimeInterval(1, 5);
        dialog.setAccentColor(ThemeUtils.getThemeColor(fragment.getContext(), ColorRes.accent, 0));
        Calendar now = Calendar.getInstance(fragment.timeZone.getTimeZone());

        // Today's times before now cannot be picked.
        if (DateUtils.isToday(calendar.getTimeInMillis())) {
            dialog.setMinTime(now.get(Calendar.HOUR_OF_DAY),
                    now.get(Calendar.MINUTE),
                    now.get(Calendar.SECOND));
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

    DatePickerCallback(AbsSchedulerFragment fragment, Calendar calendar) {
        this.fragment = fragment;
        this.calendar = calendar;
    }

    /**
     * Package-private so TimePickerCallback can reach them through its parent reference.
     */
    final AbsSchedulerFragment fragment;
    final Calendar calendar;
}
