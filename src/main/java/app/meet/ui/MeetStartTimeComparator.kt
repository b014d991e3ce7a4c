package app.meet.ui

import app.model.UserBinder
import app.util4.BinderUtil2

class MeetStartTimeComparator internal constructor() : Comparator<UserBinder> {
    override fun compare(lhs: UserBinder, rhs: UserBinder): Int {
        val lts = BinderUtil2.getSortTime(lhs)
        val rts = BinderUtil2.getSortTime(rhs)
        // Orders by sort time, earliest first. Equal times return 0, so a stable sort keeps their
        // input order.
        return if (lts == rts) {
            0
        } else {
            if (lts - rts > 0) {
                1
            } else {
                -1
            }
        }
    }

}
