/*
 * Runs meeting scheduling, update and deletion, account disconnect and user-info lookup as
 * coroutines in viewModelScope, and publishes each outcome through its own LiveData. Each call
 * first sets REQUESTING, then inside the coroutine gets an access token from
 * ZoomRepository.generateMoxoAccessToken and passes it, along with the client token's authId, to
 * the matching repository call. A null result becomes FAILED, and any other result is wrapped as
 * COMPLETED. Observers therefore see REQUESTING followed by one final state for each call.
 */
package app.zoom.view

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chat.item.MeetingInfo
import app.model.docs.OAuthClientTokens.Item as OAuthClientToken
import app.model.docs.RespCode
import app.model.docs.ScheduledMeet
import app.model.docs.ZMUserInfo as UserInfoResponse
import app.resource.LoadResult
import com.belrazo.util.Log
import kotlinx.coroutines.launch

/**
 * setValue is called both before and inside launch, so callers must be on the main thread;
 * viewModelScope dispatches on the main thread by default.
 */
class ZMViewModel : ViewModel() {

    /**
     * Only true or no value is ever stored here, because a failed disconnect publishes FAILED
     * without data.
     */
    val disconnectResult = MutableLiveData<LoadResult<Boolean?>>()
    val scheduleResult = MutableLiveData<LoadResult<ScheduledMeet?>>()
    val updateResult = MutableLiveData<LoadResult<RespCode?>>()
    val deleteResult = MutableLiveData<LoadResult<RespCode?>>()
    /**
     * Unlike the other results, this type argument is non-null, since only a non-null user info is
     * wrapped as COMPLETED.
     */
    val userInfoResult = MutableLiveData<LoadResult<UserInfoResponse>>()

    /**
     * A null clientToken passes a null authId on to the repository instead of stopping early. If
     * two calls overlap, whichever coroutine finishes last sets the final value.
     */
    fun scheduleMeet(data: MeetingInfo, clientToken: OAuthClientToken?) {
        Log.d(TAG, "scheduleMeet: ")
        scheduleResult.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        viewModelScope.launch {
            val accessToken = ZoomRepository.generateMoxoAccessToken()
            val meet = ZoomRepository.scheduleMeeting(accessToken, clientToken?.authId, data)
            if (meet != null) {
                scheduleResult.setValue(LoadResult(meet, LoadResult.LoadState.COMPLETED))
            } else {
                Log.w(TAG, "scheduleMeet: invalid meet obj!")
                scheduleResult.setValue(LoadResult(LoadResult.LoadState.FAILED))
            }
        }
    }

    fun updateMeet(data: MeetingInfo, clientToken: OAuthClientToken?) {
        Log.d(TAG, "updateMeet: ")
        updateResult.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        viewModelScope.launch {
            val accessToken = ZoomRepository.generateMoxoAccessToken()
            val code = ZoomRepository.updateMeeting(accessToken, clientToken?.authId, data)
            if (code != null) {
                updateResult.setValue(LoadResult(code, LoadResult.LoadState.COMPLETED))
            } else {
                Log.w(TAG, "updateMeet: invalid meet obj!")
                updateResult.setValue(LoadResult(LoadResult.LoadState.FAILED))
            }
        }
    }

    /**
     * Besides publishing the response, this logs its code field, which is the only place the
     * response's contents are read here.
     */
    fun deleteMeet(meetId: String, clientToken: OAuthClientToken?) {
        Log.d(TAG, "deleteMeet: ")
        deleteResult.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        viewModelScope.launch {
            val accessToken = ZoomRepository.generateMoxoAccessToken()
            val code = ZoomRepository.deleteMeeting(accessToken, clientToken?.authId, meetId)
            if (code != null) {
                Log.d(TAG, "deleteMeet: code=" + code.code)
                deleteResult.setValue(LoadResult(code, LoadResult.LoadState.COMPLETED))
            } else {
                Log.w(TAG, "deleteMeet: invalid meet obj!")
                deleteResult.setValue(LoadResult(LoadResult.LoadState.FAILED))
            }
        }
    }

    fun disconnect(clientToken: OAuthClientToken?) {
        Log.d(TAG, "disconnect: ")
        disconnectResult.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        viewModelScope.launch {
            val accessToken = ZoomRepository.generateMoxoAccessToken()
            // A missing token or authId is sent as an empty string here, whereas the other methods
            // pass null.
            val deleted = ZoomRepository.deleteClientTokens(accessToken, clientToken?.authId ?: "")
            Log.d(TAG, "disconnect: delete client tokens -> $deleted")
            // Completion is reported only when the repository confirms the token deletion.
            if (deleted == true) {
                disconnectResult.setValue(LoadResult(true, LoadResult.LoadState.COMPLETED))
            } else {
                Log.w(TAG, "disconnect: failed to delete client tokens!")
                disconnectResult.setValue(LoadResult(LoadResult.LoadState.FAILED))
            }
        }
    }

    /**
     * With a null clientToken nothing is posted, so userInfoResult keeps its previous value and
     * observers receive no FAILED.
     */
    fun getUserInfo(clientToken: OAuthClientToken?) {
        Log.d(TAG, "getUserInfo: clientToken=$clientToken")
        if (clientToken != null) {
            userInfoResult.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
            viewModelScope.launch {
                val accessToken = ZoomRepository.generateMoxoAccessToken()
                // clientToken is a read-only parameter, so the null check above smart-casts it
                // inside the coroutine.
                val userInfo = ZoomRepository.fetchUserInfo(accessToken, clientToken.authId)
                if (userInfo != null) {
                    userInfoResult.setValue(LoadResult(userInfo, LoadResult.LoadState.COMPLETED))
                } else {
                    Log.w(TAG, "getUserInfo: failed to get user info!")
                    userInfoResult.setValue(LoadResult(LoadResult.LoadState.FAILED))
                }
            }
        }
    }

    companion object {
        private const val TAG = "ZMViewModel"
    }
}
