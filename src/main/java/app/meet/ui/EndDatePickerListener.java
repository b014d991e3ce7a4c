/*
 * Mirrors the start-date flow for the meet end. The picked day goes into the Calendar shared with
 * the fragment's end-date dialog, and a time picker opens whose callback, EndTimePickerListener,
 * reads that Calendar back. The earliest selectable time depends on whether the picked day is the
 * meet's start day.
 */
package app.meet.ui;

import android.os.Build;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

import app.res.ColorRes;
import app.util4.DateFormatter;
import app.util4.TimeSetListenerProxy;
import theme.ThemeUtils;

class EndDatePickerListener implements DatePickerDialog.OnDateSetListener {
    final Calendar calendar;

    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int day) {
        calendar.set(year, month, day);
        TimePickerDialog tpd = TimePickerDialog.newInstance(TimeSetListenerProxy.createProxy(new EndTimePickerListener(this)), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        tpd.enableSeconds(false);
        tpd.setTimeInterval(1, 5);
        Calendar baseTime = Calendar.getInstance(this.fragment.timeZone.getTimeZone());
        // baseTime holds the meet's start instant in the meet's time zone, so its hour and minute
        // are the start's clock time there.
        baseTime.setTimeInMillis(fragment.meetInfo.getStartDate().getTime());

        // On the start day, times before the start are blocked; for example, a 14:30 start gives a
        // minimum of 14:30:00. Any other day is open from midnight. DateFormatter.isSameDay
        // decides which case applies.
        if (DateFormatter.isSameDay(this.fragment.meetInfo.getStartDate().getTime(), calendar.getTimeInMillis())) {
            tpd.setMinTime(baseTime.get(Calendar.HOUR_OF_DAY), baseTime.get(Calendar.MINUTE), baseTime.get(Calendar.SECOND));
        } else {
            tpd.setMinTime(0, 0, 0);
        }
        tpd.setAccentColor(ThemeUtils.resolveColor(fragment.getContext(), ColorRes.m, 0));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            tpd.setThemeDark(AndroidUtils.isDarkMode(fragment.getContext()));
        AndroidUtils.showTimePicker(fragment, tpd, "Timepickerdialog");
    }

    public void Ab(DatePickerDialog view, Calendar active) {
    }

    final MeetFlowEditFragment fragment;

    EndDatePickerListener(MeetFlowEditFragment fragment, Calendar calendar) {
        this.fragment = fragment;
        this.calendar = calendar;
    }
}
