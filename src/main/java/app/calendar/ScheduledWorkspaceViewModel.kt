/*
 * Keeps the member lists for one board: members named in the board's last workflow, and everyone
 * else, with a count of those left out. bindUserBinder registers for presence pushes, wires the
 * ApiClient listeners and then calls fetchProfile. An online change creates the Board and loads
 * both lists; later item events reload only allMembers. Every path ends in rebuildMemberLists,
 * which publishes the LiveData and asks for presence. Presence replies write status into the
 * shared GroupMembership objects, and release undoes both registrations.
 */
package app.calendar

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.sync.PresenceManager
import app.sync.PresenceManager.PresenceListListener
import app.sync.SessionManager
import com.belrazo.util.Log
import kotlinx.coroutines.launch
import app.model.Board
import app.model.GroupMembership
import app.model.UserBinder
import app.meet3.ApiClient
import app.meet3.ApiClient.BatchObserver
import app.meet3.ApiClient.FullListenerAdapter
import app.meet3.BinderActionsFactory
import app.meet3.PresenceInteractor.PresenceData
import app.meet3.ResultListener
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Implements PresenceListListener so the presence manager can push status changes into this
 * instance.
 */
class ScheduledWorkspaceViewModel : ViewModel(), PresenceListListener {
    private var membersInteractor: ApiClient? = null

    private var presenceService: PresenceManager? = null
    /**
     * Only members in this last queried list get presence updates applied; statuses for other user
     * ids are dropped.
     */
    private var queriedMembers: List<GroupMembership>? = null

    val scheduleInfoLiveData = MutableLiveData<Board>()
    val filteredMembersLiveData = MutableLiveData<List<GroupMembership>>()
    val otherMembersLiveData = MutableLiveData<List<GroupMembership>>()
    val excludedCountLiveData = MutableLiveData<Int>()
    val presenceLoadedLiveData = MutableLiveData<Boolean>()

    /**
     * Replaced by the listDrafts result and grown or shrunk by batch callbacks; it only ever feeds
     * the other-members list.
     */
    private var teamMembers: MutableList<GroupMembership> = ArrayList()
    private val allMembers: MutableList<GroupMembership> = ArrayList()

    /**
     * Stays null until onOnlineChanged runs, and rebuildMemberLists dereferences it with !!, so a
     * rebuild before then throws a NullPointerException.
     */
    var scheduleInfo: Board? = null
    private val memberComparator: Comparator<GroupMembership> = MemberComparator()

    /**
     * Turns the callback-based listFavorites into a suspend call; an error resumes with null so
     * the caller keeps the previous list.
     */
    private suspend fun fetchMembersSuspend(): List<GroupMembership>? = suspendCoroutine { cont ->
        membersInteractor?.listFavorites(object : ResultListener<List<GroupMembership>> {
            override fun onSuccess(response: List<GroupMembership>) {
                cont.resume(response)
            }

            override fun onError2(errorCode: Int, message: String) {
                cont.resume(null)
            }
        })
    }

    /**
     * Same bridge for listDrafts, whose result is used as the team list.
     */
    private suspend fun fetchTeamsSuspend(): List<GroupMembership>? = suspendCoroutine { cont ->
        membersInteractor?.listDrafts(object : ResultListener<List<GroupMembership>> {
            override fun onSuccess(response: List<GroupMembership>) {
                cont.resume(response)
            }

            override fun onError2(errorCode: Int, message: String) {
                cont.resume(null)
            }
        })
    }

    private fun queryPresence(members: List<GroupMembership>) {
        // Stored before the request so that later presence pushes map onto these same objects.
        queriedMembers = members
        presenceService?.updateUsersPresence(members, object : ResultListener<Void?> {
            override fun onSuccess(result: Void?) {
                Log.d(TAG, "query presence status successfully.")
                presenceLoadedLiveData.setValue(true)
            }

            // Failure only logs, so presenceLoadedLiveData keeps its previous value.
            override fun onError2(errorCode: Int, message: String) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, message)
            }
        })
    }

    override fun onPresenceListChanged(datas: MutableCollection<PresenceData>) {
        for (data in datas) {
            val userId = data.userId
            val status = data.status
            // Linear search; with duplicate user ids only the first match is updated.
            val member: GroupMembership? = queriedMembers?.firstOrNull { it.userId == userId }
            member?.apply {
                // Mutates the objects already published in the LiveData lists, so observers see
                // the new status once presenceLoadedLiveData fires.
                displayOrder = status
            }
        }
        // Set even when no entry matched a queried member.
        presenceLoadedLiveData.value = true
    }

    /**
     * Example: 5 members, 1 from a team, and the workflow lists 2 of the other 4. The filtered
     * list then has 2, the other list has teamMembers plus 2, and the excluded count is 5 - 2 = 3,
     * which includes the team-sourced member.
     */
    fun rebuildMemberLists() {
        val toChats = allMembers.filter { !it.isFromTeam() }
        val lastWorkflow = scheduleInfo!!.getLastWorkflow()
        // Only the values of the workflow member map are taken as user ids.
        val includedMemberIds = ArrayList<String>(lastWorkflow.getWorkflowMembers().values)

        //keep the included members and sort
        val includedMemberList: List<GroupMembership> =
            toChats.filter { includedMemberIds.contains(it.userId) }.sortedWith(
                memberComparator)
        filteredMembersLiveData.value = includedMemberList

        //merge team members with the members that are not included
        val otherMemberList = ArrayList<GroupMembership>(teamMembers)
        otherMemberList.addAll(toChats.filter { !includedMemberIds.contains(it.userId) })
        otherMembersLiveData.value = otherMemberList.sortedWith(memberComparator)

        //set the excluded count
        excludedCountLiveData.value = allMembers.size - includedMemberList.size

        // Presence is requested only for non-team members from allMembers, not for teamMembers.
        queryPresence(toChats)
    }

    fun release() {
        membersInteractor?.disconnect()
        presenceService?.removeListListener(this)
    }

    /**
     * The listeners are set before fetchProfile so that events it triggers are not missed.
     */
    fun bindUserBinder(userBinder: UserBinder) {
        //listen the presence
        presenceService = SessionManager.getInstance().getPresenceManager()
        presenceService!!.addListListener(this)

        membersInteractor = BinderActionsFactory()
        membersInteractor!!.setEventListener(object : ApiClient.BasicListenerAdapter() {
            override fun onItemsLoaded(members: List<GroupMembership>) {
                super.onItemsLoaded(members)
                fetchMembers()
            }

            override fun onItemsRemoved(members: List<GroupMembership>) {
                super.onItemsRemoved(members)
                fetchMembers()
            }

            override fun onOnlineChanged(isOnline: Boolean) {
                super.onOnlineChanged(isOnline)
                // Each online change replaces the Board with a fresh one carrying only the boardId
                // and reloads both lists.
                scheduleInfo = Board()
                scheduleInfo!!.boardId = userBinder.boardId
                scheduleInfoLiveData.setValue(scheduleInfo!!)
                subscribeMembersAndTeams()
            }

            override fun onItemsUpdated(members: List<GroupMembership>) {
                super.onItemsUpdated(members)
                fetchMembers()
            }
        })
        membersInteractor!!.setBatchObserver(object : BatchObserver {
            override fun onBatchStart(invitees: List<GroupMembership>?) {
                // A null batch throws here; the invitees show in the other list at once and are
                // removed again on onBatchFailed.
                teamMembers.addAll(invitees!!)
                rebuildMemberLists()
            }

            override fun onBatchFailed(invitees: List<GroupMembership>?) {
                // removeAll drops every element equal to one in the failed batch.
                teamMembers.removeAll(invitees!!)
                rebuildMemberLists()
            }

            override fun onBatchWarning(invitees: List<GroupMembership>?) {
                rebuildMemberLists()
            }
        })
        membersInteractor!!.fetchProfile(userBinder, null)
    }

    private fun subscribeMembersAndTeams() {
        // Tied to viewModelScope, so the work is cancelled when the ViewModel is cleared; the two
        // fetches run one after the other.
        viewModelScope.launch {
            val members = fetchMembersSuspend()
            val teams = fetchTeamsSuspend()
            // A failed fetch leaves the previous list in place, and the rebuild still runs.
            if (members != null) {
                allMembers.clear()
                allMembers.addAll(members.toMutableList())
            }
            if (teams != null) {
                teamMembers.clear()
                teamMembers.addAll(teams.toMutableList())
            }

            //build the members list
            rebuildMemberLists()
        }
    }

    /**
     * Reloads only allMembers through listRecent; errors leave every list unchanged.
     */
    private fun fetchMembers() {
        membersInteractor?.listRecent(object : ResultListener<List<GroupMembership>> {
            override fun onSuccess(response: List<GroupMembership>) {
                allMembers.clear()
                allMembers.addAll(response.toMutableList())
                rebuildMemberLists()
            }

            override fun onError2(errorCode: Int, errorMsg: String?) {
                // ignore
            }
        })
    }

    /**
     * Orders hosts first, then expired before non-expired, then by name ignoring case. Among
     * expired members, those not deleted or disabled come before those deleted or disabled.
     */
    private class MemberComparator : Comparator<GroupMembership> {
        override fun compare(u1: GroupMembership, u2: GroupMembership): Int {
            //1. hosts come first
            if (u1.isHost() && !u2.isHost()) {
                // When both are hosts they fall through to the remaining rules below.
                return -1
            }
            if (u2.isHost() && !u1.isHost()) {
                return 1
            }

            //2. sort the expired members
            if (u1.isExpired() && !u2.isExpired()) {
                return -1
            } else if (!u1.isExpired() && u2.isExpired()) {
                return 1
            }

            // Reached only when both members are expired or neither is.
            if (u1.isExpired() && u2.isExpired()) {
                if ((u1.isBoardUserDeleted() || u1.isDisabled()) &&
                    !(u2.isBoardUserDeleted() || u2.isDisabled())
                ) {
                    return 1
                } else if (!(u1.isBoardUserDeleted() || u1.isDisabled()) &&
                    (u2.isBoardUserDeleted() || u2.isDisabled())
                ) {
                    return -1
                }
            }

            //3. sort by the name, ignoring case
            val name1: String = u1.name
            val name2: String = u2.name
            // For example, "alice" against "Bob" compares negative, so alice sorts first despite
            // the lowercase letter.
            return name1.compareTo(name2, ignoreCase = true)
        }
    }

    companion object {
        private const val TAG = "ScheduledWorkspaceViewModel"
    }
}
