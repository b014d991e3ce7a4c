package app.availability

import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.calendar.TimeZoneItem
import app.calendar2.CalendarClient
import app.calendar2.GoogleAccount
import app.calendar2.OutlookAccount
import app.meet3.MyProfileInteractorImpl
import app.meet3.ResultListener
import app.model.docs.CalendarCredentials
import app.resource.LoadResult
import app.resource.LoadResult.LoadState
import app.util5.TimeZoneUtils
import com.belrazo.binder.ui.action.CommitStatus
import com.belrazo.util.Log
import com.google.gson.Gson
import com.talmelor.central.auth.AuthResult
import com.talmelor.central.auth.OAuthViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * The meeting-request availability shared by the screens of FenvaRiaAvailabilityActivity: the week
 * schedule, special days, buffer time and time zone (the user's busy-time setting), and the linked
 * Google and Outlook calendars.
 */
class FenvaRiaAvailabilityViewModel : ViewModel() {

    /** The committed week: one entry per day of week, 0 (Sunday) to 6 (Saturday). */
    @get:JvmName("weekdaysList")
    @set:JvmName("weekdaysList")
    var weekdays: MutableList<RoutingWeekday> = ArrayList()

    /** The working copy the week schedule edits until it is saved into [weekdays]. */
    var weekdaysSnapshot: MutableList<RoutingWeekday> = ArrayList()

    /** Posted when [weekdays] change. */
    val slotCount = MutableLiveData<Int>()

    /** Posted when the special days change. */
    val weekdayCount = MutableLiveData<Int>()

    val loginResult = MutableLiveData<LoadResult<Void>?>()
    val disconnectResult = MutableLiveData<LoadResult<Void>?>()

    private val commitStatus = MutableLiveData<CommitStatus>()
    private val specialDays: MutableList<RoutingSpecialDay> = ArrayList()
    private var specialDay: RoutingSpecialDay? = null
    private var durationMinutes: Long = 0
    private var timeZoneInfo: TimeZoneItem? = null
    private var savedData: FenvaRiaAvailabilityData? = null
    private val dateFormat = SimpleDateFormat("yyyyMMdd")

    fun getWeekdays(): MutableList<RoutingWeekday> = weekdays

    fun getSpecialDays(): MutableList<RoutingSpecialDay> = specialDays

    /** The special day the editor works on; null when a new one is being added. */
    fun getSpecialDay(): RoutingSpecialDay? = specialDay

    fun setSpecialDay(day: RoutingSpecialDay?) {
        specialDay = day
    }

    /** Puts an edited special day in place of [old] (or adds it when [old] is null). */
    fun saveSpecialDay(old: RoutingSpecialDay?, day: RoutingSpecialDay) {
        val index = if (old == null) -1 else specialDays.indexOf(old)
        if (index >= 0) {
            specialDays[index] = day
        } else {
            specialDays.add(day)
        }
        specialDays.sortBy { it.startDate }
        weekdayCount.value = specialDays.size
    }

    fun getDurationMinutes(): Long = durationMinutes

    fun setDurationMinutes(minutes: Long) {
        durationMinutes = minutes
    }

    fun getTimeZoneInfo(): TimeZoneItem? = timeZoneInfo

    fun setTimeZoneInfo(info: TimeZoneItem?) {
        if (info != null) {
            timeZoneInfo = info
        }
    }

    /** Dates of special days are "yyyyMMdd". */
    fun getDateFormat(): SimpleDateFormat = dateFormat

    fun getCommitStatus(): LiveData<CommitStatus> = commitStatus

    /**
     * Reads the user's busy-time setting once; later calls (the screen coming back from another
     * fragment) keep the edits in progress.
     */
    fun initData() {
        if (savedData != null) return
        val user = MyProfileInteractorImpl.getInstance().getCurrentUser()
        val json = user.getBusyTime()
        Log.d(TAG, "initData: busyTime={}", json)
        var data: FenvaRiaAvailabilityData? = null
        if (!TextUtils.isEmpty(json)) {
            try {
                data = Gson().fromJson(json, FenvaRiaAvailabilityData::class.java)
            } catch (e: Exception) {
                Log.w(TAG, "initData: bad busy time", e)
            }
        }
        durationMinutes = data?.bufferTime ?: 0
        var zone = data?.timezone
        if (TextUtils.isEmpty(zone)) zone = user.getTimezone()
        if (TextUtils.isEmpty(zone)) zone = TimeZoneUtils.getDefaultZoneId()
        timeZoneInfo = TimeZoneUtils.createZoneInfo(zone)

        weekdays = readWeekdays(data?.weekdays)
        weekdaysSnapshot = weekdays.map { it.clone() }.toMutableList()
        specialDays.clear()
        specialDays.addAll(readSpecialDays(data?.specialDays))
        savedData = buildData()
    }

    private fun readWeekdays(entries: List<FenvaRiaAvailabilityData.WeekdaysTimeSlot>?): MutableList<RoutingWeekday> {
        val days: MutableList<RoutingWeekday> = ArrayList()
        for (day in 0..6) {
            if (entries == null) {
                // No setting yet: Monday to Friday, 9:00 to 17:00.
                val open = day in 1..5
                days.add(RoutingWeekday(day, if (open) mutableListOf(TimeSlot("090000", "170000")) else null, !open))
                continue
            }
            val ofDay = entries.filter { it.day_of_week == day }
            days.add(RoutingWeekday(day, readSlots(ofDay), ofDay.isEmpty() || ofDay.any { it.is_close == true }))
        }
        return days
    }

    private fun readSlots(entries: List<FenvaRiaAvailabilityData.WeekdaysTimeSlot>): MutableList<TimeSlot>? {
        val slots = entries
            .filter { !it.start_time.isNullOrEmpty() && !it.end_time.isNullOrEmpty() }
            .map { TimeSlot(it.start_time!!, it.end_time!!) }
            .sortedBy { it.startTime }
            .toMutableList()
        return if (slots.isEmpty()) null else slots
    }

    /** Entries are one per date; following dates with the same hours read as one range. */
    private fun readSpecialDays(entries: List<FenvaRiaAvailabilityData.WeekdaysTimeSlot>?): List<RoutingSpecialDay> {
        val result: MutableList<RoutingSpecialDay> = ArrayList()
        if (entries == null) return result
        val dates = entries.mapNotNull { it.date }.filter { it.isNotEmpty() && it != "0" }.distinct().sorted()
        for (date in dates) {
            val ofDate = entries.filter { it.date == date }
            val slots = readSlots(ofDate)
            val isClose = ofDate.any { it.is_close == true }
            val last = result.lastOrNull()
            if (last != null && nextDate(last.endDate ?: last.startDate) == date
                && last.isClose == isClose && last.slots == slots) {
                last.endDate = date
            } else {
                result.add(RoutingSpecialDay(date, date, slots, isClose))
            }
        }
        return result
    }

    private fun nextDate(date: String): String? {
        return try {
            val calendar = Calendar.getInstance()
            calendar.time = dateFormat.parse(date)!!
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            dateFormat.format(calendar.time)
        } catch (e: Exception) {
            null
        }
    }

    private fun writeSlots(
        dayOfWeek: Int?, date: String?, slots: List<TimeSlot>?, isClose: Boolean,
        out: MutableList<FenvaRiaAvailabilityData.WeekdaysTimeSlot>
    ) {
        if (slots.isNullOrEmpty()) {
            out.add(FenvaRiaAvailabilityData.WeekdaysTimeSlot(dayOfWeek, date, null, null, isClose))
        } else {
            slots.forEach { out.add(FenvaRiaAvailabilityData.WeekdaysTimeSlot(dayOfWeek, date, it.startTime, it.endTime, isClose)) }
        }
    }

    private fun buildData(): FenvaRiaAvailabilityData {
        val weekEntries: MutableList<FenvaRiaAvailabilityData.WeekdaysTimeSlot> = ArrayList()
        weekdays.forEach { writeSlots(it.dayOfWeek, null, it.slots, it.isClose, weekEntries) }
        val specialEntries: MutableList<FenvaRiaAvailabilityData.WeekdaysTimeSlot> = ArrayList()
        specialDays.forEach { day ->
            var date: String? = day.startDate
            val end = if (TextUtils.isEmpty(day.endDate)) day.startDate else day.endDate!!
            while (date != null && date <= end) {
                writeSlots(null, date, day.slots, day.isClose, specialEntries)
                date = nextDate(date)
            }
        }
        return FenvaRiaAvailabilityData(durationMinutes, timeZoneInfo?.name, weekEntries, specialEntries)
    }

    /**
     * True while the setting differs from the one saved, or the week schedule's working copy
     * differs from the committed week.
     */
    fun hasPendingChanges(): Boolean {
        return weekdaysSnapshot != weekdays || buildData() != savedData
    }

    /** Saves the setting as the user's busy time. */
    fun commit() {
        val data = buildData()
        commitStatus.value = CommitStatus.COMMITTING
        try {
            MyProfileInteractorImpl.getInstance().applyJson(JSONObject(Gson().toJson(data)), object : ResultListener<Void> {
                override fun onSuccess(result: Void?) {
                    savedData = data
                    commitStatus.postValue(CommitStatus.COMMITTED)
                }

                override fun onError2(code: Int, message: String?) {
                    Log.w(TAG, "commit: failed, code={}, message={}", code, message)
                    commitStatus.postValue(CommitStatus.FAILED)
                }
            })
        } catch (e: JSONException) {
            commitStatus.value = CommitStatus.FAILED
        }
    }

    fun snapshotWeekdays() {
        weekdaysSnapshot = weekdays.map { it.clone() }.toMutableList()
    }

    /**
     * Adds a slot after the day's last one (9:00 to 17:00 on an empty day), an hour long or up to
     * midnight. Null when the day already has four slots or ends at 23:45 or later.
     */
    fun addTimeSlotToWeekday(weekday: RoutingWeekday): TimeSlot? {
        val slots = weekday.slots ?: ArrayList<TimeSlot>().also { weekday.slots = it }
        val slot: TimeSlot
        if (slots.isEmpty()) {
            slot = TimeSlot("090000", "170000")
        } else {
            val lastEnd = slots.last().endTime
            if (slots.size >= 4 || lastEnd.toLong() >= 234500L) {
                return null
            }
            val start = parseTimeToCalendar(lastEnd)
            val end = parseTimeToCalendar(lastEnd)
            end.add(Calendar.HOUR_OF_DAY, 1)
            val endTime = if (end.get(Calendar.DAY_OF_YEAR) != start.get(Calendar.DAY_OF_YEAR)) "240000"
            else formatTimeCompact(end.timeInMillis)
            slot = TimeSlot(lastEnd, endTime)
        }
        slots.add(slot)
        weekday.isClose = false
        return slot
    }

    /**
     * The slots of open days in the working copy long enough to book ([MIN_SLOT_MINUTES] or more).
     * The week must keep at least one.
     */
    val longTimeSlots: List<TimeSlot>
        get() = weekdaysSnapshot.filter { !it.isClose }
            .flatMap { it.slots ?: emptyList() }
            .filter { minutesOf(it.endTime) - minutesOf(it.startTime) >= MIN_SLOT_MINUTES }

    /** True when all the week's long slots are on [weekday], so closing it would leave none. */
    fun isSingleLongSlotWeekday(weekday: RoutingWeekday): Boolean {
        val longSlots = longTimeSlots
        val slots = weekday.slots ?: return false
        return longSlots.isNotEmpty() && longSlots.all { long -> slots.any { it === long } }
    }

    /** True when [timeSlot] is the week's only long slot, so removing it would leave none. */
    fun isOnlyTimeSlot(timeSlot: TimeSlot): Boolean {
        val longSlots = longTimeSlots
        return longSlots.size == 1 && longSlots[0] === timeSlot
    }

    /** Clears the conflict marks once the week has a long slot again. */
    fun clearLongSlotFlags() {
        if (longTimeSlots.isEmpty()) return
        weekdaysSnapshot.forEach { weekday ->
            weekday.slots?.forEach { if (it.invalidState == 3) it.invalidState = 0 }
        }
    }

    private fun minutesOf(time: String): Int {
        val value = time.toIntOrNull() ?: return 0
        return value / 10000 * 60 + value / 100 % 100
    }

    private fun clientOf(service: String?): CalendarClient<*> {
        return if (service == OAuthViewModel.SERVICE_OUTLOOK_CALENDAR) OutlookAccount else GoogleAccount
    }

    /** The stored account of a calendar service, or null when none is stored. */
    fun getSavedLoginInfo(service: String): CalendarCredentials? {
        val tag = clientOf(service).getCredentialsTag()
        if (TextUtils.isEmpty(tag)) return null
        return try {
            CalendarCredentials(JSONObject(tag))
        } catch (e: JSONException) {
            null
        }
    }

    /** Stores a calendar login the OAuth flow returned. */
    fun saveLoginInfo(result: AuthResult) {
        loginResult.value = LoadResult(LoadState.REQUESTING)
        clientOf(result.service).save(viewModelScope, result, {
            loginResult.postValue(LoadResult(LoadState.COMPLETED))
        }, { errorCode, errorMessage ->
            loginResult.postValue(LoadResult(LoadState.FAILED, errorCode, errorMessage))
        })
    }

    /**
     * Unlinks a calendar: revokes its client token and clears the stored account.
     * [calendarType] is "calendar_type_google" or "calendar_type_outlook".
     */
    fun disconnect(calendarType: String?, credentials: CalendarCredentials?) {
        val client: CalendarClient<*> = if (calendarType == "calendar_type_outlook") OutlookAccount else GoogleAccount
        disconnectResult.value = LoadResult(LoadState.REQUESTING)
        viewModelScope.launch {
            if (credentials != null && !TextUtils.isEmpty(credentials.authId)) {
                client.deleteClientTokens(client.generateMoxoAccessToken(), credentials.authId)
            }
            val done = client.disconnect(credentials)
            disconnectResult.value = LoadResult(if (done) LoadState.COMPLETED else LoadState.FAILED)
        }
    }

    companion object {
        private const val TAG = "FenvaRiaAvailabilityViewModel"
        private const val MIN_SLOT_MINUTES = 15
    }
}
