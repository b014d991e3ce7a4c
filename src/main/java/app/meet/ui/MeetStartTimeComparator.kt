/*
 * Sorts UserBinder values in ascending order of the sort time that BoardMeetUtil gives for each
 * one.
 */
package app.meet.ui

import app.model.UserBinder
import app.util4.BoardMeetUtil

class MeetStartTimeComparator internal constructor() : Comparator<UserBinder> {
    override fun compare(lhs: UserBinder, rhs: UserBinder): Int {
        val lts = BoardMeetUtil.getSortTime(lhs)
        val rts = BoardMeetUtil.getSortTime(rhs)
        return if (lts == rts) {
            0
        } else {
            // Only the sign of the difference is used. For example, 500 against 300 gives 200, so
            // the method returns 1 and lhs sorts after rhs.
            if (lts - rts > 0) {
                1
            } else {
                -1
            }
        }
    }

}
