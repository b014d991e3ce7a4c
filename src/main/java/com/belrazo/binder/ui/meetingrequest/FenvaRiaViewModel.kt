/*
 * Gathers and keeps the input for a meeting-scheduling action in one MeetInputData: session
 * settings, duration in minutes, scheduling window in days, host, assignee and participants.
 * initFenvaRiaData fills it from the edited binder's JSON, a template's JSON or defaults, then
 * refreshes participant presence and asks for busy time, which queryFenvaRiaTimeSlots reports
 * through loadState and busySlots. buildFenvaRia turns the input back into a CreateFenvaRia
 * request with millisecond values, and getCustomData serializes that request into actionConfig.
 * prepareActionView builds the single step for the first assignee. initFenvaRiaData must run
 * before the query and build methods, which read host, assignee and participants through non-null
 * assertions.
 */
package com.belrazo.binder.ui.meetingrequest

import androidx.lifecycle.viewModelScope
import androidx.lifecycle.MutableLiveData
import app.chat.item.ContactInfo
import entity.StepDraft
import app.meet3.MyProfileInteractorImpl
import app.meet3.ResultListener
import app.sync.SessionManager as Session
import app.util4.ActorNameUtils
import app.util4.UserCapUtil
import com.google.gson.Gson
import app.model.BinderTransaction
import app.model.BizGroupMember as ServerUser
import app.model.UserProfile as UserObject
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.binder.ui.vo.GoogleContact
import com.belrazo.binder.ui.vo.LocalContact
import com.belrazo.util.Log
import java.util.Calendar
import kotlin.math.min
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.fenvaria.CreateFenvaRia
import app.fenvaria.MeetInputData
import app.fenvaria.MrAvailability
import app.fenvaria.QueryStatus
import app.fenvaria.queryBusyTime

class FenvaRiaViewModel : TransactionViewModel() {
    /**
     * HIDE when there are fewer than two participants or more than the cap, QUERYING while busy
     * time is fetched, SUCCESS with a non-empty result, FAILED otherwise.
     */
    val loadState = MutableLiveData<QueryStatus>()
    private val userRepo = Session.getInstance().getPresenceManager()
    /**
     * Null until buildFenvaRia first runs, and reused after that; while null, getCustomData defers
     * to the superclass.
     */
    private var fenvaRia: CreateFenvaRia? = null
    /**
     * Set to 1 after each presence batch that succeeds, so a large participant list can emit it
     * several times.
     */
    val progress = MutableLiveData<Int>()

    /**
     * Replaced with a fresh instance only on first-time creation; the other paths mutate it in
     * place.
     */
    private var mMeetInputData = MeetInputData()
    /**
     * Holds the last busy-time result. Null or empty counts as a failed query.
     */
    var busySlots: List<MrAvailability>? = null

    init {
        actionConfig.type = 40
        actionConfig.customType = 40
    }

    fun initFenvaRiaData() {
        // A duration of 0 marks input that has not been filled yet, because every filling path
        // sets a non-zero duration. Edit mode with input already filled falls through to the
        // assignee re-sync branch below.
        if (isEditMode() && inputData.duration == 0) {
            val data = currentBinder
            data?.let {
                val createFenvaRiaData = Gson().fromJson(it.customData, CreateFenvaRia::class.java)
                mMeetInputData.session = createFenvaRiaData.session
                // Stored values are milliseconds and are cut down by integer division: 1,800,000
                // ms gives 30 minutes, and 2,592,000,000 ms divided by 86,400,000 gives 30 days.
                mMeetInputData.duration = (createFenvaRiaData.duration / 60000).toInt()
                mMeetInputData.scheduleWindow = (createFenvaRiaData.scheduleWindow / (3600000 * 24)).toInt()
                mMeetInputData.creator = currentUser
                mMeetInputData.participants = mutableListOf()
                mMeetInputData.assignee = assignees[0].user!!
                createFenvaRiaData.participants?.let {
                    // With no host in the stored request, the assignee's id stands in for it.
                    // Participants are then filled asynchronously, and that coroutine runs the
                    // presence and slot queries itself.
                    val hostId = createFenvaRiaData.host?.id ?: mMeetInputData.assignee!!.userId
                    queryUserObjectByIds(hostId, it)
                }
            }
        } else {
            // The duration is still 0 on first-time creation. Otherwise the input is already
            // filled, and only the assignee is brought in line with assignees.
            if (inputData.duration == 0) {
                // first time
                mMeetInputData = MeetInputData()
                val data = sourceObject
                if (data != null) {
                    val request = Gson().fromJson(data.customData, CreateFenvaRia::class.java)
                    mMeetInputData.session = request.session
                    mMeetInputData.duration = (request.duration / 60000).toInt()
                    mMeetInputData.scheduleWindow = (request.scheduleWindow / (3600000 * 24)).toInt()
                } else {
                    mMeetInputData.session = CreateFenvaRia.Session()
                    mMeetInputData.session?.apply {
                        // Only one session flag is switched on, in priority order: private, then
                        // password, then waiting room.
                        if (Session.getInstance().messageCache.orgConfig.isPrivateMeetEnabled) {
                            this.isPrivate = true
                        } else if (Session.getInstance().messageCache.orgConfig.isMeetPasswordEnabled) {
                            this.passwordProtected = true
                        } else {
                            this.enableWaitingRoom = true
                        }
                    }
                    // Defaults are a 30-minute meeting inside a 30-day window.
                    mMeetInputData.duration = 30
                    mMeetInputData.scheduleWindow = 30
                }
                mMeetInputData.creator = currentUser
                mMeetInputData.host = mMeetInputData.creator
                mMeetInputData.participants = mutableListOf()
                // On creation the creator is the host and the first participant.
                mMeetInputData.participants!!.add(ContactInfo.ofUser(mMeetInputData.host))
                mMeetInputData.assignee = assignees[0].user!!
            } else {
                // Drops the previous assignee's participant entry, but only the first match and
                // not if that person is also the host. The current first assignee then takes their
                // place.
                val assignee = mMeetInputData.assignee
                if (assignee != null) {
                    val iterator = mMeetInputData.participants?.iterator()
                    if (iterator != null) {
                        while (iterator.hasNext()) {
                            val contact = iterator.next()
                            if (contact.userId2 == assignee.userId && contact.userId2 != mMeetInputData.host?.userId) {
                                iterator.remove()
                                break
                            }
                        }
                    }
                }
                mMeetInputData.assignee = assignees[0].user!!
                // Removes email or phone entries that match the new assignee's email or phone, so
                // the assignee is not listed twice.
                removeDuplicateContacts(mutableListOf<ContactInfo<*>>().apply { add(ContactInfo(mMeetInputData.assignee)) })
            }

            // Runs on the first-time and returning paths. The edit-mode load does these two steps
            // at the end of its lookup coroutine instead.
            updateUserInfos(inputData.participantsWithAssignee)
            queryFenvaRiaTimeSlots()
        }
    }

    /**
     * assigneeId receives the host id chosen by initFenvaRiaData. A looked-up user with that id
     * becomes inputData.host. When the creator is the host, the creator is added directly and no
     * lookup is made for that id.
     */
    private fun queryUserObjectByIds(assigneeId: String, attendees: List<CreateFenvaRia.User>) {
        val userIds = attendees.mapNotNull { it.id }
            .filter { it.isNotEmpty() }.toMutableList()
        if (mMeetInputData.creator!!.userId != assigneeId) {
            userIds.add(assigneeId)
        } else {
            mMeetInputData.host = mMeetInputData.creator
            mMeetInputData.participants!!.add(ContactInfo.ofUser(mMeetInputData.host))
        }

        // Empty strings are filtered out, so only attendees with a usable email or phone become
        // contact entries.
        val emails = attendees.mapNotNull { it.email }
            .filter { it.isNotEmpty() }
        val phones = attendees.mapNotNull { it.phone }
            .filter { it.isNotEmpty() }

        viewModelScope.launch {
            if (userIds.isNotEmpty()) {
                val participants = mutableListOf<UserObject>()
                // When this flag is off or the server lookup fails, each id is looked up locally as
                // a contact, then a chat, then a user. Ids that match none of these are dropped.
                val usersFromServer = if (MyProfileInteractorImpl.getInstance().config.unreadCount) fetchUsersByIds(userIds) else null
                if (usersFromServer == null) {
                    userIds.map {
                        var user: UserObject? = null
                        user = Session.getInstance().getConferenceManager().getContactById(it)
                        if (user == null) {
                            user = Session.getInstance().getConferenceManager().getChatById(it)
                        }
                        if (user == null) {
                            user = Session.getInstance().getConferenceManager().getUserById(it)
                        }
                        if (user != null) {
                            participants.add(user)
                        }
                    }
                } else {
                    participants.addAll(usersFromServer)
                }

                // The userId2 check stops a user from being added twice, for example a creator
                // added earlier as host.
                participants.forEach {
                    if (it.userId == assigneeId) {
                        inputData.host = it
                    }
                    inputData.participants?.let { list ->
                        if (!list.any { contact -> contact.userId2 == it.userId }) {
                            list.add(ContactInfo.ofUser(it))
                        }
                    }
                }
            }

            // Email and phone attendees are added even when there are no user ids. Entries equal
            // to the assignee's email or phone are skipped.
            emails.forEach {
                if (inputData.assignee?.email != it) {
                    val contact = GoogleContact()
                    contact.email = it
                    inputData.participants!!.add(ContactInfo.ofGoogleContact(contact))
                }
            }

            phones.forEach {
                if (inputData.assignee?.phoneNumber != it) {
                    val contact = LocalContact()
                    contact.phoneNum = it
                    inputData.participants!!.add(ContactInfo.ofLocalContact(contact))
                }
            }

            // Runs after the lookups, so presence and busy time see the completed participant
            // list.
            updateUserInfos(inputData.participantsWithAssignee)
            queryFenvaRiaTimeSlots()
        }
    }

    /**
     * Suspends until the callback resumes it. If viewModelScope is cancelled, the wait ends with
     * it.
     */
    private suspend fun fetchUsersByIds(userIds: List<String>): List<ServerUser>? = suspendCancellableCoroutine { cont ->
        Session.getInstance().conferenceManager.fetchUsersByIds(userIds, FetchUsersCallback(cont))
    }

    /**
     * Adapts the callback listener to a continuation. Each callback path resumes exactly once.
     */
    private class FetchUsersCallback(private val continuation: CancellableContinuation<List<ServerUser>?>) : ResultListener<List<ServerUser>> {

        override fun onSuccess(response: List<ServerUser>) {
            continuation.resume(response, null)
        }

        override fun onError2(errorCode: Int, message: String) {
            // Errors resume with null instead of throwing. Callers fall back to a local lookup on null.
            continuation.resume(null, null)
        }
    }

    fun queryFenvaRiaTimeSlots() {
        Log.d(TAG, "queryFenvaRiaTimeSlots: ")
        viewModelScope.launch {
            // The window opens two hours from now. At 10:00 on day D with a 30-day window,
            // tmpEndTime is 12:00 on D+30, and endTime becomes 23:59:59.999 of that day in the
            // default time zone.
            val startTime = Calendar.getInstance().timeInMillis + (2 * 3600 * 1000)
            // The multiplication is done in Long because 30 × 86,400,000 = 2,592,000,000 overflows
            // Int.
            val tmpEndTime = startTime + inputData.scheduleWindow * (24 * 3600 * 1000.toLong())
            val calendar = Calendar.getInstance().apply {
                timeInMillis = tmpEndTime
                set(Calendar.HOUR_OF_DAY, 23)
                set(Calendar.MINUTE, 59)
                set(Calendar.SECOND, 59)
                set(Calendar.MILLISECOND, 999)
            }
            val endTime = calendar.timeInMillis
            Log.d(TAG, "tmpEndTime=$tmpEndTime, endTime=$endTime")
            // Email and phone contacts are left out of the ids sent to the busy-time query.
            val list = inputData.participantsWithAssignee.filterNot {
                it.value is GoogleContact || it.value is LocalContact
            }
            val userIds = list.map { it.userId2 }
            // The cap is 10 unless UserCapUtil reports a non-zero value, in which case the smaller
            // of the two is used. A value of 6 gives 6; a value of 25 gives 10.
            var sessionUsersMax = 10
            if (UserCapUtil.getSessionUsersMax().toInt() != 0) {
                sessionUsersMax = (min(10, UserCapUtil.getSessionUsersMax().toInt()))
            }
            // size counts every participant, email and phone contacts included. A host alone gives
            // size 1, so the query is hidden.
            val size = inputData.participantsWithAssignee.size
            if (size <= 1 || size > sessionUsersMax) {
                loadState.setValue(QueryStatus.HIDE)
                return@launch
            }
            loadState.setValue(QueryStatus.QUERYING)
            queryBusyTime(
                viewModelScope,
                userIds,
                startTime,
                endTime,
                inputData.duration * 60000L,
                {
                    busySlots = it
                    // An empty slot list is reported as FAILED, the same as a null one.
                    if (busySlots == null || busySlots!!.isEmpty()) {
                        loadState.setValue(QueryStatus.FAILED)
                    } else {
                        loadState.setValue(QueryStatus.SUCCESS)
                    }
                }
            ) { _, _ ->
                loadState.setValue(QueryStatus.FAILED)
            }
        }
    }

    /**
     * Only participants whose value is a UserObject get a presence update.
     */
    fun updateUserInfos(participants: List<ContactInfo<*>>?) {
        if (participants.isNullOrEmpty()) return
        val userProfiles = mutableListOf<UserObject>()
        participants.forEach {
            if (it.value is UserObject) {
                (it.value as UserObject).let { u -> userProfiles.add(u) }
            }
        }

        // presence is updated in batches of 500 users
        val size = userProfiles.size
        val batch = 500
        var start = 0
        // With 1,203 profiles the batches are [0,500), [500,1000) and [1000,1203), which makes
        // three calls. Failed batches are ignored and do not set progress.
        while (start < size) {
            val end = start + batch
            val subUserProfiles = userProfiles.subList(start, min(size, end))

            userRepo.updateUsersPresence(subUserProfiles, object : ResultListener<Void?> {
                override fun onSuccess(response: Void?) {
                    progress.setValue(1)
                }

                override fun onError2(errorCode: Int, message: String) {

                }
            })

            start = end
        }
    }

    /**
     * Removes email or phone participants whose address or number matches any UserObject in
     * contacts. Returns at once if there is no participant list.
     */
    fun removeDuplicateContacts(contacts: List<ContactInfo<*>>) {
        val iterator = mMeetInputData.participants?.iterator() ?: return
        while(iterator.hasNext()) {
            val contact = iterator.next()
            if(contact.value is GoogleContact) {
                val googleContact = contact.value as GoogleContact
                if(contacts.any { it.value is UserObject && (it.value as UserObject).email == googleContact.email}) {
                    iterator.remove()
                }
            } else if(contact.value is LocalContact) {
                val localContact = contact.value as LocalContact
                if(contacts.any { it.value is UserObject && (it.value as UserObject).phoneNumber == localContact.phoneNum }) {
                    iterator.remove()
                }
            }
        }
    }

    /**
     * Minutes and days go back to milliseconds: 45 minutes becomes 2,700,000 and 7 days becomes
     * 604,800,000. Host and assignee must already be set.
     */
    fun buildFenvaRia() {
        if (fenvaRia == null) {
            fenvaRia = CreateFenvaRia()
        }

        fenvaRia!!.duration = inputData.duration * 60000L
        fenvaRia!!.scheduleWindow = inputData.scheduleWindow * (24 * 3600 * 1000L)
        fenvaRia!!.host = CreateFenvaRia.User(
            inputData.host!!.userId,
            inputData.host!!.let { ActorNameUtils.getNameOrEmpty(it) }
        )
        fenvaRia!!.session = inputData.session
        // The list is reused and cleared so that repeated builds do not pile up entries.
        if (fenvaRia!!.participants == null) fenvaRia!!.participants = mutableListOf()
        fenvaRia!!.participants!!.clear()
        // The host, who is stored separately, and the assignee are left out. Each remaining entry
        // becomes a User with id and name, email only, or phone only. Other value types are
        // skipped.
        inputData.participantsWithAssignee.filterNot { it.userId2 == inputData.host!!.userId || it.userId2 == inputData.assignee!!.userId }.forEach {
                val value = it.value
                if (value is UserObject) {
                    fenvaRia!!.participants!!.add(
                        CreateFenvaRia.User(
                            value.userId,
                            value.let { profile ->
                                ActorNameUtils.getNameOrEmpty(
                                    profile
                                )
                            }
                        )
                    )
                } else if (value is GoogleContact) {
                    fenvaRia!!.participants!!.add(CreateFenvaRia.User(email = value.email))
                } else if (value is LocalContact) {
                    fenvaRia!!.participants!!.add(CreateFenvaRia.User().apply {
                        phone = value.phoneNum
                    })
                }
            }

        // The serialized request is stored on actionConfig, so the latest build is what the action
        // carries.
        actionConfig.customData = getCustomData()
    }

    /**
     * Parses the binder's stored JSON and compares it with the built request using
     * CreateFenvaRia's equals. With no binder, any built request counts as changed.
     */
    override fun BinderTransaction.customDataChanged(): Boolean {
        val data = currentBinder
        val request = if (data != null) Gson().fromJson(data.customData, CreateFenvaRia::class.java) else null
        return request != fenvaRia
    }

    /**
     * Steps are rebuilt from scratch as one step of type 0 for the first assignee. Without
     * template steps, the step gets order 1 and a single confirm action. Otherwise it copies the
     * first template step's order and actions.
     */
    override fun prepareActionView() {
        Log.d(TAG, "generateSteps: ")
        actionConfig.steps.clear()

        val template = sourceObject
        val templateSteps = template?.fetchSteps()
        val flowStepGroup = actionConfig.steps

        val new = StepDraft()
        new.member = assignees[0].user
        new.type = 0
        if (templateSteps.isNullOrEmpty()) {
            new.order = 1
            new.actions.add(BinderTransaction.StepAction("Button1", "branding", "Confirm", "this is payload field", "Confirmed", false, false, false, "ACTION_TYPE_CONFIRM"))
        } else {
            // An order number of 0 or below becomes 1.
            new.order = templateSteps[0].orderNumber.coerceAtLeast(1)
            new.actions.addAll(templateSteps[0].actions)
        }

        flowStepGroup!!.add(new)
    }

    override fun getCustomData(): String {
        val request = fenvaRia
        if (request != null) {
            // The shape that initFenvaRiaData and isDataChanged read back: the request itself.
            return Gson().toJson(request)
        }
        // This is used when buildFenvaRia has not run yet.
        return super.getCustomData()
    }

    /**
     * Both this and isSharingEnabled need the config's unreadCount flag and the matching message
     * manager permission.
     */
    val isSchedulingEnabled: Boolean
        get() = MyProfileInteractorImpl.getInstance().config.unreadCount && Session.getInstance().messageManager.canUseCalendar()

    val isSharingEnabled: Boolean
        get() = MyProfileInteractorImpl.getInstance().config.unreadCount && Session.getInstance().messageManager.canShareMeet()

    /** Recording is offered when the app's recording feature is on and the user may record. */
    val isRecordingEnabled: Boolean
        get() = feature.FeatureToggles.getInstance().isEnabled(app.res.FeatureFlags.recording_enabled) && Session.getInstance().messageManager.canRecord()

    /** The org enforces auto recording, so it cannot be switched off. */
    val isRecordingRequired: Boolean
        get() = Session.getInstance().messageManager.isAutoRecordingEnforced()

    /**
     * Returns the backing object itself, so any change made through it changes the view model's
     * state.
     */
    val inputData: MeetInputData
        get() = mMeetInputData

    /**
     * Read when filling the input and used as its creator.
     */
    val currentUser: UserObject
        get() = tempBinder.owner

    companion object {
        private const val TAG = "FenvaRiaViewModel"
    }
}
