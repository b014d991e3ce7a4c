package app.timeline.filter

/**
 * Stores an update's source type and a count. Any assignment to updateType, even of the same
 * value, resets updateCount to zero.
 */
class UpdateBy {

    companion object {
        const val BY_UNKNOWN = 0
        const val BY_USER = 2
    }

    var updateType: Int = BY_UNKNOWN
        set(value) {
            field = value
            updateCount = 0
        }
    var updateCount: Int = 0
}
