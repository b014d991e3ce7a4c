package app.meets

import app.model.Binder2
import app.model.UserBinder
import app.util4.BinderUtil2
import app.util4.DateFormatter
import java.util.Calendar

/**
 * The meet's start time is compared with the given instant by calendar day only, so the time of
 * day is ignored.
 */
fun Binder2.isOnDay(dayInMillis: Long): Boolean {
    return DateFormatter.isSameDay(BinderUtil2.getStartTime(toUserBinder()), dayInMillis)
}

/**
 * The calendar is built in the default time zone and locale.
 */
fun Binder2.getStartCalendar(): Calendar {
    val c = Calendar.getInstance()
    c.timeInMillis = BinderUtil2.getStartTime(toUserBinder())
    return c
}

/**
 * The meet as a user board: the same object when it is one, else a user board read from the same
 * object and item ids.
 */
internal fun Binder2.toUserBinder(): UserBinder = this as? UserBinder ?: UserBinder(objectId, itemId)
