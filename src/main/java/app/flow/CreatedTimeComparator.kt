package app.flow

import app.model.UserBinder

/**
 * Sorts the user binders in descending order of created time when the wrapped comparator
 * finds them equal.
 */
class CreatedTimeComparator(private val comparator: Comparator<UserBinder>) : Comparator<UserBinder> {
    override fun compare(o1: UserBinder, o2: UserBinder): Int {
        var result = comparator.compare(o1, o2)
        if (result == 0) {
            // Arguments are swapped to sort descending.
            result = compareValues(
                o2.workflow?.createdTime,
                o1.workflow?.createdTime
            )
        }
        return result
    }
}
