/*
 * Handles the start-date choice in the meet editor. It writes the picked day into a Calendar
 * shared with the fragment's date dialog, then opens a time picker whose callback, a
 * TimePickerListener wrapped by TimeSetListenerProxy, finishes the start. So the date set here and
 * the hour and minute set later end up in one value.
 */
package app.meet.ui;

import android.os.Build;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

import app.res.ColorRes;
import app.util4.TimeSetListenerProxy;
import app.util5.TimeUtils;
import theme.ThemeUtils;

class DatePickerListener implements DatePickerDialog.OnDateSetListener {
    /**
     * Read later by TimePickerListener. Until then it holds the day chosen here with the time of
     * day it started with.
     */
    final Calendar calendar;

    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int day) {
        // Only year, month and day change. The old time of day stays and seeds the time picker's
        // initial hour and minute.
        calendar.set(year, month, day);
        TimePickerDialog tpd = TimePickerDialog.newInstance(TimeSetListenerProxy.createProxy(new TimePickerListener(this)), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        tpd.enableSeconds(false);
        // The hour step is 1 and the minute step is 5, so minutes are offered in multiples of
        // five.
        tpd.setTimeInterval(1, 5);
        Calendar baseTime = Calendar.getInstance(this.fragment.timeZone.getTimeZone());
        baseTime.setTime(TimeUtils.roundToNextHalfHour(baseTime.getTime()));
        // For today, the earliest time is the next half hour in the meet zone. Any other day is
        // open from midnight. Today is taken from the clock in the meet zone.
        Calendar now = Calendar.getInstance(this.fragment.timeZone.getTimeZone());
        if (calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            tpd.setMinTime(baseTime.get(Calendar.HOUR_OF_DAY), baseTime.get(Calendar.MINUTE), baseTime.get(Calendar.SECOND));
        } else {
            tpd.setMinTime(0, 0, 0);
        }
        // The dark theme follows the system setting only on Android 10 and later. Older versions
        // keep the dialog's default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            tpd.setThemeDark(AndroidUtils.isDarkMode(fragment.getContext()));
        tpd.setAccentColor(ThemeUtils.resolveColor(fragment.getContext(), ColorRes.m, 0));
        AndroidUtils.showTimePicker(fragment, tpd, "Timepickerdialog");
    }

    public void Ab(DatePickerDialog view, Calendar active) {
    }

    final MeetFlowEditFragment fragment;

    DatePickerListener(MeetFlowEditFragment fragment, Calendar calendar) {
        this.fragment = fragment;
        this.calendar = calendar;
    }
}
