/*
 * Holds availability settings mapped by Gson from JSON: a buffer time, a timezone, and weekday and
 * special-day lists of WeekdaysTimeSlot. Both classes define value equality over their fields,
 * with list comparison relying on WeekdaysTimeSlot.equals element by element.
 */
package app.availability

import com.google.gson.annotations.SerializedName

class FenvaRiaAvailabilityData(
    @SerializedName("meeting_buffer_time")
    var bufferTime: Long = 0,
    @SerializedName("timezone")
    var timezone: String? = null,
    @SerializedName("weekdays")
    var weekdays: List<WeekdaysTimeSlot>? = null,
    @SerializedName("special_days")
    var specialDays: List<WeekdaysTimeSlot>? = null
) {

    /**
     * True when all four fields match; otherwise it falls back to super.equals, which is reference
     * identity.
     */
    override fun equals(other: Any?): Boolean {
        if(other is FenvaRiaAvailabilityData) {
            if(this.bufferTime == other.bufferTime
                && timezone == other.timezone
                && weekdays == other.weekdays
                && specialDays == other.specialDays) {
                return true
            }

            return super.equals(other)
        }
        return false
    }

    /**
     * Standard 31-multiplier combination over the same four fields equals compares, with a null
     * field adding 0.
     */
    override fun hashCode(): Int {
        var result = bufferTime.hashCode()
        result = 31 * result + (timezone?.hashCode() ?: 0)
        result = 31 * result + (weekdays?.hashCode() ?: 0)
        result = 31 * result + (specialDays?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "FenvaRiaAvailabilityData(bufferTime=$bufferTime, timezone=$timezone, weekdays=$weekdays, specialDays=$specialDays)"
    }

    /**
     * Field names match the JSON keys; every field is nullable, so a key missing from the JSON
     * leaves null.
     */
    class WeekdaysTimeSlot(
        @SerializedName("day_of_week")
        val day_of_week: Int? = null,
        @SerializedName("date")
        val date : String? = null,
        @SerializedName("start_time")
        val start_time: String? = null,
        @SerializedName("end_time")
        val end_time: String? = null,
        @SerializedName("is_close")
        val is_close: Boolean? = null
    ) {

        // Null and empty text values are treated as equal.
        override fun equals(other: Any?): Boolean {
            if(other is WeekdaysTimeSlot) {
                // For example, date null against date "" counts as a match, while day_of_week and
                // is_close must be strictly equal, so null and false differ.
                if(this.day_of_week == other.day_of_week
                    && (date.isNullOrEmpty() && other.date.isNullOrEmpty() || date == other.date)
                    && (start_time.isNullOrEmpty() && other.start_time.isNullOrEmpty() || start_time == other.start_time)
                    && (end_time.isNullOrEmpty() && other.end_time.isNullOrEmpty() || end_time == other.end_time)
                    && is_close == other.is_close) {
                    return true
                }
                return super.equals(other)
            }
            return false
        }

        /**
         * Hashes the raw values, so a null text field adds 0 while "" adds the empty string's
         * hash.
         */
        override fun hashCode(): Int {
            var result = day_of_week?.hashCode() ?: 0
            result = 31 * result + (date?.hashCode() ?: 0)
            result = 31 * result + (start_time?.hashCode() ?: 0)
            result = 31 * result + (end_time?.hashCode() ?: 0)
            result = 31 * result + (is_close?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "WeekdaysTimeSlot(day_of_week=$day_of_week, date=$date, start_time=$start_time, end_time=$end_time, is_close=$is_close)"
        }
    }
}
