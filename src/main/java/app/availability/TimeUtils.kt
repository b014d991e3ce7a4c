/*
 * Converts between compact "HHmmss" time strings, epoch milliseconds and display text. Display
 * uses "HH:mm" when AndroidUtils.getTimeFormat reports 128 and "h:mm a" otherwise.
 */
package app.availability

import app.kit.ApplicationDelegate
import com.belrazo.binder.ui.util.AndroidUtils
import java.text.SimpleDateFormat
import java.util.Calendar

fun formatTimeSlot(timeSlot: String): String {
    // For example "143000" shows as "14:30" or "2:30 PM", and unparseable input throws
    // ParseException.
    val date = SimpleDateFormat("HHmmss").parse(timeSlot)
    val format =
        SimpleDateFormat(if (AndroidUtils.getTimeFormat(ApplicationDelegate.getContext()) == 128) "HH:mm" else "h:mm a")
    return format.format(date.time)
}

fun formatTime(time: Long): String {
    val format =
        SimpleDateFormat(if (AndroidUtils.getTimeFormat(ApplicationDelegate.getContext()) == 128) "HH:mm" else "h:mm a")
    return format.format(time)
}

fun formatTimeCompact(time: Long): String {
    return SimpleDateFormat("HHmmss").format(time)
}

fun parseTimeToCalendar(time: String): Calendar {
    val timeSlot = SimpleDateFormat("HHmmss").parse(time)
    // Only time fields come from the string, so the calendar's date is the epoch day.
    val calendar = Calendar.getInstance()
    calendar.time = timeSlot
    return calendar
}
