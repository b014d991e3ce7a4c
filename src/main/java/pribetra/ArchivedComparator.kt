/*
 * Orders users so active ones come before inactive ones. Within each group, the later display time
 * from BoardMeetUtil comes first, and equal status and time compare as equal.
 */
package pribetra

import app.model.UserBinder
import app.util4.BoardMeetUtil

class ArchivedComparator : Comparator<UserBinder> {
    override fun compare(o1: UserBinder, o2: UserBinder): Int {
        var ia1 = o1.isInactive
        var ia2 = o2.isInactive
        if (ia1 && !ia2) {
            return 1
        }

        if (!ia1 && ia2) {
            return -1
        }

        val time1 = BoardMeetUtil.getDisplayTime(o1)
        val time2 = BoardMeetUtil.getDisplayTime(o2)
        if (time1 < time2) {
            return 1
        } else if (time1 > time2) {
            return -1
        } else {
            return 0
        }
    }
}
