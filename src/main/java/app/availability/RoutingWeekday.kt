/*
 * Holds the routing hours for one weekday, either closed or open with a mutable slot list, and
 * gives it value equality and a slot-by-slot copy. As with special days, closed weekdays compare
 * and hash without their slots.
 */
package app.availability

class RoutingWeekday(
    val dayOfWeek: Int,
    var slots: MutableList<TimeSlot>?,
    @get:JvmName("isClose")
    var isClose: Boolean,
) : Cloneable {
    /**
     * Each slot is cloned into a new list, so edits to the copy's slots don't reach the original.
     * A null or empty slot list comes out as null.
     */
    public override fun clone(): RoutingWeekday {
        val copiedSlots = slots
            ?.takeIf { it.isNotEmpty() }
            ?.map { it.clone() }
            ?.toMutableList()

        return RoutingWeekday(dayOfWeek, copiedSlots, isClose)
    }

    override fun equals(other: Any?): Boolean {
        if (other == null || other !is RoutingWeekday) {
            return false
        }
        // A closed weekday ignores slots when compared, and hashCode leaves them out as well.
        if (isClose) {
            if (dayOfWeek == other.dayOfWeek && isClose == other.isClose) {
                return true
            }
        } else {
            if (dayOfWeek == other.dayOfWeek && slots == other.slots && isClose == other.isClose) {
                return true
            }
        }
        // Falls back to identity comparison from Any.
        return super.equals(other)
    }

    override fun hashCode(): Int {
        var result = dayOfWeek
        result = 31 * result + (if (isClose) 0 else slots?.hashCode() ?: 0)
        result = 31 * result + (if (isClose) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "RoutingWeekday(dayOfWeek=$dayOfWeek, slots=$slots, isClose=$isClose)"
    }
}
