package app.zoom.view

import api.oauth.BaseClient
import app.chat.item.MeetingInfo
import app.model.docs.OAuthClientTokens.Item as OAuthClientToken
import com.google.gson.Gson
import integration.ZoomApi
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.awaitResponse

/**
 * The Zoom integration's calls: meetings, the connected Zoom user and its client token. Each call
 * answers null when it fails or the server sends no body.
 */
class ZoomRepository {
    companion object : BaseClient<ZoomApi>() {
        override fun createService(): ZoomApi = retrofit.create(ZoomApi::class.java)

        fun requestClientToken(scope: CoroutineScope, serviceType: String, success: ((OAuthClientToken?) -> Unit)?,
                               failure: ((Int, String?) -> Unit)?) = getClientTokens(scope, serviceType, success, failure)

        private fun auth(accessToken: String, authId: String?) = "Integration access_token=$accessToken, auth_id=$authId"

        // The vendor's recording type travels in joinPermission, as the edit screen sets it.
        private fun body(data: MeetingInfo) = Gson().toJson(mapOf("topic" to data.meetingName,
            "start_time" to data.startDate?.time, "duration" to data.duration,
            "settings" to mapOf("host_video" to data.isHostVideo, "mute_upon_entry" to data.isMuteOnEntry,
                "waiting_room" to data.isWaitingRoomEnabled, "auto_recording" to data.joinPermission)))
            .toRequestBody("application/json; charset=utf-8".toMediaType())

        private suspend fun <T> Call<T>.result(): T? = runCatching { awaitResponse().body() }.getOrNull()

        suspend fun scheduleMeeting(accessToken: String, authId: String?, data: MeetingInfo) =
            getService().createZoomMeeting(auth(accessToken, authId), body(data)).result()

        // The edit screen keeps the vendor's meeting id in dialInfo.
        suspend fun updateMeeting(accessToken: String, authId: String?, data: MeetingInfo) =
            getService().updateMeeting(auth(accessToken, authId), data.dialInfo ?: "", body(data)).result()

        suspend fun deleteMeeting(accessToken: String, authId: String?, meetId: String) =
            getService().deleteMeeting(auth(accessToken, authId), meetId).result()

        suspend fun fetchUserInfo(accessToken: String, authId: String?) =
            getService().getCurrentUser(auth(accessToken, authId)).result()
    }
}
