/*
 * Builds the contact and team lists shown by the view. A contact fetch starts with a presence
 * query. Its callback matches each presence entry to a cached profile and filters it by keyword
 * and by the secondary-user setting. User ids with no cached profile are fetched from the data
 * source in batches inside a coroutine, and then everything is sorted and shown. The team list
 * merges collaboration teams and managed teams into one list without duplicates, using the client
 * group with the same team id when there is one.
 */
package app.contacts

import android.text.TextUtils
import androidx.lifecycle.LifecycleCoroutineScope
import app.meet3.MyProfileInteractorImpl
import app.meet3.PresenceInteractor.PresenceData
import app.meet3.ResultListener
import app.meet3.TeamsInteractor
import app.meet3.UserTeamsInteractor
import app.model.BizGroupMember
import app.model.Group
import app.model.UserProfile
import app.sync.SessionManager
import com.belrazo.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * When lifecycleScope is null, the remote lookup for unknown users is never launched, so a
 * presence result that contains any unknown id shows nothing.
 */
class ContactListPresenterImplNew(val lifecycleScope: LifecycleCoroutineScope?) : ContactListPresenter() {
    /**
     * The same listener instance is passed to subscribeManagedTeams on every showTeams call.
     */
    private val manageTeamsCallback: ManageTeamsListener = ManageTeamsListener()

    override fun fetchAvailableContacts(keyword: String?, showAll: Boolean) {
        // Each call gets a new callback holding its own keyword and showAll, so the result is
        // filtered against the search that asked for it.
        presenceManager.fetchPresence(ClientsPresenceCallback(keyword, showAll))
    }

    override fun showTeams(teams: List<Group>, clientsGroup: List<Group>) {
        Log.d(TAG, "handlerClientsGroup:$clientsGroup")
        // Org admins get clientsGroup unchanged, and only other users get the merged list built
        // below.
        if (MyProfileInteractorImpl.getInstance().getCurrentUser().isOrgAdmin()) {
            view?.updateTeams(teams, clientsGroup)
            return
        }
        // The loader is created on first use and kept for later calls.
        if (teamLoader == null) {
            teamLoader = UserTeamsInteractor()
        }
        // teamIds records every id already added, so a team found in both sources appears once and
        // the first one found wins. For example, collab [A, B] and managed [B, C] give groups A,
        // B, C.
        val teamIds: MutableList<String> = ArrayList()
        val groups: MutableList<Group> = ArrayList()
        for (team in teamLoader.retrieveCollabTeams()) {
            if (!teamIds.contains(team.getTeamId())) {
                teamIds.add(team.getTeamId())
                var matchedTeam: Group? = null
                // This linear scan lets a client group with the same team id stand in for the
                // team. If clientsGroup holds a B, that object is added instead of the collab B.
                for (teamClient in clientsGroup) {
                    if (team.getTeamId() == teamClient.getTeamId()) {
                        matchedTeam = teamClient
                        break
                    }
                }
                if (matchedTeam != null) {
                    groups.add(matchedTeam)
                } else {
                    groups.add(team)
                }
            }
        }

        // Subscribes the shared listener and uses the returned collection as the current set of
        // managed teams.
        val response: Collection<Group> = teamLoader.subscribeManagedTeams(manageTeamsCallback)
        Log.d(TAG, "retrieveManagedTeams response:$response")
        for (team in response) {
            if (!teamIds.contains(team.getTeamId())) {
                teamIds.add(team.getTeamId())
                var matchedTeam: Group? = null
                for (teamClient in clientsGroup) {
                    if (team.getTeamId() == teamClient.getTeamId()) {
                        matchedTeam = teamClient
                        break
                    }
                }
                if (matchedTeam != null) {
                    groups.add(matchedTeam)
                } else {
                    groups.add(team)
                }
            }
        }
        Log.d(TAG, "teamIds:$teamIds")
        if (view != null) {
            Log.d(TAG, "groups:$groups")
            view?.updateTeams(teams, groups)
        }
    }

    private class ManageTeamsListener : TeamsInteractor.Listener {
        /**
         * Deleted teams are only flagged local here; the view is not refreshed.
         */
        override fun onTeamsDeleted(teams: MutableCollection<Group>) {
            Log.d(TAG, "onTeamsDeleted, size=" + teams.size)

            for (team in teams) {
                team.setLocal(true)
            }
        }

        override fun onTeamsLoaded(teams: MutableCollection<Group>) {
            Log.d(TAG, "onTeamsCreated, size=" + teams.size)
        }

        override fun onTeamsUpdated(teams: MutableCollection<Group>) {
            Log.d(TAG, "onTeamsUpdated, size=" + teams.size)
        }
    }

    private inner class ClientsPresenceCallback(private val keyword: String?, private val showAll: Boolean) : ResultListener<List<PresenceData>> {
        override fun onCompleted(response: List<PresenceData>) {
            // Drops the result when the emptiness of keyword equals searchMode. An empty-keyword
            // result is discarded while in search mode, and a keyword result is discarded outside
            // it.
            if (TextUtils.isEmpty(keyword) == this@ContactListPresenterImplNew.searchMode) {
                return
            }

            // Only the EXTERNAL scope uses the response; other scopes ignore it.
            if (this@ContactListPresenterImplNew.contactType == ContactScope.EXTERNAL) {
                val allowSecondaryUsers: Boolean = !SessionManager.getInstance().getMessageCache().getOrgConfig().isSecondaryUsersHidden()
                val userProfiles: MutableList<UserProfile> = ArrayList()
                // users keeps unknown entries in response order, keyed by id. A duplicate id
                // collapses to one entry in the map, but chunks still lists it twice.
                val users: MutableMap<String, PresenceData> = LinkedHashMap<String, PresenceData>()
                val chunks: MutableList<String> = ArrayList<String>()
                for (presenceData in response) {
                    var user: UserProfile? = dataSource.getUserById(presenceData.userId)
                    var isSecondary = false
                    // An entry found only through getChatById counts as a secondary user.
                    if (user == null) {
                        // fall back to the secondary lookup
                        user = dataSource.getChatById(presenceData.userId)
                        isSecondary = true
                    }
                    // An id found by neither lookup is deferred to the batched remote fetch below.
                    if (user == null) {
                        users.put(presenceData.userId, presenceData)
                        chunks.add(presenceData.userId)
                        continue
                    }
                    if (isSecondary && !allowSecondaryUsers) {
                        continue
                    }

                    if (TextUtils.isEmpty(keyword)) {
                        // The presence status becomes the display order before sorting.
                        user.setDisplayOrder(presenceData.status)
                        userProfiles.add(user)
                    } else if (matchesKeyword(keyword!!, user)) {
                        user.setDisplayOrder(presenceData.status)
                        userProfiles.add(user)
                    }
                }

                val profile: UserProfile = MyProfileInteractorImpl.getInstance().getCurrentUser()
                // When includeExternal is set, a restricted current user is added to their own
                // list, subject to the same keyword match.
                if (includeExternal && profile.isRestricted()) {
                    if (!TextUtils.isEmpty(keyword)) {
                        if (matchesKeyword(keyword!!, profile)) {
                            userProfiles.add(profile)
                        }
                    } else {
                        userProfiles.add(profile)
                    }
                }

                // When every id was resolved locally, the list is shown right away with no
                // coroutine.
                if (users.isEmpty()) {
                    showContacts(sortByName(userProfiles), showAll)
                } else {
                    lifecycleScope?.launch {
                        val presenceResponse: MutableList<UserProfile> = ArrayList<UserProfile>()
                        flow<List<BizGroupMember>?> {

                            // Ids are requested 200 at a time, so 450 ids make calls of 200, 200
                            // and 50. These run one after another, because each emit waits for
                            // fetchPresence to resume.
                            for (chunk in chunks.chunked(200)) {
                                emit(fetchPresence(chunk))
                            }
                        }.collect(UserListCollector(presenceResponse))

                        // Fetched members are matched back to the unknown entries by user id. An
                        // entry whose chunk failed finds no match and is dropped.
                        for (bizGroup in users.values) {
                            var member: UserProfile? = null
                            for (m in presenceResponse) {
                                if (m.getUserId() == bizGroup.userId) {
                                    member = m
                                    break
                                }
                            }
                            if (member != null) {
                                if (TextUtils.isEmpty(keyword)) {
                                    member.setDisplayOrder(bizGroup.status)
                                    userProfiles.add(member)
                                } else if (matchesKeyword(keyword!!, member)) {
                                    member.setDisplayOrder(bizGroup.status)
                                    userProfiles.add(member)
                                }
                            }
                        }
                        // Runs only after every chunk has been collected.
                        showContacts(sortByName(userProfiles), showAll)
                    }
                }
            }
        }

        override fun onError2(code: Int, error: String?) {
        }
    }

    /**
     * Turns the callback-based fetchUsersByIds into a suspend call that resumes once the listener
     * answers.
     */
    private suspend fun fetchPresence(chunk: List<String>): List<BizGroupMember>? = suspendCancellableCoroutine {
        dataSource.fetchUsersByIds(chunk, PresenceResponseCallback(it))
    }

    private class PresenceResponseCallback(private val continuation: CancellableContinuation<List<BizGroupMember>?>) : ResultListener<List<BizGroupMember>> {
        override fun onCompleted(response: List<BizGroupMember>) {
            continuation.resume(response)
        }

        /**
         * An error resumes with null, so a failed chunk adds nothing and the remaining chunks
         * still run.
         */
        override fun onError2(errorCode: Int, error: String?) {
            continuation.resume(null)
        }
    }

    /**
     * Appends each emitted chunk to the list owned by the launching coroutine. addAll compiles
     * here, so BizGroupMember is a UserProfile.
     */
    private class UserListCollector(private val users: MutableList<UserProfile>) : FlowCollector<List<BizGroupMember>?> {
        override suspend fun emit(value: List<BizGroupMember>?) {
            addUsers(value)
        }

        fun addUsers(u: List<BizGroupMember>?) {
            if (u != null) {
                users.addAll(u)
            }
        }
    }
}
