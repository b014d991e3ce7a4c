/*
 * Response model carrying an optional list of time slots.
 */
package app.model.docs

import com.google.gson.annotations.SerializedName

data class MrTimeSlotData(
    @SerializedName("data") val data: Data? = null
) : RespCode() {

    data class Data(
        @SerializedName("timeslots") val timeSlots: List<TimeSlot>? = null
    )

    /**
     * Each slot gives its start and end as Long numbers.
     */
    data class TimeSlot(
        @SerializedName("start_time") val start_time: Long,
        @SerializedName("end_time") val end_time: Long
    )
}
