/*
 * Orders user binders by workflow lastUsedTime, newest first; binders without a time sort last.
 */
package app.flow

import app.model.UserBinder

class PrimaryTimeComparator : Comparator<UserBinder> {
    override fun compare(o1: UserBinder, o2: UserBinder): Int {
        return compareValues(
            o2.workflow?.lastUsedTime,
            o1.workflow?.lastUsedTime
        )
    }
}
