/*
 * Loads meets from a VendorMeetService for today, for a month and for a highlighted month, and
 * publishes each list as LiveData wrapped in a LoadResult. Construction creates the service,
 * listens to it, starts a full page fetch and sets up the calendar presenter. initialize(binder)
 * must follow: it sets binderId, opens an ApiClient session whose callbacks feed sessionReady and
 * members, and registers on EventBus. startTimer repeats the month, badge and today refreshes on
 * the main thread until stopTimer. onCleared releases the service, the session, the presenter and
 * the bus registration.
 */
package app.meets

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.calendar.CalendarPresenter
import app.calendar.CalendarPresenterImpl
import app.meetings.model.BusEvent
import app.meet3.ApiClient
import app.meet3.BinderActionsFactory
import app.meet3.ResultListener
import app.meet3.UserMeetsInteractor
import app.meet3.VendorMeetService
import app.model.UserBoard
import app.model.Board
import app.model.GroupMembership
import app.model.Task
import app.resource.LoadResult
import app.sync.SessionManager
import app.util4.BoardMeetUtil
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

class MeetListViewModel : ViewModel(), VendorMeetService.VendorMeetListener {
    /**
     * The timer runs on its own thread, so each refresh is posted here; LiveData.value may only be
     * set on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null only while a timer is scheduled; startTimer checks it so repeated calls never
     * create a second timer.
     */
    private var refreshTimer: Timer? = null
    private var session: ApiClient? = null
    /**
     * Keeps repeated initialize calls from registering twice, which EventBus rejects with an
     * exception.
     */
    private var registered = false
    /**
     * Null until initialize receives a board; refreshTodaysMeetList skips while it is empty, and
     * hasBinderMeet compares against it.
     */
    private var binderId: String? = null
    private var binderVersion: Long = 0
    private var binder: Board? = null

    /**
     * Refresh methods move their LiveData from REQUESTING to COMPLETED or FAILED, while
     * createdMeets, updatedMeets and upcomingMeets only ever receive COMPLETED from service
     * callbacks.
     */
    val createdMeets = MutableLiveData<LoadResult<List<UserBoard>>>()
    val updatedMeets = MutableLiveData<LoadResult<List<UserBoard>>>()
    val upcomingMeets = MutableLiveData<LoadResult<List<UserBoard>>>()
    val todaysMeets = MutableLiveData<LoadResult<List<UserBoard>>>()
    val monthlyMeets = MutableLiveData<LoadResult<List<UserBoard>>>()
    val highlightedMeets = MutableLiveData<LoadResult<List<UserBoard>>>()
    val badgeCount = MutableLiveData<Int>()
    val replyState = MutableLiveData<LoadResult<Task>>()
    val members = MutableLiveData<List<GroupMembership>>()
    val sessionReady = MutableLiveData<Boolean>()

    var meetActions: CalendarPresenter? = null
        private set


    /**
     * Set true by bus actions 146 and 147 and reset only in onCleared.
     */
    var meetChanged: Boolean = false

    /**
     * Month loaded by refreshMonthlyMeetList; null means the current month.
     */
    var startDate: Calendar? = null
    var endDate: Calendar? = null

    /**
     * Nulled in onCleared, so every later ?. call on it does nothing.
     */
    private var meetRepository: VendorMeetService? = null

    init {
        val service: VendorMeetService = UserMeetsInteractor()
        meetRepository = service
        // The listener is added before the fetch starts, so callbacks triggered by that fetch are
        // not missed.
        service.addListener(this)
        service.fetchAllPages(null)
        meetActions = CalendarPresenterImpl()
        meetActions!!.bindModel(null)
    }

    fun initialize(binder: Board?) {
        Log.d(TAG, "init: ")
        this.binder = binder
        binderId = if (binder != null) binder.binderId else null
        binderVersion = if (binder != null) binder.createdTime else 0L

        // A session is created even without a board, from a Board built with the possibly null id.
        val roomSession: ApiClient = BinderActionsFactory(Board(binderId))
        session = roomSession
        roomSession.setEventListener(object : ApiClient.BasicListenerAdapter() {
            override fun onConnected() {
                sessionReady.value = true
            }

            // Each member callback replaces members with the list it receives, so observers see
            // only the latest delivered list.
            override fun onItemsLoaded(loadedMembers: List<GroupMembership>) {
                members.value = loadedMembers
            }

            override fun onItemsUpdated(updatedMembers: List<GroupMembership>) {
                members.value = updatedMembers
            }

            override fun onItemsRemoved(removedMembers: List<GroupMembership>) {
                members.value = removedMembers
            }

            override fun onOnlineChanged(isOnline: Boolean) {
                // Reads session at callback time and re-lists favorites on every change, whatever
                // isOnline is; after onCleared nulls session this does nothing.
                val current = session
                current?.listFavorites(null)
            }

            override fun onLogout() {
                Log.d(TAG, "onBinderSessionsUpdated: ")
            }
        })
        // Copying the mutable property to a local val lets Kotlin smart-cast it to non-null.
        val loadedBinderId = this.binderId
        // Details are fetched only when initialize was given a binder, because binderId is otherwise null.
        if (loadedBinderId != null) {
            roomSession.fetchDetails(loadedBinderId, null)
        }
        if (!registered) {
            EventBus.getDefault().register(this)
            registered = true
        }
    }

    fun joinAudioCall(meet: UserBoard) {
        Log.d(TAG, "joinAudioCall: ")

        meetActions?.joinAudioCall(meet)
    }

    fun joinMeet(meet: UserBoard) {
        Log.d(TAG, "joinMeet: ")

        meetActions?.joinMeet(meet)
    }

    /**
     * Counts today's meets that are not expired or can still be restarted in their series, leaving
     * out rsvpStatus 20; for three meets (expired but restartable, expired and not restartable,
     * not expired with status 20) the count is 1.
     */
    fun refreshMeetBadgeCount() {
        Log.d(TAG, "refreshMeetBadgeCount: ")
        viewModelScope.launch {
            val today = Calendar.getInstance()
            val startDate = today.clone() as Calendar
            // The window runs from 00:00:00.000 to 23:59:59.000 of today in the default time zone;
            // at 14:37 both ends keep today's date.
            startDate.set(Calendar.HOUR_OF_DAY, 0)
            startDate.clear(Calendar.MINUTE)
            startDate.clear(Calendar.SECOND)
            startDate.clear(Calendar.MILLISECOND)
            val endDate = today.clone() as Calendar
            endDate.set(Calendar.HOUR_OF_DAY, 23)
            endDate.set(Calendar.MINUTE, 59)
            endDate.set(Calendar.SECOND, 59)
            endDate.clear(Calendar.MILLISECOND)

            meetRepository?.fetchPages(startDate.timeInMillis, endDate.timeInMillis, binderId, object : ResultListener<Collection<UserBoard>?> {
                override fun onSuccess(result: Collection<UserBoard>?) {
                    val unfinished = ArrayList<UserBoard>()
                    // Each meet is checked against every meet in the result sharing its
                    // meetSessionKey, itself included, so the grouping is recomputed per meet.
                    val needRestartList =
                            if (result != null) result.filter { meet ->
                                BoardMeetUtil.canRestartMeetInSeries(meet.toUserBinder(), result.filter { it.meetSessionKey == meet.meetSessionKey }.map { it.toUserBinder() })
                            } else emptyList()
                    // The `in unfinished` test below relies on UserBoard equality to find these
                    // meets again.
                    unfinished.addAll(needRestartList)
                    badgeCount.value = (if (result != null) result.filter { (BoardMeetUtil.isNotExpired(it.toUserBinder()) || it in unfinished) && it.rsvpStatus != 20 }.size else 0)
                }

                override fun onError2(code: Int, message: String?) {
                    // Any error shows a badge of zero rather than keeping the old count.
                    badgeCount.value = (0)
                }
            })
        }

    }

    /** Refreshes what the timer refreshes: the month's meets, the badge count and today's meets. */
    fun refreshMeets() {
        refreshMonthlyMeetList()
        refreshMeetBadgeCount()
        refreshTodaysMeetList()
    }

    /**
     * The helpers clone start, so the caller's calendar is never changed.
     */
    fun refreshMonthlyHighlightedMeets(start: Calendar) {
        Log.d(TAG, "refreshMonthlyHighlightedMeets: ")
        highlightedMeets.value = (LoadResult(LoadResult.LoadState.REQUESTING))
        viewModelScope.launch {
            meetRepository?.fetchPages(getStartOfMonthMillis(start), getEndOfMonthMillis(start), binderId, object : ResultListener<Collection<UserBoard>?> {
                override fun onSuccess(result: Collection<UserBoard>?) {
                    // A null result still completes, with null data, rather than failing.
                    highlightedMeets.value = (LoadResult(if (result != null) result.toList() else null, LoadResult.LoadState.COMPLETED))
                }

                override fun onError2(code: Int, message: String?) {
                    highlightedMeets.value = (LoadResult(LoadResult.LoadState.FAILED))
                }
            })
        }
    }

    fun refreshMonthlyMeetList() {
        Log.d(TAG, "refreshMonthlyMeetList: ")
        // REQUESTING is set before the coroutine launches, so observers see loading before the
        // fetch begins.
        monthlyMeets.value = (LoadResult(LoadResult.LoadState.REQUESTING))

        viewModelScope.launch {
            var start = startDate
            if (start == null) {
                start = Calendar.getInstance()
            }
            meetRepository?.fetchPages(getStartOfMonthMillis(start!!), getEndOfMonthMillis(start), binderId, object : ResultListener<Collection<UserBoard>?> {
                override fun onSuccess(result: Collection<UserBoard>?) {
                    monthlyMeets.value = (LoadResult(if (result != null) result.toList() else null, LoadResult.LoadState.COMPLETED))
                }

                override fun onError2(code: Int, message: String?) {
                    monthlyMeets.value = (LoadResult(LoadResult.LoadState.FAILED))
                }
            })
        }
    }

    fun refreshTodaysMeetList() {
        Log.d(TAG, "refreshTodaysMeetList: ")
        // Unlike the monthly refresh, todaysMeets gets no REQUESTING state, and nothing is fetched
        // for a null or empty binderId.
        if (TextUtils.isEmpty(binderId)) {
            Log.w(TAG, "refreshTodaysMeetList: no original binderId, ignore it!")
            return
        }
        viewModelScope.launch {
            val today = Calendar.getInstance()
            val startDate = today.clone() as Calendar
            startDate.set(Calendar.HOUR_OF_DAY, 0)
            startDate.clear(Calendar.MINUTE)
            startDate.clear(Calendar.SECOND)
            startDate.clear(Calendar.MILLISECOND)
            val endDate = today.clone() as Calendar
            endDate.set(Calendar.HOUR_OF_DAY, 23)
            endDate.set(Calendar.MINUTE, 59)
            endDate.set(Calendar.SECOND, 59)
            endDate.clear(Calendar.MILLISECOND)

            meetRepository?.fetchPages(startDate.timeInMillis, endDate.timeInMillis, binderId, object : ResultListener<Collection<UserBoard>?> {
                override fun onSuccess(result: Collection<UserBoard>?) {
                    todaysMeets.value = (LoadResult(if (result != null) result.toList() else null, LoadResult.LoadState.COMPLETED))
                }

                override fun onError2(code: Int, message: String?) {
                    todaysMeets.value = (LoadResult(LoadResult.LoadState.FAILED))
                }
            })

        }
    }

    /**
     * True when any meet's meetOriginalBoardId equals binderId; a null list gives false, and with
     * a null binderId a meet with a null original id matches.
     */
    private fun hasBinderMeet(meets: List<UserBoard>?): Boolean {
        if (meets != null) {
            for (meet in meets) {
                if (meet.meetOriginalBoardId == binderId) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Moves to the last day of the given calendar's own month, so a day-12 calendar in a 30-day
     * month yields day 30 at 23:59:59.000.
     */
    private fun getEndOfMonthMillis(calendar: Calendar): Long {
        val end = calendar.clone() as Calendar
        end.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
        end.set(Calendar.HOUR_OF_DAY, 23)
        end.set(Calendar.MINUTE, 59)
        end.set(Calendar.SECOND, 59)
        end.clear(Calendar.MILLISECOND)
        return end.timeInMillis
    }

    /**
     * Moves to the month's first day at 00:00:00.000; with the end helper this bounds one whole
     * month.
     */
    private fun getStartOfMonthMillis(calendar: Calendar): Long {
        val start = calendar.clone() as Calendar
        start.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH))
        start.set(Calendar.HOUR_OF_DAY, 0)
        start.clear(Calendar.MINUTE)
        start.clear(Calendar.SECOND)
        start.clear(Calendar.MILLISECOND)
        return start.timeInMillis
    }

    /**
     * One meet from this binder is enough to publish the whole, unfiltered list; otherwise the
     * batch is dropped.
     */
    override fun onPagesLoaded(meets: List<UserBoard>?) {
        val notify: Boolean = hasBinderMeet(meets)
        Log.d(TAG, "onMeetsCreated: notify=$notify")
        if (!notify) {
            return
        }

        createdMeets.value = (LoadResult(meets, LoadResult.LoadState.COMPLETED))
    }

    override fun onPagesRemoved(meets: List<UserBoard>?) {
        val notify: Boolean = hasBinderMeet(meets)
        Log.d(TAG, "onMeetsUpdated: notify=$notify")
        if (!notify) {
            return
        }

        updatedMeets.value = (LoadResult(meets, LoadResult.LoadState.COMPLETED))
    }

    /**
     * Published for every batch, without the binder check the other two callbacks apply.
     */
    override fun onPagesChanged(meets: List<UserBoard>?) {
        upcomingMeets.value = (LoadResult(meets, LoadResult.LoadState.COMPLETED))
    }

    fun startMoxoMeet(meet: UserBoard, isPmr: Boolean) {
        Log.d(TAG, "startMoxoMeet: ")

        meetActions?.startScheduledMeet3(meet, isPmr)


    }

    fun startTimer() {
        Log.d(TAG, "startTimer: ")
        if (refreshTimer == null) {
            Log.d(TAG, "startTimer: create timer")
            refreshTimer = Timer()
            // An initial delay of 0 runs the first refresh at once, then repeats every
            // REFRESH_INTERVAL milliseconds.
            refreshTimer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    mainHandler.post {
                        refreshMonthlyMeetList()
                        refreshMeetBadgeCount()
                        refreshTodaysMeetList()
                    }
                }
            }, 0, REFRESH_INTERVAL.toLong())
        }
    }

    override fun onCleared() {
        meetRepository?.close()
        meetRepository = null
        session?.disconnect()
        session = null
        meetActions?.destroy()
        EventBus.getDefault().unregister(this)
        registered = false
        meetChanged = false
        super.onCleared()
    }

    /**
     * Safe to call with no timer; nulling the field lets a later startTimer schedule a new one.
     */
    fun stopTimer() {
        Log.d(TAG, "stopTimer: ")
        var t = refreshTimer
        if (t != null) {
            t.cancel()
            t.purge()
        }
        refreshTimer = null
    }

    fun acceptMeet(meet: UserBoard) {
        Log.d(TAG, "acceptMeet: ")

        // Acceptance goes through the repository, while declineMeet goes through the presenter.
        meetRepository?.lockPage(meet, null)
    }

    fun declineMeet(meet: UserBoard) {
        Log.d(TAG, "declineMeet: ")
        meetActions?.deleteMeet(meet)
    }

    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        // Only actions 146 and 147 are handled; every other bus event is ignored.
        when (event.action) {
            146,
            147 -> {
                Log.d(TAG, "onSubscribeEvent: ACTION_MEET_STARTED or ACTION_MEET_ENDED")
                meetChanged = true
            }
        }
    }

    fun fetchMeetReply(entity: UserBoard) {
        replyState.value = (LoadResult(LoadResult.LoadState.REQUESTING))
        // With no session, before initialize or after onCleared, replyState stays at REQUESTING.
        session?.queryPage(entity, 60, object : ResultListener<Task?> {
            override fun onSuccess(task: Task?) {
                replyState.value = (LoadResult(task, LoadResult.LoadState.COMPLETED))
            }

            override fun onError2(code: Int, message: String?) {
                Log.e(TAG, "fetchReplyFlow: code=$code, message=$message")
                // This failure keeps the server code and message for observers, unlike the list
                // failures.
                replyState.value = (LoadResult(LoadResult.LoadState.FAILED, code, message))
            }
        })
    }

    fun hasValidBinder(): Boolean {
        val board = binder ?: return false
        // Without a board this is false; otherwise BoardMeetUtil.isEnabledChat decides.
        return BoardMeetUtil.isEnabledChat(board)
    }

    fun hasMeetPermission(): Boolean {
        val manager = SessionManager.getInstance().messageManager

        // Either capability of the global message manager is enough.
        return manager.canUseWhiteboard() || manager.canRecord()
    }

    fun hasBinderRecipients(): Boolean {
        // True only for a non-null binder with a non-null, non-empty sessions collection.
        return binder?.sessions?.isNotEmpty() == true
    }

    companion object {
        private const val TAG = "MeetListViewModel"
        /**
         * 60000 * 5 ms is 300000 ms, five minutes; it is an Int converted to Long when scheduled.
         */
        private val REFRESH_INTERVAL = 60000 * 5
    }
}
