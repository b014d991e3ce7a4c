/*
 * Holds one special day or date range for routing availability, either closed or open with time
 * slots, and defines value equality over it. equals and hashCode both skip slots when the day is
 * closed, so the two stay consistent.
 */
package app.availability

class RoutingSpecialDay(
    var startDate: String,
    var endDate: String?,
    var slots: List<TimeSlot>?,
    @get:JvmName("isClose")
    var isClose: Boolean,
) {
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is RoutingSpecialDay) {
            return false
        }
        // A closed day has no hours, so its slots are not compared, nor hashed in hashCode.
        if (isClose) {
            if (startDate == other.startDate && endDate == other.endDate && isClose == other.isClose) {
                return true
            }
        } else {
            if (startDate == other.startDate && endDate == other.endDate && slots == other.slots && isClose == other.isClose) {
                return true
            }
        }
        // When the field checks fail, this falls back to Any.equals, which compares identity.
        return super.equals(other)
    }

    override fun hashCode(): Int {
        var result = startDate.hashCode()
        result = 31 * result + (endDate?.hashCode() ?: 0)
        // Closed days add 0 for slots and 1 for the flag. So two closed days with the same dates
        // but different slots hash alike, matching equals.
        result = 31 * result + (if (isClose) 0 else slots?.hashCode() ?: 0)
        result = 31 * result + (if (isClose) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "RoutingSpecialDay(startDate=$startDate, endDate=$endDate, slots=$slots, isClose=$isClose)"
    }
}
