/*
 * Edits and deletes either one occurrence or a whole series of recurring meets, on top of
 * BaseMembersPresenter. Each UI entry point launches on MainScope, does its remote work on
 * Dispatchers.IO through suspend helpers that wrap ResultListener callbacks in
 * suspendCancellableCoroutine, then closes the view on the main thread. Series-wide work targets
 * binder.createRecurrentCopy() plus the related meets found through meetUrl; attachView caches
 * those in meets, which onMeetCreated reads, so onMeetCreated depends on that fetch having
 * finished. Member changes open a fresh ApiClient per meet, diff against its current members, then
 * disconnect it. Every callback-wrapping helper also resumes when the callback reports an error,
 * so the steps after it still run.
 */
package meet

import android.text.TextUtils
import app.meet.ui.BaseMembersPresenter
import app.meet.ui.MembersView
import app.util4.UserCapUtil
import com.belrazo.util.Log
import app.util2.StringUtil
import com.google.ical.values.DateTimeValueImpl as DateTimeValue
import app.model.UserBoard
import app.model.BinderMember
import app.model.GroupMembership
import app.model.UserBinder
import app.model.UserTeam
import app.meet3.ApiClient
import app.meet3.BinderActionsFactory
import app.meet3.ResultListener
import app.chat.item.ContactInfo
import app.chat.item.MeetingInfo
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone
import app.kit.ApplicationDelegate
import app.kit.ConverterProvider
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import app.sync.SessionManager
import app.util5.TimeZoneUtils
import query.BinderQuery
import session.BinderDetails

class MeetFlowEditPresenterImplNew : BaseMembersPresenter() {

    /**
     * Cached related meets, sorted by start time. It stays null until attachView's fetch
     * completes, and it is also null when meetUrl is empty or the fetch fails; onMeetCreated then
     * updates only the recurrent copy.
     */
    private var meets: List<UserBinder>? = null
    /**
     * Orders meets ascending by scheduledStartTime, so the earliest occurrence comes first.
     */
    private val meetComparator = Comparator<UserBinder> { meet1, meet2 ->
        meet1.scheduledStartTime.compareTo(meet2.scheduledStartTime)
    }

    override fun attachView(view: MembersView) {
        // MainScope dispatches on Dispatchers.Main, so super.attachView runs in a later
        // main-thread dispatch rather than before this method returns. The fetch suspends without
        // blocking the main thread, and the progress indicator stays up until the callback resumes
        // it.
        MainScope().launch {
            super.attachView(view)
            view.showProgress()
            // sortedWith returns a new list; a null result from fetchAllMeets passes straight
            // through as null.
            meets = fetchAllMeets()?.sortedWith(meetComparator)
            view.hideProgress()
            view.onRecurrentMeetFetched()
        }
    }


    override fun onActionSelected(whichAction: Int) {
        // Code 10 and code 30 clear restarting again once the view is closed; any other code only
        // sets it and does nothing else.
        restarting = true
        when (whichAction) {
            // 只删除本次会议
            10 -> {
                MainScope().launch {
                    // The child coroutine runs the remote calls on IO, and withContext switches
                    // back to Main because view.close must run on the UI thread.
                    launch(Dispatchers.IO) {
                        // false means notifications are not skipped when the exdate list of the
                        // series is updated.
                        tagThisDateInOriginalRecurringMeet(false)
                        withContext(Dispatchers.Main) {
                            view.close()
                            restarting = false
                        }
                    }
                }
            }
            // 删除全部重复会议
            30 -> deleteAllMeet()
        }

    }

    private fun deleteAllMeet() {
        // Handles the recurrent copy first and then every meet that fetchAllMeets returns;
        // deleteSingleMeet quietly passes over meets that have started or ended.
        MainScope().launch {
            launch(Dispatchers.IO) {
                val originalMeet = binder.createRecurrentCopy()
                Log.d(TAG, "deleteAllMeetsCoroutine {}", originalMeet)
                deleteSingleMeet(originalMeet)

                // Remove all the meetings which is related to the same recurring meet
                Log.d(TAG, "deleteAllMeetsCoroutine")
                // Fetched again here instead of reading the cached meets field. If the result is
                // null, only the recurrent copy has been handled when the view closes.
                val fetchAllMeets = fetchAllMeets()
                Log.d(TAG, "deleteAllMeetsCoroutine fetchAllMeets return {}", fetchAllMeets)
                fetchAllMeets?.forEach {
                    Log.d(TAG, "deleteAllMeetsCoroutine deleteSingleMeet {}", it)
                    deleteSingleMeet(it)
                }
                withContext(Dispatchers.Main) {
                    view.close()
                    restarting = false
                }
            }
        }
    }

    override fun onMeetUpdate(
        meetInfo: MeetingInfo,
        addInvitees: List<ContactInfo<*>>,
        removeMembers: List<GroupMembership>,
        whichAction: Int
    ) {
        // Edits one occurrence by splitting it off: first its start date is appended to the series
        // exdate, then a standalone meet is scheduled from meetInfo, and the member changes go to
        // that new meet.
        MainScope().launch {
            launch(Dispatchers.IO) {
                Log.d(TAG, "updateSingleRecurringMeetCoroutine {}", meetInfo)
                tagThisDateInOriginalRecurringMeet(false)
                val newMeet = scheduleMeet(meetInfo)
                // scheduleMeet returns null when the duration is too long or scheduling fails. The
                // date stays excluded from the series either way, and the member changes are
                // skipped.
                if (newMeet != null) {
                    // directly is true only for the newly scheduled meet; every other call in this
                    // class passes false.
                    preInviteMember(newMeet, addInvitees, true, false)
                    removeMembers(newMeet, removeMembers)
                }
                withContext(Dispatchers.Main) {
                    view.close()
                }
            }
        }
    }

    override fun onRepeatMeetUpdated(
            meetInfo: MeetingInfo, invitees: List<ContactInfo<*>>,
            addInvitees: List<ContactInfo<*>>, removeMembers: List<GroupMembership>) {
        // Applies the changes to binder itself, not to its recurrent copy. Because withContext
        // waits for the IO block, view.close runs only after every step has resumed.
        MainScope().launch {
            withContext(Dispatchers.IO) {
                updateMeetInfo(binder, buildUpdateInfo(meetInfo), false, false)
                // The reminder interval is taken from meetInfo.duration.
                setUserRemind(meetInfo.duration)
                preInviteMember(binder, addInvitees, false, false)
                removeMembers(binder, removeMembers)
            }
            view.close()
        }
    }

    override fun onMeetCreated(meetInfo: MeetingInfo, addInvitees: List<ContactInfo<*>>,
                                                    removeMembers: List<GroupMembership>) {
        // Edits the whole series: the recurrent copy is updated first, then each cached meet gets
        // the same diff and the same member changes.
        MainScope().launch {
            launch(Dispatchers.IO) {
                Log.d(TAG, "updateAllRecurringMeetCoroutineInfo, {}", meetInfo)
                val originalMeet = binder.createRecurrentCopy()
                // buildUpdateInfo diffs against binder, not against the meet being updated. A
                // field whose new value equals binder's value stays null and is therefore sent
                // unchanged to every meet in the loop below.
                updateMeetInfo(originalMeet, buildUpdateInfo(meetInfo), false, false)
                setUserRemind(meetInfo.duration)
                preInviteMember(originalMeet, addInvitees, false, false)
                removeMembers(originalMeet, removeMembers)

                Log.d(TAG, "updateAllRecurringMeetCoroutine from now on")
                // Reads the list cached by attachView. If that fetch is still pending or failed,
                // meets is null and the loop is skipped.
                meets?.let {
                    Log.d(TAG, "updateAllRecurringMeetCoroutine from now on {}", it)
                    for (meet in it) {
                        Log.d(TAG, "updateAllRecurringMeetCoroutine from now on updateMeetInfo Start {}", meet)
                        updateMeetInfo(meet, buildUpdateInfo(meetInfo), false, false)
                        preInviteMember(meet, addInvitees, false, false)
                        removeMembers(meet, removeMembers)
                    }
                }
                withContext(Dispatchers.Main) {
                    view.close()
                }
            }
        }
    }

    /**
     * Removes the given memberships from one meet by matching them against its current member
     * lists. Example: removing a user with email a@x and team T1 gives ids [a@x, T1]; recent
     * entries whose email is a@x and full-list entries whose teamId is T1 go into removeList.
     */
    private suspend fun removeMembers(userBinder: UserBinder,
                                      removeMembers: List<GroupMembership>) {
        Log.d(TAG, "removeMembers Start")
        val binderInteractor = createBinderInteractor(userBinder)
        // A team membership is identified by tally.teamId and any other membership by email, so
        // both kinds share one lookup list.
        val removedMembersIds = removeMembers.map { if (it.isTeam) it.tally.teamId else it.email }
        val members = fetchMembers(binderInteractor).filter { removedMembersIds.contains(it.email) }
        val binderMembers = fetchAllMembers(binderInteractor).filter { removedMembersIds.contains(it.tally.teamId) }
        val removeList = mutableListOf<GroupMembership>()
        removeList.addAll(members)
        removeList.addAll(binderMembers)
        removeBinderMembers(binderInteractor, removeList)
        // Each call opens its own ApiClient through createBinderInteractor and closes it here once
        // the removal has resumed.
        binderInteractor.disconnect()
        Log.d(TAG, "removeMembers End")
    }

    /**
     * Splits the memberships by isTeam into user ids and team ids, both taken from member.id, and
     * sends them in one removeMembers call. An error resumes with null, just as a success with no
     * value does.
     */
    private suspend fun removeBinderMembers(binderInteractor: ApiClient,
                                            removeMembers: List<GroupMembership>) = suspendCancellableCoroutine<Void?> { continuation ->
        val memberIds = ArrayList<String>()
        val teamIds = ArrayList<String>()
        for (member in removeMembers) {
            if (member.isTeam) {
                teamIds.add(member.id)
            } else {
                memberIds.add(member.id)
            }
        }
        binderInteractor.removeMembers(memberIds, teamIds, object : ResultListener<Void?> {
            override fun onSuccess(v: Void?) {
                continuation.resume(v)
            }

            override fun onError2(errorCode: Int, errorMsg: String?) {
                continuation.resume(null)
            }
        })
    }

    /**
     * Creates a BinderActionsFactory client and loads the meet's profile into it. The client is
     * returned on success and on error alike, and the BinderDetails are not used, so callers
     * always get a client to work with.
     */
    private suspend fun createBinderInteractor(userBinder: UserBinder): ApiClient = suspendCancellableCoroutine { continuation ->
        val binderInteractor: ApiClient = BinderActionsFactory()
        binderInteractor.fetchProfile(userBinder, object : ResultListener<BinderDetails> {
            override fun onSuccess(details: BinderDetails?) {
                continuation.resume(binderInteractor)
            }

            override fun onError2(errorCode: Int, message: String?) {
                continuation.resume(binderInteractor)
            }
        })
    }

    /**
     * 删除尚未开始且未结束的会议
     */
    private suspend fun deleteSingleMeet(meet: UserBinder) = suspendCancellableCoroutine<Void?> { continuation ->
        Log.d(TAG, "deleteNormalMeetNew $meet")
        // Meets that have started or ended resume at once and send no request.
        if (meet.isMeetStarted || meet.isMeetEnded) {
            // The meet has already started or finished, cannot be deleted.
            Log.d(TAG, "deleteNormalMeetNew meet.isMeetStarted || meet.isMeetEnded")
            continuation.resume(null)
        } else {
            // The outcome of refreshPage is only logged; the caller resumes with null in both
            // branches and cannot tell success from failure.
            disposables.refreshPage(meet, object : ResultListener<UserBoard> {
                override fun onSuccess(v: UserBoard?) {
                    Log.d(TAG, "deleteNormalMeetNew onCompleted")
                    continuation.resume(null)
                }

                override fun onError2(errorCode: Int, errorMsg: String?) {
                    Log.d(TAG, "deleteNormalMeetNew onError {}", errorMsg)
                    continuation.resume(null)
                }
            })
        }
    }


    /**
     * Lists the meet's recent memberships. An error resumes with an empty list, so the diffs in
     * removeMembers and preInviteMember then treat the meet as having no current members.
     */
    private suspend fun fetchMembers(binderInteractor: ApiClient) = suspendCancellableCoroutine<List<GroupMembership>> { continuation ->
        binderInteractor.listRecent(object : ResultListener<List<GroupMembership>> {
            override fun onSuccess(v: List<GroupMembership>) {
                continuation.resume(v)
            }
            override fun onError2(errorCode: Int, errorMsg: String?) {
                continuation.resume(emptyList())
            }
        })
    }

    /**
     * Lists all memberships. The callers use it for team-id matching, while the email matching
     * uses the fetchMembers result.
     */
    private suspend fun fetchAllMembers(binderInteractor: ApiClient) = suspendCancellableCoroutine<List<GroupMembership>> { continuation ->
        binderInteractor.listAll(object : ResultListener<List<GroupMembership>> {
            override fun onSuccess(v: List<GroupMembership>) {
                continuation.resume(v)
            }
            override fun onError2(errorCode: Int, errorMsg: String?) {
                continuation.resume(emptyList())
            }
        })
    }

    /**
     * Opens a client for userBinder, writes the session key tag through it, and disconnects once
     * the write has resumed.
     */
    private suspend fun updateOriginalSessionKeyPre(userBinder: UserBinder,
                                                    sessionKeyTag: String?) {
        Log.d(TAG, "updateOriginalSessionKeyPre Start")
        val binderInteractor = createBinderInteractor(userBinder)
        updateOriginalSessionKey(binderInteractor, sessionKeyTag)
        binderInteractor.disconnect()
        Log.d(TAG, "updateOriginalSessionKeyPre End")
    }


    /**
     * 更新互动对象属性
     */
    private suspend fun updateOriginalSessionKey(binderInteractor: ApiClient, sessionKeyTag: String?) = suspendCancellableCoroutine<Void?> { continuation ->
        Log.d(TAG, "updateOriginalSessionKey")
        // The single map entry may hold null when sessionKeyTag is null.
        val apiExtras: MutableMap<String, String?> = HashMap()
        apiExtras["API_originalSessionKey"] = sessionKeyTag
        binderInteractor.saveMap(apiExtras, object : ResultListener<Void?> {
            override fun onSuccess(aVoid: Void?) {
                Log.d(TAG, "updateOriginalSessionKey onCompleted")
                // On success, meetUrl becomes binder.meetSessionKey, and fetchAllMeets uses that
                // as its lookup key.
                meetUrl = binder.meetSessionKey
                continuation.resume(aVoid)
            }
            override fun onError2(errorCode: Int, message: String) {
                Log.d(TAG, "updateOriginalSessionKey onError {}", message)
                continuation.resume(null)
            }
        })
    }

    /**
     * 在原始重复会议中排除本次会议的日期
     *
     * @param skipNotification 是否跳过通知
     */
    private suspend fun tagThisDateInOriginalRecurringMeet(skipNotification: Boolean) {
        Log.i(TAG, "tagThisDateInOriginalRecurringMeet skipNotification = {}",
                skipNotification)
        // Converts the start time into the meet's own time zone, so the date and time fields below
        // are wall-clock values in that zone.
        val zoneInfo = TimeZoneUtils.createZoneInfo(binder.meetTimezone)
        val tz: TimeZone = zoneInfo.timeZone
        val cal = GregorianCalendar(tz)
        cal.timeInMillis = binder.scheduledStartTime
        // Calendar.MONTH is zero-based while DateTimeValue expects one-based months, hence the +1;
        // a calendar month of 0 becomes 1.
        val dtv = DateTimeValue(
                cal[Calendar.YEAR],
                cal[Calendar.MONTH] + 1,
                cal[Calendar.DAY_OF_MONTH],
                cal[Calendar.HOUR_OF_DAY],
                cal[Calendar.MINUTE],
                cal[Calendar.SECOND])
        // exdate holds a comma-separated list of excluded occurrences. When it is empty this value
        // becomes the whole list; otherwise it is appended, so an existing "A" becomes "A,B".
        var tag = binder.exdate
        tag = if (TextUtils.isEmpty(tag)) {
            dtv.toString()
        } else {
            "$tag,$dtv"
        }
        // Only recurringTag is set, so every other field reaches updateMeetInfo as null, and the
        // start and end times as 0L.
        val updateInfo = MeetUpdateInfo().apply { recurringTag = tag }
        // The exclusion is written to the recurrent copy, not to the occurrence that is being
        // edited.
        val originalMeet: UserBinder = binder.createRecurrentCopy()
        updateMeetInfo(originalMeet, updateInfo, false, skipNotification)
    }

    private suspend fun updateMeetInfo(meet: UserBinder, meetInfo: MeetUpdateInfo, resetBinderAcceptState: Boolean, skipNotification: Boolean) = suspendCancellableCoroutine<Void?> { continuation ->
        Log.d(TAG, "updateMeetInfoNew start $meet")
        // The meet id passed on comes from meetOriginalBoardId, not from the meet's own id.
        val meetId = meet.meetOriginalBoardId
        val title = meetInfo.title
        // A null start or end time is sent as 0L; any other unchanged field is sent as null.
        val startTime = if (meetInfo.startTime != null) meetInfo.startTime!!.time else 0L
        val endTime = if (meetInfo.endTime != null) meetInfo.endTime!!.time else 0L
        // Arguments are positional and must follow the order updatePageDetails expects. Both
        // callbacks resume with null, so callers cannot detect a failed update.
        disposables.updatePageDetails(meet, meetId, title, startTime, endTime,
                meetInfo.timeZone, meetInfo.description, meetInfo.videoEnabled, meetInfo.rrule,
                meetInfo.recurringTag, resetBinderAcceptState, skipNotification, meetInfo.hostVideoOn,
                meetInfo.participantVideoOn, meetInfo.remindInterval, meetInfo.muteParticipants,
                meetInfo.allowJoinEarly, meetInfo.autoRecord, meetInfo.recordEnabled,
                object : ResultListener<UserBoard> {
                    override fun onSuccess(v: UserBoard?) {
                        Log.d(TAG, "updateMeetInfoNew onCompleted")
                        continuation.resume(null)
                    }
                    override fun onError2(errorCode: Int, errorMsg: String?) {
                        Log.d(TAG, "updateMeetInfoNew onError {}", errorMsg)
                        continuation.resume(null)
                    }
                })
    }

    /**
     * Copies a meet into an edit-mode MeetingInfo using the same field pairings that
     * buildUpdateInfo compares against: rrule goes into hostId, meetTimezone into topic,
     * meetAgenda into joinUrl, exdate into recordingUrl and meetReminderInterval into duration.
     * For those fields, an unedited value compares equal there and is left null.
     */
    private fun buildMeetingInfo(meet: UserBinder): MeetingInfo {
        val meetingInfo = MeetingInfo()
        meetingInfo.meetingName = meet.displayName
        meetingInfo.joinUrl = meet.meetAgenda
        meetingInfo.startDate = Date(meet.scheduledStartTime)
        meetingInfo.endDate = Date(meet.scheduledEndTime)
        meetingInfo.hostId = meet.rrule
        meetingInfo.topic = meet.meetTimezone
        meetingInfo.recordingUrl = meet.exdate
        meetingInfo.setEditMode(true)
        meetingInfo.isMuteOnEntry = meet.isHostVideoOn
        meetingInfo.isHostVideo = meet.isParticipantVideoOn
        meetingInfo.isVideoEnabled = SessionManager.getInstance().messageManager.isVideoEnabled
        meetingInfo.duration = meet.meetReminderInterval
        meetingInfo.isAutoRecord = meet.isMuteParticipantsUponEntry
        meetingInfo.isWaitingRoomEnabled = meet.isWaitingRoomEnabled
        meetingInfo.isPasswordProtected = meet.isPasswordProtected
        meetingInfo.isPrivateMeeting = meet.isPrivate
        return meetingInfo
    }

    private suspend fun scheduleMeet(meetInfo: MeetingInfo) = suspendCancellableCoroutine<UserBinder?> { continuation ->
        Log.d(TAG, "scheduleMeetNew")
        // Refuses a meet whose length in milliseconds (end minus start) exceeds the user's cap; it
        // resumes with null and sends no request.
        if (UserCapUtil.exceedsMeetDuration(meetInfo.endDate.time - meetInfo.startDate.time)) {
            continuation.resume(null)
            return@suspendCancellableCoroutine
        }
        val apiExtras: MutableMap<String, String> = HashMap()
        // Each flag is added with the value "1" only when it is set. The MeetingInfo fields map
        // onto these keys as they do in buildMeetingInfo, for example isMuteOnEntry to
        // API_host_video_on.
        if (!SessionManager.getInstance().messageManager.isVideoEnabled) {
            Log.d(TAG, "schedule: video disabled")
            apiExtras["API_disable_video"] = "1"
        }
        if (meetInfo.isMuteOnEntry) {
            apiExtras["API_host_video_on"] = "1"
        }
        if (meetInfo.isHostVideo) {
            apiExtras["API_participant_video_on"] = "1"
        }
        if (meetInfo.isAutoRecord) {
            apiExtras["API_mute_participants_upon_entry"] = "1"
        }
        // The new meet carries the originalSessionKey from meetSettings.
        apiExtras["API_originalSessionKey"] = meetSettings.originalSessionKey
        disposables.createPageWithOptions(meetInfo.meetingName, meetInfo.startDate.time, meetInfo.endDate.time,
                meetInfo.topic, null, meetInfo.joinUrl, meetInfo.isVideoEnabled, meetInfo.hostId,
                meetInfo.duration, meetInfo.isPrivateMeeting, meetInfo.isPasswordProtected,
                meetInfo.isWaitingRoomEnabled, apiExtras, binder.meetSessionKey, true,
                if (meetInfo.isPasswordProtected) binder.password else null, null,
                object : ResultListener<UserBoard> {
                    override fun onSuccess(v: UserBoard?) {
                        // A board that is already a UserBinder is used as it is, and any other
                        // board is wrapped by its objectId and itemId; a null board resumes with
                        // null.
                        continuation.resume(v?.let { it as? UserBinder ?: UserBinder(it.objectId, it.itemId) })
                    }
                    override fun onError2(errorCode: Int, errorMsg: String?) {
                        Log.d(TAG, "scheduleMeetNew onError {}", errorMsg)
                        continuation.resume(null)
                    }
                })
    }

    /**
     * Builds a diff in which each field is null when the edited value equals the current one and
     * holds the new value otherwise. Example: if binder.displayName and meetingName are both "A",
     * title is null; if meetingName is "B", title is "B".
     */
    private fun buildUpdateInfo(meetInfo: MeetingInfo): MeetUpdateInfo {
        // The video and mute flags are compared against the session and meetSettings values, not
        // against binder.
        val videoEnabled = SessionManager.getInstance().messageManager.isVideoEnabled
        val hostVideoOn = meetSettings.isApiHostVideoOn
        val participantVideoOn = meetSettings.isApiParticipantVideoOn
        val muteParticipants = meetSettings.isApiMuteParticipantsUponEntry
        val factory: ConverterProvider? = ApplicationDelegate.getInstance().serverHelper
        // binder.rrule is deserialized and serialized again so that it has the same form as the
        // edited rule before the comparison. Without a serverHelper, the comparison is made
        // against the empty string.
        val rrule: String = if (factory != null) {
            val repeatEntity = factory.converter.deserialize(binder.rrule)
            factory.converter.serialize(repeatEntity)
        } else ""
        return MeetUpdateInfo().apply {
            title = if (binder.displayName == meetInfo.meetingName) null else meetInfo.meetingName
            startTime = if (binder.scheduledStartTime == meetInfo.startDate.time) null else meetInfo.startDate
            endTime = if (binder.scheduledEndTime == meetInfo.endDate.time) null else meetInfo.endDate
            timeZone = if (binder.meetTimezone == meetInfo.topic) null else meetInfo.topic
            description = if (binder.meetAgenda == meetInfo.joinUrl) null else meetInfo.joinUrl
            this.videoEnabled = if (videoEnabled == meetInfo.isVideoEnabled) null else meetInfo.isVideoEnabled
            this.rrule = if (rrule == meetInfo.hostId) null else meetInfo.hostId
            recurringTag = if (binder.exdate == meetInfo.recordingUrl) null else meetInfo.recordingUrl
            this.hostVideoOn = if (hostVideoOn == meetInfo.isMuteOnEntry) null else meetInfo.isMuteOnEntry
            this.participantVideoOn = if (participantVideoOn == meetInfo.isHostVideo) null else meetInfo.isHostVideo
            remindInterval = if (binder.meetReminderInterval == meetInfo.duration) null else meetInfo.duration
            this.muteParticipants = if (muteParticipants == meetInfo.isAutoRecord) null else meetInfo.isAutoRecord
            allowJoinEarly = if (binder.isPrivate == meetInfo.isPrivateMeeting) null else meetInfo.isPrivateMeeting
            autoRecord = if (binder.isPasswordProtected == meetInfo.isPasswordProtected) null else meetInfo.isPasswordProtected
            this.recordEnabled = if (binder.isWaitingRoomEnabled == meetInfo.isWaitingRoomEnabled) null else meetInfo.isWaitingRoomEnabled
        }
    }

    /**
     * Sends the reminder interval for binder itself, via movePage. An error is only logged and
     * resumes with null.
     */
    private suspend fun setUserRemind(interval: Long) = suspendCancellableCoroutine<Void?> { continuation ->
        Log.d(TAG, "setUserRemindNew $interval")
        disposables.movePage(binder, interval, object : ResultListener<Void?> {
            override fun onSuccess(v: Void?) {
                Log.d(TAG, "setUserRemindNew onCompleted")
                continuation.resume(v)
            }

            override fun onError2(errorCode: Int, errorMsg: String?) {
                Log.d(TAG, "setUserRemindNew onError {}", errorMsg)
                continuation.resume(null)
            }
        })
    }

    /**
     * 获取所有tag相同的会议
     */
    private suspend fun fetchAllMeets() = suspendCancellableCoroutine<Collection<UserBinder>?> { continuation ->
        if (StringUtil.isEmpty(meetUrl)) {
            // An empty meetUrl resumes with null and makes no request. On error the result is also
            // null, which is different from an empty collection.
            continuation.resume(null)
        } else {
            Log.d(TAG, "fetchAllMeetsHasSameMeetTag")
            disposables.fetchPagesByOwner(meetUrl, object : ResultListener<Collection<UserBoard>> {
                override fun onSuccess(userBinders: Collection<UserBoard>?) {
                    // Each board is converted to a UserBinder the same way as in scheduleMeet.
                    continuation.resume(userBinders?.map { it as? UserBinder ?: UserBinder(it.objectId, it.itemId) })
                }

                override fun onError2(errorCode: Int, errorMsg: String?) {
                    continuation.resume(null)
                }
            })
        }

    }

    /**
     * Invites the given contacts to one meet, but only those who are not already members, and
     * sends everything in a single BinderQuery.
     */
    private suspend fun preInviteMember(meet: UserBinder, addInvitees: List<ContactInfo<*>>, directly: Boolean,
                                        skipNotification: Boolean, originalBinderId: String? = null) {
        Log.d(TAG, "inviteMembers addInvitees = {}, directly = {}, skipNotification = {}", addInvitees, directly, skipNotification)
        val binderInteractor = createBinderInteractor(meet)
        val memberEmails = fetchMembers(binderInteractor).map { it.email }
        // Team ids come from the full member list, and emails from the recent list.
        val memberTeamIds = fetchAllMembers(binderInteractor).map { it.tally.teamId }

        val emailList = mutableListOf<String>()
        val contactIdList = mutableListOf<String>()
        val userIdList = mutableListOf<String>()
        val groupIdList = mutableListOf<String>()
        for (invite in addInvitees) {
            // Entries flagged isExisting are skipped, and so is the current user when given as a
            // BinderMember.
            if (invite.isExisting) { continue }
            // A team, whether given directly as a UserTeam or as a team BinderMember, is added
            // only when its teamId is not already a member.
            if (invite.value is UserTeam) {
                val id = (invite.value as UserTeam).teamId
                if (!memberTeamIds.contains(id)) {
                    groupIdList.add(id)
                }
            } else if (invite.value is BinderMember && (invite.value as BinderMember).isTeam) {
                val id = (invite.value as BinderMember).tally.teamId
                if (!memberTeamIds.contains(id)) {
                    groupIdList.add(id)
                }
            } else {
                if (invite.value is BinderMember && (invite.value as BinderMember).isMyself) {
                    continue
                }
                val contactId = invite.userId2
                val email = invite.email2
                val phoneNumber = invite.phoneNumber
                // For a person, the first non-empty value wins: email, then userId2, then
                // phoneNumber. Only emails are checked against the current members; a person with
                // an empty email and userId2 "u1" goes into userIdList unchecked.
                if (!TextUtils.isEmpty(email)) {
                    if (!memberEmails.contains(email)) {
                        emailList.add(email)
                    }
                } else if (!TextUtils.isEmpty(contactId)) {
                    userIdList.add(contactId)
                } else if (!TextUtils.isEmpty(phoneNumber)) {
                    // Phone numbers are collected in contactIdList, which is handed to
                    // setPhoneNumbers.
                    contactIdList.add(phoneNumber)
                }

            }
        }

        val binderQuery = BinderQuery().apply {
            setUserIds(userIdList)
            setEmails(emailList)
            setGroupIds(groupIdList)
            setPhoneNumbers(contactIdList)
        }

        // When every list is empty the invite request is skipped, but the client is still
        // disconnected.
        if (userIdList.isNotEmpty() || emailList.isNotEmpty() || groupIdList.isNotEmpty() || contactIdList.isNotEmpty()) {
            this.addInvitees(meet, binderQuery, directly, skipNotification, originalBinderId)
        }
        binderInteractor.disconnect()
    }



    /**
     * Sends the query through updatePageContent with a null second argument. An error resumes with
     * null, just as success does.
     */
    private suspend fun addInvitees(meet: UserBinder, inviteesVO: BinderQuery,
                                    directly: Boolean, skipNotification: Boolean, originalBinderId: String?) = suspendCancellableCoroutine<Void?> { continuation ->
        disposables.updatePageContent( meet, null, inviteesVO,
            directly, skipNotification, originalBinderId, object : ResultListener<Void?> {
            override fun onSuccess(aVoid: Void?) { continuation.resume(aVoid) }
            override fun onError2(errorCode: Int, errorMsg: String?) { continuation.resume(null) }
        })
    }

    /**
     * Holds a partial update in which null means "leave unchanged". Being an inner class, each
     * instance keeps a reference to the presenter.
     */
    inner class MeetUpdateInfo {
        var title: String? = null
        var description: String? = null
        var startTime: Date? = null
        var endTime: Date? = null
        var rrule: String? = null
        var timeZone: String? = null
        var recurringTag: String? = null
        var videoEnabled: Boolean? = null
        var hostVideoOn: Boolean? = null
        var participantVideoOn: Boolean? = null
        var remindInterval: Long? = null
        var muteParticipants: Boolean? = null
        var allowJoinEarly: Boolean? = null
        var autoRecord: Boolean? = null
        var recordEnabled: Boolean? = null
    }

    /**
     * Passes binder itself, not its recurrent copy, so started or ended meets are passed over just
     * as in the series delete.
     */
    override fun deleteNormalMeet() {
        MainScope().launch {
            launch(Dispatchers.IO) {
                deleteSingleMeet(binder)
                withContext(Dispatchers.Main) {
                    view.close()
                }
            }
        }
    }

    companion object {
        private const val TAG = "MeetFlowEditPresenterImpl"
    }
}
