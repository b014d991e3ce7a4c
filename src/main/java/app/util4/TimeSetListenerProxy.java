package app.util4;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

/**
 * Hands the time picked in a time picker dialog to a callback that takes only the time.
 */
public class TimeSetListenerProxy {

    public interface TimeSetCallback {
        void onTimeSet(int hour, int minute, int second);
    }

    public static TimePickerDialog.OnTimeSetListener createProxy(TimeSetCallback callback) {
        return (view, hour, minute, second) -> callback.onTimeSet(hour, minute, second);
    }
}
