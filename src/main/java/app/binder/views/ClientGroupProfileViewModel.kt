/*
 * Loads a client group's members and its related binders, then runs membership edits, chats,
 * meetings and permission checks for the profile screen. Each result is reported to observers
 * through LiveData status objects. loadMemberAndManagers sets the team and cancels any earlier
 * load. It then fetches members and splits them into two sorted lists, fetches binders and sorts
 * them, and queries presence before posting COMPLETED. The callback-based service calls are
 * wrapped in suspend functions that turn errors into null or false instead of exceptions. The edit
 * methods dereference team with !!, so a load must run first, and isClientGroupAccessible and
 * updateClientMembers read the lists that the load filled.
 */
package app.binder.views

import app.meet3.PresenceInteractor
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.MutableLiveData

import app.chat.live.MepClientDelegate
import app.call3.CallManager
import app.chat.PrivateChatCreator
import app.core.UserItem
import app.meet3.MyProfileInteractorImpl
import app.meet3.ResultListener
import app.meet3.TeamRepository
import app.meet3.TeamsInteractor
import app.meet3.UserTeamsInteractor
import app.model.BizGroupMember
import app.model.Group
import app.model.UserBinder
import app.model.UserProfile
import app.repository.Fetcher
import app.resource.LoadResult
import app.res.MepClient
import app.sync.SessionManager
import app.ui.listener.ResultCallback
import app.util4.ActorNameUtils
import call.CallSession
import com.belrazo.binder.ui.meet.MeetManager
import com.belrazo.util.Log
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class ClientGroupProfileViewModel : ViewModel() {
    private val clientService: TeamsInteractor = UserTeamsInteractor()
    /**
     * Set only by loadMemberAndManagers, so the add and remove methods throw a
     * NullPointerException if they are called before any load.
     */
    var team: Group? = null
        private set
    /**
     * Gets members whose isRestricted is true, while otherMembers gets the rest. Both are sorted
     * with userComparator, and updateClientMembers diffs a new selection against this list only.
     */
    val members = ArrayList<BizGroupMember>()
    val otherMembers = ArrayList<BizGroupMember>()
    /**
     * Binders returned by retrieveGroupBinders, kept in the order set by comparator.
     */
    val pendingUsers = ArrayList<UserBinder>()

    /**
     * Goes to REQUESTING and then COMPLETED; a failed fetch only leaves its list empty before
     * COMPLETED is posted.
     */
    val loadStatus = MutableLiveData<LoadResult<Boolean>>()
    /**
     * Kept so that a new load can cancel the previous coroutine before the shared lists are
     * cleared and refilled.
     */
    private var loadJob: Job? = null

    val removeStatus = MutableLiveData<LoadResult<Boolean>>()
    val addStatus = MutableLiveData<LoadResult<Boolean>>()
    val chatStatus = MutableLiveData<LoadResult<Boolean>>()
    val meetStatus = MutableLiveData<LoadResult<Boolean>>()
    val presenceStatus = MutableLiveData<LoadResult<Boolean>>()

    val selectedUser = MutableLiveData<UserProfile>()

    /**
     * Resumes with null on error, so the loader treats a failure as no data rather than catching
     * an exception.
     */
    private suspend fun fetchMembers() = suspendCancellableCoroutine<List<BizGroupMember>?> { cont ->
        clientService.retrieveTeamMembers(
            team,
            object : ResultListener<List<BizGroupMember>> {
                override fun onSuccess(result: List<BizGroupMember>) {
                    cont.resume(result)
                }

                override fun onError2(errorCode: Int, message: String) {
                    cont.resume(null)
                }

            }, false
        )
    }

    /**
     * Builds a new TeamRepository on each call and, like fetchMembers, resumes with null on error.
     */
    private suspend fun fetchUsers() = suspendCancellableCoroutine<List<UserBinder>?> { cont ->
        TeamRepository().retrieveGroupBinders(team, object : ResultListener<List<UserBinder>> {
            override fun onSuccess(result: List<UserBinder>) {
                cont.resume(result)
            }

            override fun onError2(errorCode: Int, message: String) {
                cont.resume(null)
            }

        })
    }

    /**
     * Suspending form of removeMember that returns success as a Boolean, so updateClientMembers
     * can stop at the first failure.
     */
    private suspend fun removeMemberAwait(member: UserProfile) =
        suspendCancellableCoroutine<Boolean> { cont ->
            clientService.unassignFromTeam(member, team!!, object : ResultListener<Void> {
                override fun onSuccess(result: Void?) {
                    cont.resume(true)
                }

                override fun onError2(errorCode: Int, message: String) {
                    cont.resume(false)
                }

            })
        }

    /**
     * Sends all new ids in a single assignToTeam request.
     */
    private suspend fun addMembers(userIds: List<String>) = suspendCancellableCoroutine<Boolean> { cont ->
        clientService.assignToTeam(userIds, team!!, object : ResultListener<Void> {
            override fun onSuccess(result: Void?) {
                cont.resume(true)
            }

            override fun onError2(errorCode: Int, message: String) {
                cont.resume(false)
            }

        })
    }

    /**
     * False when the org config disables client groups. Org admins always pass, while any other
     * user must appear among otherMembers, so a non-admin gets false until a load has filled that
     * list.
     */
    fun isClientGroupAccessible(): Boolean {
        val groupObj = SessionManager.getInstance().messageCache.orgConfig
        if (!groupObj.isClientGroupEnabled) {
            return false
        }
        val curUser = MyProfileInteractorImpl.getInstance().getCurrentUser()
        if (!curUser.isOrgAdmin) {
            if (!otherMembers.map { it.userId }
                    .contains(MyProfileInteractorImpl.getInstance().getCurrentUser().userId)) {
                return false
            }
        }
        return true
    }

    // Conversations first, then relations with a social type, then other relations, then the rest;
    // newest first within each group
    private val comparator = Comparator { o1: UserBinder, o2: UserBinder ->
        if (o1.isConversation && o2.isConversation) {
            // compareValues with o2 first gives descending order: timestamps 200 and 100 put the
            // 200 entry ahead.
            return@Comparator compareValues(o2.lastFeedTimestamp, o1.lastFeedTimestamp)
        } else if (o1.isConversation)
            return@Comparator -1
        else if (o2.isConversation)
            return@Comparator 1
        else if (o1.isRelation) {
            // A relation with a social type precedes plain relations and non-relations, and ties
            // only with another social relation by timestamp.
            if (o1.socialType != 0) {
                if (o2.isRelation) {
                    if (o2.socialType != 0)
                        return@Comparator compareValues(
                            o2.lastFeedTimestamp,
                            o1.lastFeedTimestamp
                        )
                    else
                        return@Comparator -1
                } else
                    return@Comparator -1
            } else {
                // A relation without a social type yields to a social relation, ties by timestamp
                // with another plain relation, and still precedes every non-relation.
                if (o2.isRelation) {
                    if (o2.socialType != 0)
                        return@Comparator 1
                    else
                        return@Comparator compareValues(
                            o2.lastFeedTimestamp,
                            o1.lastFeedTimestamp
                        )
                } else
                    return@Comparator -1
            }
        } else if (o2.isRelation) {
            return@Comparator 1
        }

        // Reached only when neither entry is a conversation or a relation.
        return@Comparator compareValues(o2.lastFeedTimestamp, o1.lastFeedTimestamp)
    }

    /**
     * Steps run in sequence inside one coroutine: members, then binders, then presence. LiveData
     * setValue needs the main thread, which viewModelScope uses.
     */
    fun loadMemberAndManagers(team: Group) {
        this.team = team
        loadJob?.cancel()
        members.clear()
        otherMembers.clear()
        pendingUsers.clear()
        loadStatus.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        loadJob = viewModelScope.launch {
            val memberList = fetchMembers()
            if (memberList != null) {
                for (member in memberList) {
                    if (member.isRestricted) {
                        members.add(member)
                    } else {
                        otherMembers.add(member)
                    }
                }
            }
            // Sorting runs even after a failed fetch; empty lists are left as they are.
            members.sortWith(userComparator)
            otherMembers.sortWith(userComparator)
            val managerList = fetchUsers()
            if (managerList != null) {
                pendingUsers.addAll(managerList.sortedWith(comparator))
            }
            // Presence is requested without waiting for its answer, which arrives separately
            // through presenceStatus.
            if (memberList != null)
                queryPresenceStatus(memberList)
            loadStatus.setValue(LoadResult(LoadResult.LoadState.COMPLETED))
        }
    }

    /**
     * A registered contact handler takes precedence over the call button handler. Returns false
     * when neither is set, so the caller can fall back to its own handling. The cast throws if the
     * client delegate is of another type.
     */
    fun notifyCallButtonClicked(userObject: UserProfile): Boolean {
        val mepClient = MepClient.getClientDelegate() as MepClientDelegate
        val handler = mepClient.contactHandler

        if (handler != null) {
            Log.i(TAG, "Click call button: notify callback")
            val contact = UserItem(userObject)
            handler.onEntityUpdate(null, contact)
            return true
        }

        val mepClient2 = MepClient.getClientDelegate() as MepClientDelegate
        val callButtonHandler = mepClient2.callButtonHandler
        if (callButtonHandler != null) {
            Log.i(TAG, "notifyCallButtonClicked: didTapMeetNow")
            val contact = UserItem(userObject)
            callButtonHandler.onEntityEvent(null, contact)
            return true
        }

        return false
    }

    /**
     * Only success is published; errors are only logged, so presenceStatus never reports FAILED.
     */
    fun queryPresenceStatus(users: List<UserProfile>) {
        SessionManager.getInstance().presenceManager.queryPresenceList(
            users,
            object : ResultListener<List<PresenceInteractor.PresenceData>> {
                override fun onSuccess(result: List<PresenceInteractor.PresenceData>) {
                    Log.d(TAG, "queryPresenceStatus onCompleted.")
                    presenceStatus.setValue(LoadResult(LoadResult.LoadState.COMPLETED))
                }

                override fun onError2(errorCode: Int, message: String) {
                    Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, message)
                }
            }
        )
    }

    /**
     * Changes only the server-side assignment. The local member lists stay as they are until the
     * next load.
     */
    fun removeMember(member: UserProfile) {
        removeStatus.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        clientService.unassignFromTeam(member, team!!, object : ResultListener<Void> {
            override fun onSuccess(result: Void?) {
                removeStatus.setValue(LoadResult(LoadResult.LoadState.COMPLETED))
            }

            override fun onError2(errorCode: Int, message: String) {
                removeStatus.setValue(LoadResult(LoadResult.LoadState.FAILED))
            }
        })
    }

    /**
     * Resolves the binder to attach to the meeting. On success the session is registered with
     * CallManager before COMPLETED is posted, and the selected user is published after that.
     */
    fun startMeet(userObject: UserProfile, topic: String) {
        meetStatus.setValue(LoadResult(LoadResult.LoadState.REQUESTING))

        val messageManager = SessionManager.getInstance().messageManager
        val options = Fetcher.RequestOptions()
        val currentUser = MyProfileInteractorImpl.getInstance().getCurrentUser()
        val portalManager = SessionManager.getInstance().syncManager
        var selectedUser: UserBinder? = null
        // When ownership differs and a chat exists for the target id, findBinder is tried first.
        // findBinderByUserId is the fallback in every other case, or when the first lookup finds
        // nothing.
        if (currentUser.isOwner != userObject.isOwner) {
            val member = SessionManager.getInstance().conferenceManager.getChatById(userObject.userId)
            if (member != null) {
                selectedUser = portalManager.findBinder(userObject.userId)
            }
        }
        if (selectedUser == null) {
            selectedUser = portalManager.findBinderByUserId(userObject.userId)
        }
        options.persist = messageManager.canAutoRecordMeet()
        options.user = selectedUser
        options.paused = false

        MeetManager.getInstance().joinMeet(topic, UserItem(userObject), options,
            object : ResultCallback<CallSession> {
                override fun onSuccess(callSession: CallSession) {
                    CallManager.getInstance().setCall(callSession)
                    meetStatus.setValue(LoadResult(LoadResult.LoadState.COMPLETED))
                    this@ClientGroupProfileViewModel.selectedUser.setValue(userObject)
                }

                override fun onError(errorCode: Int, errorMsg: String) {
                    meetStatus.setValue(LoadResult(LoadResult.LoadState.FAILED))
                }

            })
    }

    /**
     * Passes the existing chat object to PrivateChatCreator when ownership differs and such a chat
     * exists; otherwise it passes the profile itself.
     */
    fun startChat(userObject: UserProfile) {
        Log.d(TAG, "startChat: ")
        chatStatus.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        val privateChatCreator =
            PrivateChatCreator(false, object : ResultCallback<String> {
                override fun onSuccess(chatId: String?) {
                    MepClient.openChat(chatId!!, 0, null)
                    chatStatus.setValue(LoadResult(LoadResult.LoadState.COMPLETED))
                }

                override fun onError(errorCode: Int, errorMsg: String) {
                    chatStatus.setValue(LoadResult(LoadResult.LoadState.FAILED))
                }

            })

        val curUser = MyProfileInteractorImpl.getInstance().getCurrentUser()
        if (curUser.isOwner != userObject.isOwner) {
            val member = SessionManager.getInstance().conferenceManager.getChatById(userObject.userId)
            if (member != null) {
                privateChatCreator.execute(member)
            } else {
                privateChatCreator.execute(userObject)
            }
        } else {
            privateChatCreator.execute(userObject)
        }
    }

    /**
     * Diffs the new selection against members by userId. Example: current {a, b} and selection {b,
     * c} give toBeAdded {c} and toBeRemoved {a}.
     */
    fun updateClientMembers(members: List<UserProfile>) {
        addStatus.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        val originalIds = members.map { it.userId }
        val previousIds = this.members.map { it.userId }
        val toBeAddedIds = originalIds.subtract(previousIds.toSet())
        val toBeRemovedIds = previousIds.subtract(originalIds.toSet())
        // Assign the newly selected users first, then unassign the ones no longer selected
        viewModelScope.launch {
            if (toBeAddedIds.isNotEmpty()) {
                val addResult = addMembers(toBeAddedIds.toList())
                if (!addResult) {
                    addStatus.setValue(LoadResult(LoadResult.LoadState.FAILED))
                    return@launch
                }
            }
            for (removeId in toBeRemovedIds) {
                // Looks up the BizGroupMember for the id, because removeMemberAwait needs the
                // member object, not just the id; an id with no match is skipped.
                val m = this@ClientGroupProfileViewModel.members.firstOrNull { it.userId == removeId }
                if (m != null) {
                    val removeResult = removeMemberAwait(m)
                    if (!removeResult) {
                        addStatus.setValue(LoadResult(LoadResult.LoadState.FAILED))
                        return@launch
                    }
                }
            }
            addStatus.setValue(LoadResult(LoadResult.LoadState.COMPLETED))
        }
    }

    /**
     * Uses the same binder lookup as startMeet. True when a binder is found, or else when the
     * camera is allowed and the user has no social link.
     */
    fun canStartMeetWith(user: UserProfile): Boolean {
        val portalMgr = SessionManager.getInstance().syncManager
        val currentUser = MyProfileInteractorImpl.getInstance().getCurrentUser()
        var userBinder: UserBinder? = null
        if (currentUser.isOwner != user.isOwner) {
            val member =
                SessionManager.getInstance().conferenceManager.getChatById(user.userId)
            if (member != null) {
                userBinder = portalMgr.findBinder(user.userId)
            }
        }
        if (userBinder == null) {
            userBinder = portalMgr.findBinderByUserId(user.userId)
        }
        return userBinder != null ||
                SessionManager.getInstance().messageManager.canUseCamera() && !user.hasSocial()
    }

    /**
     * False for disabled users. Also false when all of these hold together: the current user is an
     * owner, the target is restricted, the org disables collaborator conversation creation, and
     * getChatById finds no chat for the target id.
     */
    fun canRemoveUser(user: UserProfile): Boolean {
        val groupObj = SessionManager.getInstance().messageCache.orgConfig
        val curUser = MyProfileInteractorImpl.getInstance().getCurrentUser()
        val userIsAlreadyInGroup = SessionManager.getInstance().conferenceManager.getChatById(user.userId) == null
        return !(curUser.isOwner && user.isRestricted && groupObj.isCollaboratorConversationCreationDisabled && userIsAlreadyInGroup)
                && !user.isDisabled
    }

    /**
     * Requires whiteboard permission and a user without a social link.
     */
    fun canStartCallWith(user: UserProfile): Boolean {
        return SessionManager.getInstance().messageManager.canUseWhiteboard() && !user.hasSocial()
    }

    /**
     * Hosts come first, then display names compared ignoring case. Example: host "zed" precedes
     * non-host "amy", while non-hosts "bob" and "Alice" put Alice first.
     */
    val userComparator: Comparator<BizGroupMember> = Comparator { x, y ->
        if (x.isHost && !y.isHost)
            -1
        else if (!x.isHost && y.isHost)
            1
        else {
            val xName = ActorNameUtils.getDisplayName(x)
            val yName = ActorNameUtils.getDisplayName(y)
            xName.compareTo(yName, ignoreCase = true)
        }
    }

    companion object {
        private const val TAG = "ClientGroupProfileViewModel"
    }
}
