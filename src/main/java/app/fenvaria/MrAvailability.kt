/*
 * Holds one day of available slots, with date as yyyyMMdd and each slot as HHmmss, both read in
 * the given timezone. formatTime joins the date and a slot, parses them in that zone, and prints
 * the result in the device default zone. equals and hashCode use only date, slots and timezone.
 */
package app.fenvaria

import app.kit.ApplicationDelegate
import app.time.DateUtils
import com.belrazo.binder.ui.util.AndroidUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class MrAvailability(
    val date: String,
    val slots: List<String>,
    val timezone: String
) {
    private val timeParser = SimpleDateFormat("yyyyMMddHHmmss").also {
        it.timeZone = TimeZone.getTimeZone(timezone)
    }

    // 128 stands for the 24-hour clock
    private val localTimeFormatter =
        SimpleDateFormat(
            if (AndroidUtils.getTimeFormat(ApplicationDelegate.getContext()) == 128)
                "HH:mm"
            else
                "h:mm a"
        )

    /**
     * Parsed lazily with the default zone rather than timezone, so it is midnight in the device's
     * zone.
     */
    val toLocalDate: Date by lazy {
        SimpleDateFormat("yyyyMMdd").parse(date)
    }

    /**
     * UI selection state, left out of equals and hashCode.
     */
    var selected = false

    /**
     * For a slot 143000, date plus slot is parsed in timezone and shown as 14:30 or 2:30 PM when
     * the device zone matches.
     */
    fun formatTime(slot: String): String {
        timeParser.parse(date + slot).also {
            return localTimeFormatter.format(it)
        }
    }

    fun isSameDay(c: Calendar): Boolean =
        DateUtils.isSameDay(c.time, toLocalDate)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MrAvailability) return false

        if (date != other.date) return false
        if (slots != other.slots) return false
        if (timezone != other.timezone) return false

        return true
    }

    override fun hashCode(): Int {
        var result = date.hashCode()
        result = 31 * result + slots.hashCode()
        result = 31 * result + timezone.hashCode()
        return result
    }

    override fun toString(): String {
        return "MrAvailability(date='$date', slots=$slots, timezone='$timezone')"
    }
}
