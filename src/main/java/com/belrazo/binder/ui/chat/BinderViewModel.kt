/*
 * View model that exposes membership and invite state of a binder as LiveData. inviteBackupUser
 * moves inviteStatus through REQUESTING and then COMPLETED or FAILED, depending on the
 * saveSettings callback. switchBinder registers binderListener before requesting the binder's
 * details, so the membership events that follow land in createdMembers, updatedMembers and
 * allMembers. onCleared disconnects the shared ApiClient when the view model ends. All values are
 * written with setValue, which LiveData allows only on the main thread, so every callback must
 * arrive there.
 */
package com.belrazo.binder.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.belrazo.util.Log
import query.BinderQuery
import app.meet3.ApiClient
import app.meet3.ResultListener
import app.model.GroupMembership
import app.resource.LoadResult

class BinderViewModel(
        application: Application,
        val binderInteractor: ApiClient
) : AndroidViewModel(application) {
    /**
     * Holds the state of the latest invite request. A new invite overwrites it with REQUESTING.
     */
    val inviteStatus: MutableLiveData<LoadResult<Boolean>> =
            MutableLiveData()
    val createdMembers: MutableLiveData<List<GroupMembership>> =
            MutableLiveData()
    private val updatedMembers: MutableLiveData<List<GroupMembership>> =
            MutableLiveData()
    /**
     * Holds whichever list arrived last, whether from a load or from an update.
     */
    val allMembers: MutableLiveData<List<GroupMembership>> =
            MutableLiveData()

    /**
     * Disconnects the client once the view model is cleared, so no listener callback should reach
     * it afterwards.
     */
    override fun onCleared() {
        super.onCleared()
        binderInteractor.disconnect()
    }

    fun inviteBackupUser(userId: String) {
        Log.d(TAG, "inviteBackupUser(), userId=$userId")
        // The query carries only the one user id that is being invited.
        val query = BinderQuery()
        query.setUserIds(listOf(userId))
        // Set before the request starts, so observers see REQUESTING even if the callback comes
        // back at once.
        inviteStatus.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        binderInteractor.saveSettings(
                query,
                200,
                null,
                false,
                false,
                true,
                object : ResultListener<Void?> {
                    override fun onSuccess(t: Void?) {
                        Log.d(TAG, "inviteBackupUser() onCompleted")
                        inviteStatus.setValue(
                                LoadResult(
                                        LoadResult.LoadState.COMPLETED
                                )
                        )
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(
                                TAG,
                                "inviteBackupUser() onError, errorCode=$errorCode, message=$message"
                        )
                        // The error code and message are passed through to observers unchanged.
                        inviteStatus.setValue(
                                LoadResult(
                                        LoadResult.LoadState.FAILED,
                                        errorCode,
                                        message
                                )
                        )
                    }
                })
    }

    /**
     * Only the loaded, updated and online-change events have bodies. Every other event is ignored.
     */
    private val binderListener =
            object : ApiClient.EventListener2 {
                override fun onItemsUpdated(
                        items: List<GroupMembership>?
                ) {
                    // An update replaces the whole list in both holders and is not merged with
                    // earlier values.
                    updatedMembers.setValue(items)
                    allMembers.setValue(items)
                }

                override fun onItemsLoaded(
                        items: List<GroupMembership>?
                ) {
                    Log.d(TAG, "onBinderMembersCreated()")
                    createdMembers.setValue(items)
                    allMembers.setValue(items)
                }

                override fun onItemsRemoved(
                        items: List<GroupMembership>?
                ) {
                }

                override fun onLogout() {
                }

                override fun onReset() {
                }

                override fun onErrorCode(errorCode: Int, message: String?) {
                }

                override fun onOnlineChanged(
                        status: Boolean
                ) {
                    // Runs on every online change, whether the client goes online or offline.
                    binderInteractor.listFavorites(null)
                }

                override fun onItemChanged(event: ApiClient.ItemRecord?) {
                }

                override fun onFailure(errorCode: Int, message: String?) {
                }

                override fun onSyncFinished() {
                }

                override fun onWarning(errorCode: Int, message: String?) {
                }

                override fun onDisconnected() {
                }

                override fun onConnected() {
                }

                override fun onStatus(count: Int) {
                }

                override fun onSyncStarted() {
                }

                override fun onLogin() {
                }

                override fun onProgress(member: GroupMembership?, timestamp: Long) {
                }
            }

    fun switchBinder(binderId: String) {
        // The listener is registered before the fetch so that the membership events caused by the
        // fetch are received.
        binderInteractor.addListener(binderListener, null)
        binderInteractor.fetchDetails(binderId, null)
    }

    companion object {
        private const val TAG = "BinderViewModel"
    }
}
