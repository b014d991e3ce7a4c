/*
 * Fetches busy-time slots for a set of users and turns them into per-day MrAvailability groups.
 * queryBusyTime launches a coroutine in the caller's scope, picks a timezone and hands the request
 * to MeetingRequestClient. Its success callback runs buildAvailability before reaching the
 * caller's onSuccess, while failures pass straight through.
 */
package app.fenvaria

import integration.MeetingRequestClient
import app.model.docs.MrTimeSlotData
import app.sync.SessionManager
import app.util2.StringUtil
import app.util5.TimeZoneUtils
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * Shared day-key formatter; buildAvailability resets its timezone to the default zone before each
 * format.
 */
private val dateFormat = SimpleDateFormat("yyyyMMdd")

/**
 * Build MrAvailability list from time slot data, grouping the slots by date
 */
private fun buildAvailability(mrTimeSlotData: MrTimeSlotData): List<MrAvailability> {
    val mrAvailability = ArrayList<MrAvailability>()

    // A null data or timeSlots gives an empty list. Slots are grouped by runs of consecutive equal
    // dates, so a date that reappears after a different one forms a separate entry.
    mrTimeSlotData.data?.timeSlots?.let { timeSlots ->
        var formatTime = SimpleDateFormat("HHmmss")
        var lastDate = ""
        var slots = ArrayList<String>()

        // An empty lastDate means no group has started yet, so the first pushSlots call adds
        // nothing.
        val hasSlots: () -> Boolean = { lastDate.isNotEmpty() }
        val pushSlots: () -> Unit = {
            if (hasSlots() && !slots.isEmpty()) {
                mrAvailability.add(MrAvailability(lastDate, slots, TimeZoneUtils.getDefaultZoneId()))
            }
        }

        for (timeSlot in timeSlots) {
            dateFormat.timeZone = TimeZone.getTimeZone(TimeZoneUtils.getDefaultZoneId())
            // start_time is read as epoch milliseconds. For example, slots at 09:00 and 09:30 on
            // one day and at 10:00 the next give two entries, the first holding 090000 and 093000.
            val date = dateFormat.format(Date(timeSlot.start_time))
            if (lastDate != date) {
                // Push last date's time slots before building a new group
                pushSlots()

                slots = ArrayList()
                lastDate = date
            }

            formatTime.timeZone = TimeZone.getTimeZone(TimeZoneUtils.getDefaultZoneId())
            slots.add(formatTime.format(Date(timeSlot.start_time)))
        }

        // Push last date's time slots if any
        pushSlots()
    }

    Log.d("FenvaRiaUtil", "mrAvailability=$mrAvailability")
    return mrAvailability
}

/**
 * Query busy time of the given users and report their availability.
 */
fun queryBusyTime(
    viewModelScope: CoroutineScope,
    userIds: List<String>,
    startTime: Long,
    endTime: Long,
    duration: Long,
    onSuccess: (List<MrAvailability>) -> Unit,
    onFailure: (Int, String) -> Unit
) {
    Log.d("FenvaRiaUtil", "queryBusyTime: ")

    viewModelScope.launch {
        val groupManager = SessionManager.getInstance().messageCache
        // When StringUtil.isEmpty reports the group timezone as empty, the default zone id is sent
        // instead; buildAvailability still groups by the default zone either way.
        val timezone = groupManager.group.timezone.let { elem ->
            if (StringUtil.isEmpty(elem)) TimeZoneUtils.getDefaultZoneId() else elem
        }

        // The outcome arrives only through these callbacks, with success converted by
        // buildAvailability first.
        MeetingRequestClient.queryBusyTime(
            viewModelScope = viewModelScope,
            ids = userIds,
            startTimestamp = startTime,
            endTimestamp = endTime,
            duration = duration,
            timezone = timezone,
            onSuccess = { timeSlotData -> onSuccess(buildAvailability(timeSlotData)) },
            onFailure = onFailure
        )
    }
}
