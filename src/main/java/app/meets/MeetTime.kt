package app.meets

import app.model.UserBoard
import app.model.UserBinder
import app.util4.BoardMeetUtil
import app.util4.DateFormatter
import java.util.Calendar

/**
 * The meet's start time is compared with the given instant by calendar day only, so the time of
 * day is ignored.
 */
fun UserBoard.isOnDay(dayInMillis: Long): Boolean {
    return DateFormatter.isSameDay(BoardMeetUtil.getStartTime(toUserBinder()), dayInMillis)
}

/**
 * The calendar is built in the default time zone and locale.
 */
fun UserBoard.getStartCalendar(): Calendar {
    val c = Calendar.getInstance()
    c.timeInMillis = BoardMeetUtil.getStartTime(toUserBinder())
    return c
}

/**
 * The meet as a user board: the same object when it is one, else a user board read from the same
 * object and item ids.
 */
internal fun UserBoard.toUserBinder(): UserBinder = this as? UserBinder ?: UserBinder(objectId, itemId)
