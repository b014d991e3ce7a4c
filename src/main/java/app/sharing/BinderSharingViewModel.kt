/*
 * Drives a binder's sharing screen. It loads members, requesting users and view tokens through a
 * BinderActionsFactory interactor and publishes them as LiveData. Interactor events land in
 * binderListener, which re-reads the member cache, reloads the last workflow's assignee ids into
 * memberIds and rebuilds presenceState through refreshMembers. membersListener keeps sharedUsers
 * in sequence order, and presence pushes change members already inside presenceState and raise
 * presenceChanged. Link-type changes and member removals chain several asynchronous calls;
 * linkStatus and removeStatus go 100, then 200 or a 3xx code, then back to 0.
 */
package app.sharing

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.chat3.Chat
import app.res.MepClient
import com.belrazo.util.Log
import com.belrazo.util.removeIfCompatible
import app.config.DomainConfig
import app.chat.live.MEPChat
import app.chat.live.MepClientDelegate
import app.meet3.ApiClient
import app.meet3.BinderActionsFactory
import app.meet3.MyProfileInteractorImpl
import app.meet3.PresenceInteractor
import app.meet3.ResultListener
import app.model.BizGroupMember
import app.model.Board
import app.model.GroupMembership
import model.GroupToken
import app.model.Workflow
import query.BinderQuery
import app.sync.PagedChangeListener
import app.sync.PresenceManager
import app.sync.SessionManager

class BinderSharingViewModel(binderId: String) : ViewModel() {
    val binder: Board = Board(binderId)
    private val binderInteractor = BinderActionsFactory()
    /**
     * The presence manager is shared across the session. The listener added to it in init is
     * removed in onCleared, so the manager does not keep calling into a cleared model.
     */
    private val presenceManager = SessionManager.getInstance().getPresenceManager()

    // members
    val members: MutableList<GroupMembership> = ArrayList()
    /**
     * Holds the ids of the assignees of every step in the binder's last workflow, filled by
     * loadMemberIds. refreshMembers uses it to keep deleted members who are still assigned, so it
     * must be loaded before a refresh for that to take effect.
     */
    private val memberIds: MutableSet<String> = LinkedHashSet()
    /**
     * Set only from the presence query callback in refreshMembers, on success and on failure
     * alike. The UI therefore gets the member lists even when presence cannot be fetched.
     */
    val presenceState = MutableLiveData<MembersData>()
    /**
     * Raised when updatePresences changes a member inside presenceState in place; the MembersData
     * object itself is not replaced.
     */
    val presenceChanged = MutableLiveData<Boolean>()
    val refreshDone = MutableLiveData<Boolean>()
    /**
     * Set to true when a removed member is a host; in that case no member refresh happens.
     */
    val needsApproval = MutableLiveData<Boolean>()

    // shared users
    val sharedUsers = MutableLiveData<List<GroupMembership>>(emptyList())

    // link status
    val linkStatus = MutableLiveData(0)

    // add status
    val addStatus = MutableLiveData(0)

    // remove status
    val removeStatus = MutableLiveData(0)

    // share link level
    val shareLinkLevel = MutableLiveData(0)

    /**
     * Keeps only share tokens and returns the one with the lowest sequence, or null when there is
     * none.
     */
    private fun getEarliestViewToken(): GroupToken? {
        val tokens = binderInteractor.retrieveViewTokens()
        return tokens.filter { it.isShareToken() }.minByOrNull { it.getSequence() }
    }

    /**
     * Replaces members with newContacts, then builds a MembersData from the contacts plus the
     * retained deleted members. It publishes that data once the presence query finishes.
     */
    private fun refreshMembers(newContacts: List<GroupMembership>) {
        members.clear()
        members.addAll(newContacts)

        // Deleted users that are expired or assigned in the last workflow
        val allMembers: Collection<GroupMembership> = binder.deletedMembers
            .filter { it.isExpired() || memberIds.contains(it.getUserId()) }

        // Deleted members follow the live contacts. A deleted member is kept only if it is expired
        // or its user id is in memberIds.
        val totalMembers: List<GroupMembership> = newContacts + allMembers

        // Wrap member into MemberState
        val admins: MutableList<MemberState> = ArrayList<MemberState>()
        val participants: MutableList<MemberState> = ArrayList<MemberState>()
        for (member in totalMembers) {
            val memberState = MemberState(member)
            // Restricted members go to the first list, and owners that are not restricted go to
            // the second. Any other member appears in neither list.
            if (member.isRestricted()) {
                admins.add(memberState)
            } else if (member.isOwner()) {
                participants.add(memberState)
            }
        }
        admins.sortedWith(MEMBER_COMPARATOR).map { it.member }.let {
            val state = MembersData(it, canShareInMEP(), participants.sortedWith(MEMBER_COMPARATOR).map { it.member }, canShareInMEP())
            // Both lists are sorted with MEMBER_COMPARATOR before this call. Presence is queried
            // for newContacts only, so retained deleted members get no presence update.
            presenceManager.updateUsersPresence(newContacts, object : ResultListener<Void> {
                override fun onSuccess(response: Void?) {
                    Log.d(TAG, "query presence status successfully.")
                    presenceState.value = state
                }

                override fun onError2(errorCode: Int, errorMsg: String?) {
                    Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, errorMsg)
                    presenceState.value = state
                }
            })
        }
    }

    private val membersListener: PagedChangeListener<GroupMembership> = object : PagedChangeListener<GroupMembership> {
        override fun onItemsLoaded(users: MutableCollection<GroupMembership>) {
            // Drops users whose requesting status is not 10 from the collection passed in, which
            // changes the caller's collection too. It then publishes the rest sorted by sequence.
            users.removeIfCompatible { it.getRequestingUserStatus() != 10 }
            // sort the loaded members.
            sharedUsers.value = users.sortedWith { o1: GroupMembership, o2: GroupMembership ->
                compareValues(
                    o1.getSequence(),
                    o2.getSequence()
                )
            }
        }

        override fun onItemsAdded(
            users: MutableCollection<GroupMembership>
        ) {
            // The added users are ignored. The whole requesting-user list is re-read and filtered
            // the same way as on load.
            val groups = binderInteractor.retrieveRequestingUsers()
            groups.removeIfCompatible { it.getRequestingUserStatus() != 10 }
            sharedUsers.value = groups.sortedWith { o1: GroupMembership, o2: GroupMembership ->
                compareValues(
                    o1.getSequence(),
                    o2.getSequence()
                )
            }        }

        override fun onItemsUpdated(users: MutableCollection<GroupMembership>) {
            val available = users.filter {
                it.getRequestingUserStatus() == 10
            }
            val shared = sharedUsers.value!!.toMutableList()
            // Every updated user is first removed from the copy by equality, and only those now at
            // status 10 are added back. Example: with shared [A, B], updating A to status 20 gives
            // available empty and removed true, so [B] is published. Updating an unlisted C at
            // status 10 gives [A, B, C], sorted by sequence.
            val removed = shared.removeAll(users)
            // Nothing is published when no updated user was listed and none reached status 10.
            if (available.isEmpty() && !removed) {
                return
            }
            shared.addAll(available)
            if (shared.size > 1) {
                shared.sortWith { o1, o2 -> compareValues(o1.getSequence(), o2.getSequence()) }
            }
            sharedUsers.value = shared
        }

        override fun onItemsRemoved(users: MutableCollection<GroupMembership>) {
            val shared = sharedUsers.value!!.toMutableList()
            shared.removeAll(users)
            // Publishes only when at least one listed user was actually removed.
            if (shared.size < sharedUsers.value!!.size) {
                sharedUsers.value = shared
            }
        }
    }

    private val binderListener: ApiClient.FullListenerAdapter =
        object : ApiClient.FullListenerAdapter() {

            // Every member event ignores its argument and rebuilds from retrieveMembers().
            override fun onItemsLoaded(members: List<GroupMembership>) {
                refreshMembers(binderInteractor.retrieveMembers())
            }

            override fun onItemsUpdated(members: List<GroupMembership>) {
                refreshMembers(
                    binderInteractor.retrieveMembers()
                )
            }

            override fun onItemsRemoved(members: List<GroupMembership>) {
                // A host among the removed members sets needsApproval instead of refreshing, so
                // presenceState stays as it was.
                if (members.any { it.isHost() })
                    needsApproval.value = true
                else
                    refreshMembers(
                        binderInteractor.retrieveMembers()
                    )
            }

            // Reloads the assignee ids and the link level but does not rebuild the member lists.
            // refreshDone is set after both steps.
            override fun onConnected() {
                loadMemberIds()
                if (isLinkSharingEnabled)
                    updateShareLinkLevel()
                refreshDone.value = true
            }

            // Assignee ids are reloaded before refreshMembers so the deleted-member filter sees
            // the current workflow.
            override fun onDisconnected() {
                loadMemberIds()
                refreshMembers(binderInteractor.retrieveMembers())
                if (isLinkSharingEnabled)
                    updateShareLinkLevel()
            }

            override fun onOnlineChanged(online: Boolean) {
                // The favorites result itself is unused. Success only triggers a reload of the
                // assignee ids and members, and errors are ignored.
                binderInteractor.listFavorites(object : ResultListener<List<GroupMembership>> {
                    override fun onSuccess(response: List<GroupMembership>) {
                        loadMemberIds()
                        refreshMembers(binderInteractor.retrieveMembers())
                    }

                    override fun onError2(errorCode: Int, errorMsg: String?) {

                    }
                })

                // selfOwnerCheck is lazy, so self ownership is read once, on the first online
                // change, and that value is reused afterwards.
                if (selfOwnerCheck) {
                    binderInteractor.observeItems(membersListener)
                }
                if (isLinkSharingEnabled)
                    updateShareLinkLevel()
            }
        }

    private val presenceListener = PresenceManager.PresenceListListener { presences: MutableCollection<PresenceInteractor.PresenceData> -> updatePresences(presences) }

    private fun updatePresences(presences: Collection<PresenceInteractor.PresenceData>) {
        // Returns until refreshMembers has published a first state.
        val state = presenceState.value ?: return
        // Maps each user id to its member across both lists; when an id is duplicated, the later
        // member wins.
        val members = (state.clientUsers + state.internalUsers).associateBy { it.getUserId() }
        var changed = false
        for (presence in presences) {
            val member = members[presence.userId]
            if (member != null) {
                // Writes the presence status into the member object held by the published state.
                // Observers must therefore re-read presenceState when presenceChanged fires.
                member.setDisplayOrder(presence.status)
                changed = true
            }
        }
        if (changed) {
            presenceChanged.value = true
        }
    }

    private fun loadMemberIds() {
        // Load memberIds
        memberIds.clear()
        // Get current steps participants.
        val lastWorkflow: Workflow = binder.getLastWorkflow() ?: return
        // memberIds was cleared first, so without a last workflow it stays empty and
        // refreshMembers keeps only expired deleted members.
        for (step in lastWorkflow.getSteps()) {
            for (assignee in step.assignees) {
                memberIds.add(assignee.getUserId())
            }
        }
    }

    /**
     * Checks whether the current user is allowed to use link sharing.
     */
    val isLinkSharingEnabled: Boolean
        get() = SessionManager.getInstance().getMessageCache().getCurrentUser().isOrgAdmin

    fun canInvite(): Boolean {
        return MyProfileInteractorImpl.getInstance().getConfig().isOrgAdmin
    }

    private fun updateShareLinkLevel() {
        val viewToken: GroupToken? = getEarliestViewToken()
        // 100 means the earliest share token is member-only. 0 covers both an open token and no
        // share token at all. changeShareLinkType reads 100 the same way.
        shareLinkLevel.value =
               (
                if (viewToken != null && viewToken.isMemberOnly())
                    100
                else
                    0
            )
    }

    private fun canShareInMEP(): Boolean {
        val binderInfo = binder.getSelfBoardUser()
        val chatActionHandler = (MepClient.getClientDelegate() as MepClientDelegate).getChatActionHandler()
        // True only when the message manager is enabled, the current user's board entry is an
        // owner, and the chat action handler accepts this binder's chat. A null handler counts as
        // accepting.
        return SessionManager.getInstance()
                    .messageManager.isEnabled &&
                binderInfo.isOwner &&
                    (chatActionHandler?.test(MEPChat(Chat(binder.userBoard)))
                        ?: true)
    }

    /**
     * Starts view token check chain: first check whether binder has a recognizable view token
     * available, and if not - create one and then, at it's availability check what deep-link
     * will be available as share link for which token.
     *
     * @param memberOnly   whether to create view_token for members or for everyone
     * @param onFetchReady event to be called when everything is ready.
     */
    private fun ensureViewToken(
        memberOnly: Boolean,
        onFetchReady: ResultListener<Void>
    ) {
        // A binder with a non-empty workspace id completes at once, without reading or creating
        // any view token.
        if (!TextUtils.isEmpty(binder.workspaceId)) {
            onFetchReady.onSuccess(null)
            return
        }
        val activeToken = getEarliestViewToken()

        // The fetched string is discarded; the lookup only decides between success and error for
        // onFetchReady.
        val linkFetchCb = object : ResultListener<String> {
            override fun onSuccess(response: String?) {
                onFetchReady.onSuccess(null)
            }

            override fun onError2(errorCode: Int, errorMsg: String?) {
                onFetchReady.onError2(errorCode, errorMsg)
            }
        }

        val createdCb = object : ResultListener<GroupToken?> {
            override fun onSuccess(createdToken: GroupToken?) {
                // A successful creation that returns a null token is reported as error 404 with a
                // fixed message.
                if (createdToken == null) onFetchReady.onError2(
                    404,
                    "empty view token created"
                ) else {
                    binderInteractor.lookupValue(
                        buildShareLink(
                            createdToken.token
                        ), linkFetchCb
                    )
                }
            }

            override fun onError2(errorCode: Int, errorMsg: String?) {
                onFetchReady.onError2(errorCode, errorMsg)
            }
        }
        // memberOnly matters only when a token must be created. An existing earliest share token
        // is used whatever its type.
        if (activeToken == null) {
            binderInteractor.createViewToken2(true, memberOnly, createdCb)
        } else {
            binderInteractor.lookupValue(
                buildShareLink(
                    activeToken.token
                ), linkFetchCb
            )
        }
    }

    /**
     * Builds the binder view link that lookupValue checks, with the token appended as the t query
     * parameter exactly as given.
     */
    private fun buildShareLink(token: String?): String =
        "https://" + DomainConfig.getInstance().getDomain() + "/applink/binder?action=view&t=" + token

    fun inviteUsers(
        invitees: BinderQuery,
        callback: ResultListener<Void>
    ) {
        binderInteractor.uploadBatch(
            invitees,
            200,
            null,
            false,
            false,
            callback
        )
    }

    /**
     * Ensures a view token exists, then delivers the workspace share link, or null when the
     * binder has no workspace id.
     *
     * @param callback listener for retrieval of the share url
     */
    fun fetchShareLink(callback: ResultListener<String>) {
        ensureViewToken(false, object : ResultListener<Void> {
            override fun onSuccess(response: Void?) {
                // The delivered value depends only on workspaceId: a non-empty one gives the
                // workspace URL, and anything else gives null. The token path of ensureViewToken
                // only decides between success and error.
                callback.onSuccess(binder.workspaceId?.takeIf { it.isNotEmpty() }?.let {
                    "https://" + DomainConfig.getInstance().getDomain() + "/w?id=" + it
                })
            }

            override fun onError2(errorCode: Int, errorMsg: String?) {
                callback.onError2(errorCode, errorMsg)
            }
        })
    }

    fun transferBinderOwner(
        fromUserId: String,
        toUserId: String,
        callback: ResultListener<Void>
    ) {
        binderInteractor.updateTag(fromUserId, toUserId, callback)
    }

    fun changeMemberRole(
        member: GroupMembership,
        onResult: ResultListener<Void>?
    ) {
        binderInteractor.markRead(member, onResult)
    }

    val isCurrentUserAdmin: Boolean
        get() {
            val binderInfo = binder.selfBoardUser
            // Requires a self board entry flagged both isExpired and isOwner; a missing entry
            // gives false.
            return binderInfo != null && binderInfo.isExpired && binderInfo.isOwner
        }

    /** @param type 100 for a members-only share link, any other value for an open one */
    fun changeShareLinkType(type: Int) {
        val memberOnly = type == 100
        // linkStatus is 100 while working, then 200 on success or 300 on failure, each reset to 0
        // at once. setValue notifies active observers immediately, so they see the code, while an
        // observer that subscribes later only gets 0.
        linkStatus.value = 100
        val associateTokensCb = object : ResultListener<Void> {
            override fun onSuccess(void: Void?) {
                linkStatus.value = 200
                linkStatus.value = 0
                updateShareLinkLevel()
            }

            override fun onError2(errorCode: Int, errorMsg: String?) {
                linkStatus.value = 300
                linkStatus.value = 0
            }
        }
        val viewInfoGetCb = object : ResultListener<Void> {
            // Example: asking for an open link (memberOnly false) when the cache holds share token
            // T1 as member-only and T2 as open selects [T1], which updateViewTokens switches to
            // open. With only T2, the list is empty and the change counts as already done.
            override fun onSuccess(void: Void?) {
                // Fetch tokens from local cache, it should be updated to include the newly added token.
                val tokens = binderInteractor.retrieveViewTokens()

                // Collect share tokens whose type differs from the requested one
                val matchedTypeTokens: MutableList<String> = tokens
                    .filter { it.isShareToken && it.isMemberOnly != memberOnly }.map { it.id }
                    .toMutableList()

                // Switch those tokens to the requested type, if any
                if (matchedTypeTokens.isEmpty()) {
                    Log.d(
                        TAG,
                        "updateShareLinkType, No view_token with different type retrieved after creation!"
                    )
                    linkStatus.value = 200
                    linkStatus.value = 0
                    updateShareLinkLevel()
                } else binderInteractor.updateViewTokens(
                    matchedTypeTokens, memberOnly, associateTokensCb
                )
            }

            override fun onError2(errorCode: Int, errorMsg: String?) {
                linkStatus.value = 300
                linkStatus.value = 0
            }
        }
        // ensureViewToken runs first, so a share token exists, or the binder has a workspace id,
        // before token types are compared.
        ensureViewToken(memberOnly, viewInfoGetCb)
    }

    fun removeUserFromBinder(
        member: GroupMembership,
        callback: ResultListener<Void>
    ) {
        binderInteractor.trashItem(member, callback)
    }

    // add share user to Binder
    fun addMember(user: GroupMembership) {
        // addStatus goes to 100, then 200 or 300, and unlike linkStatus and removeStatus it is not
        // reset to 0.
        addStatus.value = 100
        binderInteractor.updateRequestingUserStatus2(
            user, 30, false,
            object : ResultListener<Void> {
                override fun onSuccess(v: Void?) {
                    addStatus.value = 200
                }

                override fun onError2(errorCode: Int, errorMsg: String?) {
                    addStatus.value = 300
                }
            })
    }

    // remove share user from Binder
    fun removeMember(
        user: GroupMembership,
        isNew: Boolean = true,
        isFinalResult: Boolean = false
    ) {
        // The final step of the removal chain. Every path through removeMember ends by setting
        // removeStatus back to 0.
        val onResult: ResultListener<Void> = object : ResultListener<Void> {
            override fun onSuccess(v: Void?) {
                removeStatus.value = 200
                removeStatus.value = 0
            }

            override fun onError2(errorCode: Int, errorMsg: String) {
                removeStatus.value = 300
                removeStatus.value = 0
            }
        }

        val updateRequestingCb: ResultListener<Void> = object : ResultListener<Void> {
            override fun onSuccess(v: Void?) {
                binderInteractor.updateRequestingUserStatus2(
                    user,
                    20,
                    true,
                    onResult
                )
            }

            override fun onError2(errorCode: Int, errorMsg: String?) {
                removeStatus.value = 300
                removeStatus.value = 0
            }
        }

        val inviteResultCb: ResultListener<BizGroupMember> = object : ResultListener<BizGroupMember> {
            override fun onSuccess(groupUser: BizGroupMember) {
                // A disabled user stops the chain with 311 when isFinalResult is set and 310
                // otherwise. An active user continues with syncTags on its id, then
                // updateRequestingUserStatus2 with 20, whose result sets 200 or 300.
                if (groupUser.isDisabled()) {
                    if (isFinalResult) {
                        removeStatus.value = 311
                    } else {
                        removeStatus.value =
                            310
                    }
                    removeStatus.value = 0
                } else {
                    binderInteractor.syncTags(
                        listOf(groupUser.userId),
                        false,
                        false,
                        false,
                        updateRequestingCb
                    )
                }
            }

            override fun onError2(errorCode: Int, errorMsg: String?) {
                // When the user is not found, reset the requesting status of the cached member.
                if (errorCode == 404 && !user.userId.isNullOrEmpty()) {
                    // This reset is sent without a callback, so its outcome does not affect
                    // removeStatus, which reports 300 either way.
                    binderInteractor.updateRequestingUserStatus2(
                        user,
                        0,
                        true,
                        null
                    )
                }
                removeStatus.value = 300
                removeStatus.value = 0
            }
        }
        // removeStatus is set to 100 before the lookup starts, so observers see progress even if
        // the callback arrives at once.
        removeStatus.value = 100
        binderInteractor.inviteRequestingUser2(
            user, isNew,
            inviteResultCb
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Undoes the registration made in init, so the session-wide presence manager stops calling
        // updatePresences on this model.
        presenceManager.removeListListener(presenceListener)
        binderInteractor.disconnect()
    }

    private val selfOwnerCheck: Boolean by lazy {
        // A missing self board user counts as not owner.
        binder.selfBoardUser?.isOwner == true
    }

    init {
        // Runs after every property initializer above it, so binderListener, membersListener and
        // presenceListener already exist when registered. The event listener is set before
        // fetchDetails is called.
        binderInteractor.setEventListener(binderListener)
        binderInteractor.fetchDetails(binderId, null)
        presenceManager.addListListener(presenceListener)
    }

    companion object {
        private val TAG: String = BinderSharingViewModel::class.java.simpleName
        /**
         * Owners sort first, then admins before non-admins. Between two admins, those with neither
         * adminFlag nor activeFlag come before flagged ones, then ties are broken by
         * case-insensitive name. All other pairs compare by case-insensitive name.
         */
        private val MEMBER_COMPARATOR: Comparator<MemberState> = Comparator { m1: MemberState, m2: MemberState ->
            // order: owner -> adminMember -> participant
            when {
                // An owner sorts before a non-owner; two owners fall through to the checks below.
                m1.isOwner && !m2.isOwner -> -1
                !m1.isOwner && m2.isOwner -> 1
                m1.isAdmin && !m2.isAdmin -> -1
                !m1.isAdmin && m2.isAdmin -> 1
                // Example: admin A with activeFlag against admin B with neither flag gives
                // compare(A, B) = 1, so B sorts first whatever their names.
                m1.isAdmin && m2.isAdmin -> when {
                    (m1.adminFlag || m1.activeFlag) && !m2.adminFlag && !m2.activeFlag -> 1
                    !m1.adminFlag && !m1.activeFlag && (m2.adminFlag || m2.activeFlag) -> -1
                    else -> m1.name.compareTo(m2.name, true)
                }
                else -> m1.name.compareTo(m2.name, true)
            }
        }
    }
}
