/*
 * Shows a two-step reminder picker: a date dialog whose choice opens a time dialog, with both
 * picks written into one shared Calendar whose final millisecond value goes to the caller's
 * ReminderCallback. Dates before today cannot be chosen, and when the chosen day is today, times
 * before the current moment are blocked too. Both dialogs take the theme's primary color as accent
 * and, from Android Q on, follow the system dark mode.
 */
package app.todo.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.fragment.app.Fragment;

import theme.ThemeUtils;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import app.res.ColorRes;
import todo2.CustomButtonDialog;
import app.util4.TimeSetListenerProxy;

import java.util.Calendar;
import java.util.Date;

public class ReminderDialogs {

    /**
     * The Calendar starts at startTime when it is positive, otherwise at the current moment, and
     * the date dialog opens on its year, month and day. Only a positive startTime adds the
     * showCustomButton argument; the button listener is attached in every case.
     */
    public static void showReminderPicker(final Context context, final Fragment fragment, long startTime, String tag, CustomButtonDialog.OnCustomButtonListener listener, final ReminderCallback callback) {
        final CustomButtonDialog datePicker = new CustomButtonDialog();
        final Calendar calendar = Calendar.getInstance();
        if (startTime > 0) {
            calendar.setTimeInMillis(startTime);
            Bundle bundle = new Bundle();
            bundle.putBoolean("showCustomButton", true);
            datePicker.setArguments(bundle);
        }
        datePicker.setListener(listener);
        datePicker.initialize(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
                // Only year, month and day change here, so the hour and minute left from startTime
                // or from now become the time dialog's initial selection.
                calendar.set(year, monthOfYear, dayOfMonth);
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(TimeSetListenerProxy.createProxy(new TimeSetListenerProxy.TimeSetCallback() {
                    @Override
                    public void onTimeSet(int hour, int minute, int second) {
                        // Hour and minute are written into the Calendar that already holds the
                        // chosen date, so the reported value is that day at that time; a null
                        // callback means the pick is not reported.
                        calendar.set(11, hour);
                        calendar.set(12, minute);
                        if (callback != null)
                        callback.onReminderTime(calendar.getTimeInMillis());
                    }
                }), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                timePickerDialog.enableSeconds(false);
                // Offers every hour and minutes in steps of five.
                timePickerDialog.setTimeInterval(1, 5);
                Calendar now = Calendar.getInstance();
                // Tests the chosen date: if it is today and the clock reads 14:37, nothing before
                // 14:37 can be picked; any later day allows times from midnight.
                if (DateUtils.isToday(calendar.getTimeInMillis())){
                    timePickerDialog.setMinTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
                } else {
                    timePickerDialog.setMinTime(0, 0, 0);
                }
                timePickerDialog.setAccentColor(ThemeUtils.getThemeColor(context, ColorRes.colorPrimary, 0));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    timePickerDialog.setThemeDark(AndroidUtils.isDarkMode(context));
                }
                AndroidUtils.showTimePicker(fragment, timePickerDialog, "REMIND_TIME_PICKER_DLG");
            }

            public void Ab(DatePickerDialog datePickerDialog, Calendar calendar) {

            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(new Date());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            datePicker.setThemeDark(AndroidUtils.isDarkMode(context));
        }
        // calendar2 holds the current moment, which keeps past dates out of the date dialog.
        datePicker.setMinDate(calendar2);
        datePicker.setAccentColor(ThemeUtils.getThemeColor(context, ColorRes.colorPrimary, 0));
        // The date dialog is shown under the caller's tag, while the time dialog always uses the
        // fixed REMIND_TIME_PICKER_DLG tag.
        AndroidUtils.showDatePicker(fragment, datePicker, tag);
    }

    public interface ReminderCallback {
        void onReminderTime(long time);
    }
}
