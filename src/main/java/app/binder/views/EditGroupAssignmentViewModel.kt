/*
 * Loads the groups the current user may manage, marks which of them the user already belongs to,
 * and then applies an edited selection by assigning and unassigning the user one group at a time.
 * loadClientGroups fills the shared lists groups, teamIds and userGroupIds.
 * updateClientGroupsToUser diffs the new selection against userGroupIds, so currentUser must be
 * set and a load must have finished first. Each callback API is wrapped in a suspend function that
 * resumes exactly once. Progress is reported through two LiveData status fields.
 */
package app.binder.views

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.meet3.MyProfileInteractorImpl
import app.meet3.ResultListener
import app.meet3.TeamRepository
import app.meet3.TeamsInteractor
import app.meet3.UserTeamsInteractor
import app.model.BizGroupMember
import app.model.Group
import app.model.UserProfile
import app.resource.LoadResult
import app.resource.LoadResult.LoadState
import com.google.gson.Gson
import app.meetings.model.BusEvent
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.Collections
import kotlin.coroutines.resume
import org.greenrobot.eventbus.EventBus

class EditGroupAssignmentViewModel : ViewModel() {
    private val groupService: TeamsInteractor = UserTeamsInteractor()

    /**
     * Ids of loaded groups whose member list contains the current user; this is the baseline that
     * updateClientGroupsToUser diffs against.
     */
    val userGroupIds: MutableList<String> = mutableListOf()
    /**
     * Ids of every group returned by loadAllGroups, whether or not the user is assigned or the
     * group is shown.
     */
    val teamIds: MutableList<String> = mutableListOf()
    /**
     * Candidate groups for display, deduplicated by groupId and sorted by name at the end of
     * loadClientGroups.
     */
    val groups: MutableList<Group> = mutableListOf()

    /**
     * Moves from REQUESTING to COMPLETED around each loadClientGroups run.
     */
    val saveStatus = MutableLiveData<LoadResult<Boolean>>()
    /**
     * Moves from REQUESTING to FAILED or COMPLETED around each updateClientGroupsToUser run.
     */
    val updateStatus = MutableLiveData<LoadResult<Boolean>>()

    /**
     * When null, loadClientGroups shows all loaded groups, and an update makes no membership calls
     * but still posts the event.
     */
    var currentUser: UserProfile? = null

    /**
     * Orders groups by name, ignoring case, through compareByName.
     */
    val groupComparator: Comparator<Group> = Comparator { g1: Group, g2: Group ->
        compareByName(g1, g2)
    }

    /**
     * Bridges the callback API into a suspend call. The result is true only on success.
     */
    private suspend fun addUserToGroup(user: UserProfile?, groupInfo: Group?): Boolean {
        // Calls unassignFromTeam on the service, so a true result means the user was removed from
        // groupInfo.
        return suspendCancellableCoroutine { continuation ->
            groupService.unassignFromTeam(
                user,
                groupInfo,
                object : ResultListener<Void?> {
                    override fun onError2(errorCode: Int, errorDetails: String?) {
                        // any error code counts as a failure
                        continuation.resume(false)
                    }

                    override fun onSuccess(v: Void?) {
                        continuation.resume(true)
                    }
                },
            )
        }
    }

    /**
     * Calls assignToTeam with a one-element id list, so a true result means the user was added to
     * the group.
     */
    private suspend fun removeUserFromGroup(user: UserProfile, group: Group?): Boolean {
        return suspendCancellableCoroutine { continuation ->
            groupService.assignToTeam(
                listOf(user.userId),
                group,
                object : ResultListener<Void?> {
                    override fun onError2(errorCode: Int, errorDetails: String?) {
                        // Any error code is treated as a failure, just as in
                        // addUserToGroup.
                        continuation.resume(false)
                    }

                    override fun onSuccess(v: Void?) {
                        continuation.resume(true)
                    }
                },
            )
        }
    }

    /**
     * Returns null on error, and the caller then leaves that group unmarked instead of failing the
     * whole load.
     */
    private suspend fun fetchGroupMembers(group: Group?): List<BizGroupMember>? {
        return suspendCancellableCoroutine { continuation ->
            groupService.retrieveTeamMembers(
                group,
                object : ResultListener<List<BizGroupMember>?> {
                    override fun onError2(errorCode: Int, errorDetails: String?) {
                        continuation.resume(null)
                    }

                    override fun onSuccess(result: List<BizGroupMember>?) {
                        continuation.resume(result)
                    }
                },
                true,
            )
        }
    }

    /**
     * Org admins get every group filtered by type, while other users get only their managed teams,
     * unfiltered; null means the request failed.
     */
    private suspend fun loadAllGroups(): Collection<Group>? {
        return suspendCancellableCoroutine { continuation ->
            if (MyProfileInteractorImpl.getInstance().config.isOrgAdmin) {
                TeamRepository().retrieveGroups(
                    object : ResultListener<Collection<Group>?> {
                        override fun onError2(errorCode: Int, errorDetails: String?) {
                            continuation.resume(null)
                        }

                        override fun onSuccess(groups: Collection<Group>?) {
                            // Keeps only groups whose getGroupType() equals 20; a null collection
                            // stays null.
                            val filteredClientGroups = groups?.filterTo(ArrayList()) {
                                it.getGroupType() == 20
                            }
                            continuation.resume(filteredClientGroups)
                        }
                    },
                )
            } else {
                groupService.retrieveManagedTeams2(
                    object : ResultListener<Collection<Group>?> {
                        override fun onError2(errorCode: Int, errorDetails: String?) {
                            continuation.resume(null)
                        }

                        override fun onSuccess(groups: Collection<Group>?) {
                            continuation.resume(groups)
                        }
                    },
                )
            }
        }
    }

    fun loadClientGroups() {
        // Clears all three lists first so that calling this again does not append duplicates.
        userGroupIds.clear()
        teamIds.clear()
        groups.clear()
        saveStatus.value = LoadResult(LoadState.REQUESTING)
        viewModelScope.launch {
            // Reads the user's client teams once, before the suspending load.
            val userGroups = currentUser?.clientTeams
            val allGroups = loadAllGroups()
            if (allGroups != null) {
                teamIds.addAll(allGroups.map { it.groupId })
            }
            if (userGroups != null) {
                if (allGroups != null) {
                    // intersect uses Group equality and returns a set, so distinct objects
                    // sharing a teamId can both survive. The loop below keeps only the first per
                    // teamId.
                    val groupCollection = allGroups.intersect(userGroups)
                    // Keeps the first group per groupId, in iteration order, so a group appears
                    // only once in the list.
                    if (groupCollection != null) {
                        val seen = HashSet<String?>()
                        val filteredList: MutableList<Group> = ArrayList()
                        for (group in groupCollection) {
                            if (seen.add(group.groupId)) {
                                filteredList.add(group)
                            }
                        }
                        groups.addAll(filteredList)
                    }
                }
            } else if (allGroups != null) {
                // With no client-team list for the user, every loaded group becomes a candidate.
                groups.addAll(allGroups)
            }
            // Member lists are fetched one after another, one request per group, so load time
            // grows with the group count.
            for (clientGroup in groups) {
                var groupMembers: List<BizGroupMember>? = fetchGroupMembers(clientGroup)
                if (groupMembers != null &&
                    groupMembers.map { it.userId }
                        .contains(currentUser?.userId)
                ) {
                    userGroupIds.add(clientGroup.groupId)
                }
            }
            // Sorting happens after the membership marks, which store ids, so reordering does not
            // affect them.
            Collections.sort(groups, groupComparator)
            saveStatus.value = LoadResult(LoadState.COMPLETED)
        }
    }

    fun updateClientGroupsToUser(newGroups: MutableList<Group>) {
        updateStatus.value = LoadResult(LoadState.REQUESTING)
        viewModelScope.launch {
            val newAssignedClientGroupIds = newGroups.map { it.groupId }
            // Example: userGroupIds [A, B] and a new selection [B, C] give {A} here, so the user
            // is unassigned from A.
            val openAddGroupQuery =
                userGroupIds.subtract(newAssignedClientGroupIds.toSet())
            // Continuing the example, this gives {C}, so the user is assigned to C, and B is left
            // alone.
            val openRemoveGroupQuery =
                newAssignedClientGroupIds.subtract(
                    userGroupIds.toSet(),
                )
            val userDataModel = currentUser
            if (userDataModel != null) {
                // Assignments run first, then unassignments, strictly in sequence, with each
                // result awaited before the next call.
                channelFlow {
                    for (removeGroup in openRemoveGroupQuery) {
                        // Only the id is set on this Group, which is all the service call is given
                        // to identify it.
                        val groupModel = Group()
                        groupModel.setId(removeGroup)
                        if (!removeUserFromGroup(userDataModel, groupModel)) {
                            // A failed call sets FAILED and cancels the producer so that no more
                            // calls are started.
                            updateStatus.value = LoadResult(LoadState.FAILED)
                            cancel()
                        } else {
                            send(true)
                        }
                    }
                    for (addGroup in openAddGroupQuery) {
                        val groupModel = Group()
                        groupModel.setId(addGroup)
                        if (!addUserToGroup(userDataModel, groupModel)) {
                            updateStatus.value = LoadResult(LoadState.FAILED)
                            cancel()
                        } else {
                            send(true)
                        }
                    }
                }.collect {}
            }
            // Uses the full new selection, not just the changed groups, as the event payload.
            val event = BusEvent(236)
            val bundle = Bundle()
            // Stores the ids as a JSON array string, for example ["B","C"], under the key
            // "groups".
            bundle.putString(
                "groups",
                Gson().toJson(newAssignedClientGroupIds),
            )
            event.setBundle(bundle)
            EventBus.getDefault().post(event)
            updateStatus.value = LoadResult(LoadState.COMPLETED)
        }
    }

    /**
     * Case-insensitive, so "alpha" sorts before "Beta".
     */
    private fun compareByName(o1: Group, o2: Group): Int {
        val n1 = (o1).groupName
        val n2 = (o2).groupName
        return n1.compareTo(n2, true)
    }
}
