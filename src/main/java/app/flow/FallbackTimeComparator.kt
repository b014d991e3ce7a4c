/*
 * Breaks ties left by the wrapped comparator using the workflow's lastModifiedTime, newest first,
 * and uses createdTime when that time is 0. Binders with no time sort last. Example: modified 500
 * against modified 0 with created 800 compares 800 with 500, so the second binder comes first.
 */
package app.flow

import app.model.UserBinder

class FallbackTimeComparator(private val comparator: Comparator<UserBinder>) : Comparator<UserBinder> {
    override fun compare(o1: UserBinder, o2: UserBinder): Int {
        var result = comparator.compare(o1, o2)
        if (result == 0) {
            var timeInMilliseconds1: Long? = o2.workflow?.lastModifiedTime
            if (timeInMilliseconds1 == 0L) {
                timeInMilliseconds1 = o2.workflow?.createdTime
            }
            var timeInMilliseconds2: Long? = o1.workflow?.lastModifiedTime
            if (timeInMilliseconds2 == 0L) {
                timeInMilliseconds2 = o1.workflow?.createdTime
            }
            result = compareValues(timeInMilliseconds1, timeInMilliseconds2)
        }
        return result
    }
}
