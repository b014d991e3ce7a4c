/*
 * Holds a start and end time pair plus an invalidState marker; equality and hashing use only the
 * two times, and clone copies all three fields.
 */
package app.availability

class TimeSlot(var startTime: String, var endTime: String, var invalidState: Int = 0): Cloneable {

    /**
     * Builds a new instance instead of calling super.clone; the String fields are immutable, so
     * the copies share them without being tied together.
     */
    public override fun clone(): TimeSlot {
        return TimeSlot(startTime, endTime, invalidState)
    }

    override fun equals(other: Any?): Boolean {
        if(other is TimeSlot) {
            // For example, TimeSlot("09:00", "10:00", 1) equals TimeSlot("09:00", "10:00", 0),
            // because invalidState is not compared.
            if(this.startTime == other.startTime && this.endTime == other.endTime ) {
                return true
            }
            return super.equals(other)
        }
        return false
    }

    /**
     * Like equality, the hash leaves out invalidState.
     */
    override fun hashCode(): Int {
        var result = startTime.hashCode()
        result = 31 * result + endTime.hashCode()
        return result
    }

    override fun toString(): String {
        return "TimeSlot(startTime=$startTime, endTime=$endTime, invalidState=$invalidState)"
    }
}
