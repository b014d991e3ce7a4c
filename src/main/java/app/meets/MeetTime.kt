package app.meets

import app.model.Binder2
import app.util4.BinderUtil2
import app.util4.DateFormatter
import java.util.Calendar

/**
 * The meet's start time is compared with the given instant by calendar day only, so the time of
 * day is ignored.
 */
fun Binder2.isOnDay(dayInMillis: Long): Boolean {
    return DateFormatter.isSameDay(BinderUtil2.getStartTime(this), dayInMillis)
}

/**
 * The calendar is built in the default time zone and locale.
 */
fun Binder2.getStartCalendar(): Calendar {
    val c = Calendar.getInstance()
    c.timeInMillis = BinderUtil2.getStartTime(this)
    return c
}
