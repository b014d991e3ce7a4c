/*
 * Drives the join-meeting screens by turning asynchronous service calls into LiveData states that
 * the UI observes. Each operation first posts REQUESTING to its own LiveData, then a listener
 * replaces it with COMPLETED carrying any result, or with FAILED carrying an error code and
 * message. The anonymous paths are chained: a device id is fetched before the meeting is looked
 * up, and the waiting-room check leads into the roster fetch unless the meeting has ended or the
 * check returns error 404. The ApiClient is disconnected when the ViewModel is cleared, so no call
 * should be started on it after that.
 */
package app.meeting.join

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.branding.OrgBranding
import app.helper.BizConnectionHelper
import app.livedata.SingleLiveEvent
import app.meet3.ApiClient
import app.meet3.BoardApi
import app.meet3.EntryStore
import app.meet3.ResultListener
import app.model.OrgConfig
import app.model.SessionRoster
import app.model.UserBinder
import app.res.MepClient
import app.res.MepClientInternal
import app.resource.LoadResult
import app.sync.GroupManager
import app.sync.SessionManager
import app.ui.listener.ResultCallback
import com.belrazo.binder.ui.meet.MeetManager
import com.belrazo.util.Log

/**
 * Holds one LiveData per operation; callers observe them through the read properties below, which
 * return these same mutable instances.
 */
class JoinMeetingViewModel(private val binderInteractor: ApiClient,
                                    private val groupManager: GroupManager,
                               private val liveMeetManager: MeetManager,
                                    private val userBindersInteractor: BoardApi,
                                    private val myProfileInteractor: EntryStore):ViewModel() {
    /**
     * Shared by fetchLatestWaitingRoomUsers and fetchWaitingRoomUsers, so both report into the
     * same roster state.
     */
    private val waitingRoomUsers: MutableLiveData<LoadResult<List<SessionRoster>>> = MutableLiveData()
    private val usersList = MutableLiveData<List<SessionRoster>?>()
    private val usersResult = MutableLiveData<List<SessionRoster>?>()
    private val usersState: MutableLiveData<List<SessionRoster>> = MutableLiveData()
    private val createUserStatus:MutableLiveData<LoadResult<Unit>> = MutableLiveData()
    private val leaveWaitingRoomStatus:MutableLiveData<LoadResult<Unit>> = MutableLiveData()
    private val joinMeetingStatus:MutableLiveData<LoadResult<Unit>> = MutableLiveData()
    private val meetingStatus:MutableLiveData<LoadResult<UserBinder>> = MutableLiveData()
    private val groupObjectStatus:SingleLiveEvent<LoadResult<OrgConfig>> = SingleLiveEvent()

    val joinMeetingStatusLiveData:MutableLiveData<LoadResult<Unit>>
        get() {
            return joinMeetingStatus
        }

    val leaveWaitingRoomStatusLiveData:MutableLiveData<LoadResult<Unit>>
        get() {
            return leaveWaitingRoomStatus
        }

    val meetingStatusLiveData:MutableLiveData<LoadResult<UserBinder>>
        get() {
            return meetingStatus
        }

    val groupObjectStatusLiveData:SingleLiveEvent<LoadResult<OrgConfig>>
        get() {
            return groupObjectStatus
        }

    val createUserStatusLiveData:MutableLiveData<LoadResult<Unit>>
        get() {
            return createUserStatus
        }

    val waitingRoomUsersLiveData:MutableLiveData<LoadResult<List<SessionRoster>>>
        get() {
            return waitingRoomUsers
        }

    companion object {
        private const val TAG = "JoinMeetingViewModel"
    }

    /**
     * Looks up a meeting and publishes it on meetingStatus. When MepClient is linked it queries
     * directly. Otherwise it starts a session check and waits for the connection, then fetches the
     * device id and passes it to createFolder, so the anonymous path needs both a connection and a
     * device id before any result arrives.
     */
    fun queryMeetingById(meetId: String) {
        Log.d(TAG, "queryMeetingById() meetId=$meetId")
        // REQUESTING is set before either branch, so observers show progress even while the
        // connection is pending; LiveData.value may only be set on the main thread, so this method
        // and its listeners must run there.
        meetingStatus.value = LoadResult(LoadResult.LoadState.REQUESTING)
        if (MepClient.isLinked()) {
            userBindersInteractor.queryMeet(meetId, object : ResultListener<UserBinder?> {
                override fun onSuccess(userBinder: UserBinder?) {
                    Log.d(TAG, "queryMeetingById() onCompleted userBinder = $userBinder")
                    meetingStatus.value = LoadResult(userBinder, LoadResult.LoadState.COMPLETED)
                }

                override fun onError(errCode: Int, errMsg: String) {
                    Log.e(TAG, "queryMeetingById() errCode=$errCode errMsg=$errMsg")
                    meetingStatus.value = LoadResult(LoadResult.LoadState.FAILED, errCode, errMsg)
                }
            })
        } else {
            // Registers a separate connection task that refreshes branding and reloads an entry;
            // its outcome is ignored and it does not gate the meeting lookup.
            scheduleSessionCheck()
            BizConnectionHelper.runWhenConnected(Runnable {
                myProfileInteractor.getDeviceId(object :ResultListener<String>{
                    override fun onSuccess(deviceId: String) {
                        // The device id from the previous step is passed straight through with a
                        // null third argument; a failure at either step ends in FAILED with that
                        // step's code and message.
                        userBindersInteractor.createFolder(meetId, deviceId ,null, object : ResultListener<UserBinder?> {
                            override fun onSuccess(userBinder: UserBinder?) {
                                Log.d(TAG, "queryMeetingAnonymous userBinder = {}", userBinder)
                                meetingStatus.value = LoadResult(userBinder, LoadResult.LoadState.COMPLETED)
                            }

                            override fun onError(errCode: Int, errMsg: String) {
                                Log.e(TAG, "queryMeetingAnonymous errCode=$errCode errMsg=$errMsg")
                                meetingStatus.value = LoadResult(LoadResult.LoadState.FAILED, errCode, errMsg)
                            }
                        })
                    }

                    override fun onError(errCode: Int, errMsg: String) {
                        Log.e(TAG, "getAnonymousUser errCode=$errCode errMsg=$errMsg")
                        meetingStatus.value = LoadResult(LoadResult.LoadState.FAILED, errCode, errMsg)
                    }
                })
            }, object : BizConnectionHelper.ConnectionCallback {
                override fun onStart() {}
                override fun onCancel() {}
                // Only a failed connection is reported here, as FAILED with code 3000 and no
                // message; on success the runnable reports its own result, and onCancel leaves
                // meetingStatus at REQUESTING.
                override fun onFinished(success: Boolean) {
                    if (!success) {
                        meetingStatus.value = LoadResult(LoadResult.LoadState.FAILED, 3000)
                    }
                }
            },10)
        }
    }

    /**
     * Disconnects binderInteractor when the owner is destroyed, ending its use by this ViewModel.
     */
    override fun onCleared() {
        super.onCleared()
        binderInteractor.disconnect()
    }


    // Creates a waiting room user in the given binder
    fun createWaitingRoomUser(binderId: String, name: String, invitee: String?) {
        Log.d(TAG, "createWaitingRoomUser(), binderId=$binderId")
        createUserStatus.value = LoadResult(LoadResult.LoadState.REQUESTING)
        // The result is reported only through createUserStatus; unlike the session-code variant,
        // there is no caller callback.
        binderInteractor.addEntry(
            binderId,
            name,
            invitee,
            object : ResultListener<Void?> {
                override fun onSuccess(response: Void?) {
                    Log.d(TAG, "createWaitingRoomUser() onCompleted")
                    createUserStatus.value = LoadResult(LoadResult.LoadState.COMPLETED)
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "createWaitingRoomUser() errorCode=$errorCode, message=$message")
                    createUserStatus.value = LoadResult(LoadResult.LoadState.FAILED, errorCode, message)
                }
            })
    }

    /**
     * Shares createUserStatus with createWaitingRoomUser, so if both run at once, observers see
     * whichever finishes last. The LiveData is updated before the optional callback, so a callback
     * that reads createUserStatus already sees the final state.
     */
    fun createWaitingRoomUserWithSessionCode(sessionCode: String, name: String, invitee: String?, callback: ResultListener<Void?>?) {
        Log.d(TAG, "createWaitingRoomUserWithSessionCode(), sessionCode=$sessionCode")
        createUserStatus.value = LoadResult(LoadResult.LoadState.REQUESTING)
        // Sends the session code, name and invitee through changePassword; a null invitee is
        // passed as is.
        binderInteractor.changePassword(
            sessionCode,
            name,
            invitee,
            object : ResultListener<Void?> {
                override fun onSuccess(response: Void?) {
                    Log.d(TAG, "createWaitingRoomUserWithSessionCode() onCompleted")
                    createUserStatus.value = LoadResult(LoadResult.LoadState.COMPLETED)
                    callback?.onSuccess(response)
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "createWaitingRoomUserWithSessionCode() errorCode=$errorCode, message=$message")
                    createUserStatus.value = LoadResult(LoadResult.LoadState.FAILED, errorCode, message)
                    callback?.onError(errorCode, message)
                }
            })
    }

    /**
     * Publishes the outcome of removeItem for the binder on leaveWaitingRoomStatus; no result data
     * is carried.
     */
    fun leaveWaitingRoom(binderId: String) {
        Log.d(TAG, "leaveWaitingRoom(), binderId=$binderId")
        leaveWaitingRoomStatus.value = LoadResult(LoadResult.LoadState.REQUESTING)
        binderInteractor.removeItem(
            binderId,
            object : ResultListener<Void?> {
                override fun onSuccess(response: Void?) {
                    Log.d(TAG, "leaveWaitingRoom() onCompleted")
                    leaveWaitingRoomStatus.value = LoadResult(LoadResult.LoadState.COMPLETED)
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "leaveWaitingRoom() errorCode=$errorCode, message=$message")
                    leaveWaitingRoomStatus.value = LoadResult(LoadResult.LoadState.FAILED, errorCode, message)
                }
            })
    }

    /**
     * Refreshes the roster only after checking the meeting: it fetches the device id, calls
     * createItemFromTemplate for the meeting and board, and then decides whether to load the
     * roster of binderId.
     */
    fun fetchLatestWaitingRoomUsers(meetingId: String, boardId: String, binderId: String) {
        Log.v(TAG, "fetchLatestWaitingRoomUsers(), meetingId=" + meetingId + ", boardId=" + boardId + ", binderId=" + binderId)
        // waitingRoomUsers stays REQUESTING across the chained calls; refetchWaitingRoomUsers sets
        // REQUESTING again before its own query.
        waitingRoomUsers.value = LoadResult(LoadResult.LoadState.REQUESTING)
        myProfileInteractor.getDeviceId(object : ResultListener<String> {
            override fun onSuccess(deviceId: String?) {
                userBindersInteractor.createItemFromTemplate(
                    meetingId,
                    boardId,
                    deviceId,
                    null,
                    true,
                    object :  ResultListener<UserBinder?> {
                        override fun onSuccess(meeting: UserBinder?) {
                            Log.v(TAG, "fetchLatestWaitingRoomUsers() queryMeetAnonymous onCompleted, meeting=$meeting")
                            // A null meeting counts as not ended and goes on to the roster fetch;
                            // an ended meeting yields FAILED with code 106 and no roster fetch.
                            if (meeting != null && meeting.isMeetEnded()) {
                                waitingRoomUsers.value = LoadResult(LoadResult.LoadState.FAILED, 106,null)
                            } else {
                                refetchWaitingRoomUsers( binderId)
                            }
                        }


                        override fun onError(errorCode: Int, message: String?) {
                            Log.w(TAG, "fetchLatestWaitingRoomUsers() onError, errorCode=$errorCode, message=$message")
                            // Only 404 is terminal; any other error is treated as non-fatal, and
                            // the roster is still fetched.
                            if (errorCode == 404) {
                                waitingRoomUsers.value = LoadResult(LoadResult.LoadState.FAILED, 404,null)
                            } else {
                                refetchWaitingRoomUsers( binderId)
                            }
                        }
                    })
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.w(TAG, "fetchLatestWaitingRoomUsers() onError, errorCode=$errorCode, message=$message")
                // A device-id failure does not stop the refresh: the meeting check is skipped, and
                // the roster is loaded directly.
                refetchWaitingRoomUsers( binderId)
            }
        })
    }

    /**
     * Loads the roster with queryLists and publishes it on waitingRoomUsers before forwarding to
     * the optional callback, on both success and error.
     */
    fun fetchWaitingRoomUsers(binderId: String, callback: ResultListener<List<SessionRoster>>?) {
        Log.v(TAG, "fetchWaitingRoomUsers(), binderId=$binderId")
        waitingRoomUsers.value = LoadResult(LoadResult.LoadState.REQUESTING)
        binderInteractor.queryLists(
            binderId, object : ResultListener<List<SessionRoster>> {
                override fun onSuccess(response: List<SessionRoster>) {
                    Log.v(TAG, "fetchWaitingRoomUsers() onCompleted")
                    waitingRoomUsers.value = LoadResult(response,  LoadResult.LoadState.COMPLETED)
                    callback?.onSuccess(response)
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.w(TAG, "fetchWaitingRoomUsers() errorCode=$errorCode, message=$message")
                    waitingRoomUsers.value = LoadResult(LoadResult.LoadState.FAILED, errorCode, message)
                    callback?.onError(errorCode,message)
                }
            })
    }

    /**
     * Variant without a callback, used by the chain above; its results arrive only through
     * waitingRoomUsers.
     */
    fun refetchWaitingRoomUsers(binderId: String) {
        fetchWaitingRoomUsers(binderId, null)
    }

    /**
     * Once connected, resets the OrgBranding singleton and calls loadEntry with null; both
     * listener bodies are empty, so the result and any error are dropped, as are all connection
     * callbacks.
     */
    private fun scheduleSessionCheck() {
        BizConnectionHelper.runWhenConnected(Runnable {
            OrgBranding.getInstance().reset()
            myProfileInteractor.loadEntry(null, object : ResultListener<OrgConfig?> {
                override fun onSuccess(orgConfig: OrgConfig?) {
                }

                override fun onError(errCode: Int, errMsg: String) {
                }
            })
        }, object : BizConnectionHelper.ConnectionCallback {
            override fun onStart() {}
            override fun onCancel() {}
            override fun onFinished(success: Boolean) {}
        }, 10)
    }

    // Queries the group object for the given domain, or uses the cached one when no domain is given
    fun queryGroupObject(domain: String?) {
        Log.d(TAG, "queryGroupObject(), domain=$domain")
        if (domain.isNullOrEmpty()) {
            // A null or empty domain skips the fetch and reports the cached OrgConfig as COMPLETED
            // at once, whatever the cache holds.
            groupObjectStatus.value = LoadResult(SessionManager.getInstance().messageCache.getOrgConfig(), LoadResult.LoadState.COMPLETED)
        } else {
            val url = if (!domain.startsWith("http")) {
                "https://$domain"
            } else {
                domain
            }
            SessionManager.getInstance().messageCache.fetchOrgConfig(
                url,
                object : ResultListener<OrgConfig?> {
                    override fun onSuccess(orgConfig: OrgConfig?) {
                        Log.d(TAG, "queryGroupObject() onCompleted")
                        groupObjectStatus.value = LoadResult(orgConfig, LoadResult.LoadState.COMPLETED)

                    }

                    override fun onError(errorCode: Int, message: String) {
                        Log.w(TAG, "queryGroupObject() onError, errorCode=$errorCode, message=$message")
                        groupObjectStatus.value = LoadResult(LoadResult.LoadState.FAILED, errorCode, message)
                    }
                })
        }
    }

    /**
     * Joins anonymously by session code. The group lookup is made without cache and its result is
     * discarded: success and error both run doJoinMeeting, so the join starts only after the
     * lookup reports back, whatever its outcome.
     */
    fun joinMeeting2(sessionCode: String, displayName: String?, email: String?, avatar: String?) {
        Log.d(TAG, "joinMeeting(), sessionCode=$sessionCode")
        joinMeetingStatus.value = LoadResult(LoadResult.LoadState.REQUESTING)
        val doJoinMeeting = Runnable {
            liveMeetManager.setMeetFlagsFrom(true,false)
            // Arguments go in the order session code, email, display name, avatar, which differs
            // from this method's parameter order; nulls are passed through.
            MepClientInternal.joinMeetAnonymously(
                sessionCode, email, displayName, avatar,
                object : ResultCallback<Void?> {
                    override fun onCompleted(v: Void?) {
                        Log.d(TAG, "joinMeeting() onCompleted")
                        joinMeetingStatus.value = LoadResult(LoadResult.LoadState.COMPLETED)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(TAG, "joinMeeting() onError, errorCode=$errorCode, message=$message")
                        joinMeetingStatus.value = LoadResult(LoadResult.LoadState.FAILED, errorCode, message)
                    }
                }
            )
        }
        groupManager.retrieveCurrentGroupNoCache(object : ResultListener<OrgConfig?> {
            override fun onSuccess(orgConfig: OrgConfig?) {
                doJoinMeeting.run()
            }

            override fun onError(errorCode: Int,  message: String?) {
                doJoinMeeting.run()
            }
        })
    }


}
