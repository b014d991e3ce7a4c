/*
 * Holds a meeting waiting room's rosters in two lists, every known entry and the subset whose
 * status is pending, and publishes each change through LiveData. subscribeRosters first installs a
 * query listener whose three callbacks add, reclassify or remove entries, then asks for the full
 * list, whose success rebuilds both lists from scratch. approveRosters and blockRoster send a
 * status change through mergeLists. Each reports REQUESTING, then COMPLETED or FAILED, through its
 * own LiveData. onCleared disconnects the client.
 */
package com.belrazo.binder.ui.meet

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.livedata.SingleLiveEvent
import app.resource.LoadResult
import com.belrazo.util.Log
import app.model.SessionRoster
import app.meet3.ApiClient
import app.meet3.ResultListener
import session.RosterStatus

class MeetingWaitingRoomViewModel(private val binderInteractor: ApiClient) : ViewModel() {

    /**
     * Entries whose waitingUserStatus is pending. Every callback below keeps this in step with
     * allRosters, and it is public so callers can read it directly.
     */
    val pendingRosters = mutableListOf<SessionRoster>()
    /**
     * Filled by the full list and by onQueryStart, and trimmed by onQueryError.
     */
    private val allRosters = mutableListOf<SessionRoster>()

    val rosterListLiveData = MutableLiveData<List<SessionRoster>>()
    /**
     * Receives each non-empty batch from onQueryStart. The other list LiveData below carry whole
     * lists from their own callbacks.
     */
    val rosterCreatedEvent = SingleLiveEvent<List<SessionRoster>>()
    val rosterUpdatedLiveData = MutableLiveData<List<SessionRoster>>()
    val rosterDeletedLiveData = MutableLiveData<List<SessionRoster>>()
    val approveResultLiveData = MutableLiveData<LoadResult<List<SessionRoster>>>()
    val blockResultLiveData = MutableLiveData<LoadResult<SessionRoster>>()

    // join a meeting binder.
    fun joinMeetingBinder(binderId: String) {
        binderInteractor.fetchDetails(binderId, null)
    }

    // subscribe to the waiting room rosters
    fun subscribeRosters() {
        // The listener is set before listLists is called, so both feed the same two lists. A later
        // full-list success clears them, which discards incremental changes made before it
        // arrived.
        binderInteractor.setQueryListener(object : ApiClient.QueryListener {
            override fun onQueryStart(list: List<SessionRoster>?) {
                Log.d(TAG, "onRoomUsersCreated()")
                // A null or empty batch changes nothing and fires no event.
                list?.let {
                    if (it.isNotEmpty()) {
                        allRosters.addAll(it)
                        it.forEach { user ->
                            if (user.waitingUserStatus == RosterStatus.pending) {
                                pendingRosters.add(user)
                            }
                        }
                        rosterCreatedEvent.value = it
                    }
                }
            }

            override fun onQueryResult(list: List<SessionRoster>?) {
                Log.d(TAG, "onRoomUsersUpdated()")
                // Moves each entry into or out of pendingRosters by its current status, matching
                // by SessionRoster equality. For example, an entry seen as pending and later
                // reported as approved is removed. allRosters is not touched on this path.
                list?.forEach {
                    if (it.waitingUserStatus == RosterStatus.pending) {
                        // The contains check keeps pendingRosters free of equal duplicates.
                        if (!pendingRosters.contains(it)) {
                            pendingRosters.add(it)
                        }
                    } else {
                        if (pendingRosters.contains(it)) {
                            pendingRosters.remove(it)
                        }
                    }
                }
                list?.let {
                    rosterUpdatedLiveData.value = it
                }
            }

            override fun onQueryError(list: List<SessionRoster>?) {
                Log.d(TAG, "onRoomUsersDeleted()")
                // Each listed entry is dropped from both lists here.
                list?.forEach { user ->
                    if (allRosters.contains(user)) {
                        allRosters.remove(user)
                    }
                    if (pendingRosters.contains(user)) {
                        pendingRosters.remove(user)
                    }
                }
                // Observers get the removed entries, not the remaining roster.
                list?.let { rosterDeletedLiveData.value = it }
            }
        })
        binderInteractor.listLists(object : ResultListener<List<SessionRoster>> {
            override fun onSuccess(rosters: List<SessionRoster>) {
                Log.d(TAG, "subscribeWaitingRoomUsers() onCompleted")
                // Clearing before refilling makes the full list replace any state built by earlier
                // callbacks.
                allRosters.clear()
                pendingRosters.clear()
                allRosters.addAll(rosters)
                for (roster in allRosters) {
                    if (roster.waitingUserStatus == RosterStatus.pending) {
                        pendingRosters.add(roster)
                    }
                }
                // Publishes the list as received, not allRosters.
                rosterListLiveData.value = rosters
            }

            override fun onError2(errorCode: Int, errMsg: String?) {
                Log.e(TAG, "subscribeWaitingRoomUsers() errorCode=$errorCode, message=$errMsg")
                // Failure publishes an empty list, but allRosters and pendingRosters keep their
                // earlier contents.
                rosterListLiveData.value = emptyList()
            }
        })
    }

    // disconnect the interactor.
    override fun onCleared() {
        super.onCleared()
        // Releases the client once the ViewModel is finished.
        binderInteractor.disconnect()
    }

    // approve the roster.
    fun approveRosters(rosterList: List<SessionRoster>) {
        Log.d(TAG, "approveWaitingRoomUsers()")
        // REQUESTING is set before the call so observers can show progress. LiveData only allows
        // assigning value directly on the main thread.
        approveResultLiveData.value = LoadResult(LoadResult.LoadState.REQUESTING)
        binderInteractor.mergeLists(rosterList, RosterStatus.approved, object : ResultListener<Void> {
            override fun onSuccess(result: Void?) {
                Log.d(TAG, "approveWaitingRoomUsers() onCompleted")
                // COMPLETED carries the same rosterList that was passed in.
                approveResultLiveData.value = LoadResult(rosterList, LoadResult.LoadState.COMPLETED)
            }

            override fun onError2(errorCode: Int, errMsg: String?) {
                Log.e(TAG, "approveWaitingRoomUsers() onError, errorCode=$errorCode, message=$errMsg")
                approveResultLiveData.value = LoadResult(LoadResult.LoadState.FAILED, errorCode, errMsg)
            }
        })
    }

    // block the roster.
    fun blockRoster(sessionRoster: SessionRoster) {
        Log.d(TAG, "blockWaitingRoomUser()")
        blockResultLiveData.value = LoadResult(LoadResult.LoadState.REQUESTING)
        // mergeLists takes a list, so the single roster is wrapped in a one-element list.
        val list = ArrayList<SessionRoster>()
        list.add(sessionRoster)
        binderInteractor.mergeLists(list, RosterStatus.blocked, object : ResultListener<Void> {
            override fun onSuccess(result: Void?) {
                Log.d(TAG, "blockWaitingRoomUser() onCompleted")
                // The result carries the single roster rather than the list.
                blockResultLiveData.value = LoadResult(sessionRoster, LoadResult.LoadState.COMPLETED)
            }

            override fun onError2(errorCode: Int, errMsg: String?) {
                Log.e(TAG, "blockWaitingRoomUser() onError, errorCode=$errorCode, message=$errMsg")
                blockResultLiveData.value = LoadResult(LoadResult.LoadState.FAILED, errorCode, errMsg)
            }
        })
    }

    companion object {
        /**
         * Tag used by every log call in this class.
         */
        private const val TAG = "LiveMeetingViewModel"
    }
}
