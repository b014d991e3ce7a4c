/*
 * Sends the meeting-request integration's busy-time query. queryBusyTime launches in the caller's
 * scope, builds a JSON body from the user ids, time window, duration and timezone, and enqueues it
 * on the Retrofit service that createService builds, with the access token in a credentials
 * string. The Retrofit callback then sends the outcome either to onSuccess with the parsed slot
 * data or to onFailure with code 500.
 */
package integration

import api.oauth.BaseClient
import app.model.docs.MrTimeSlotData
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private const val TAG = "MeetingRequestClient"
/**
 * Compared with the response's code field; only an exact match counts as success.
 */
private const val RESPONSE_OK = "RESPONSE_OK"

/**
 * Client of the meeting-request integration service: queries the time slots of the given users.
 */
object MeetingRequestClient : BaseClient<MeetingRequestApi>() {

    /**
     * Retrofit builds the MeetingRequestApi implementation from the interface's annotations.
     */
    override fun createService(): MeetingRequestApi = retrofit.create(MeetingRequestApi::class.java)

    /**
     * Queries the busy time slots of the users between the two timestamps. The criteria travel in
     * the request body; any response without the OK code, and any transport failure, fails with 500.
     */
    fun queryBusyTime(
        viewModelScope: CoroutineScope,
        ids: List<String>,
        startTimestamp: Long,
        endTimestamp: Long,
        duration: Long,
        timezone: String,
        onSuccess: (MrTimeSlotData) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        viewModelScope.launch {
            val accessToken = generateMoxoAccessToken()
            val body = JSONObject()
            // JSONArray keeps the ids in list order; an empty list sends an empty array.
            body.put("user_ids", JSONArray(ids))
            body.put("start_time", startTimestamp)
            body.put("end_time", endTimestamp)
            body.put("duration", duration)
            body.put("timezone", timezone)
            val request = body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            // The token is sent as a credential string of the form Integration
            // access_token=<token>, which is the first argument of queryTimeslots.
            val credentials = "Integration access_token=$accessToken"
            getService().queryTimeslots(credentials, request).enqueue(object : Callback<MrTimeSlotData> {
                override fun onResponse(call: Call<MrTimeSlotData>, response: Response<MrTimeSlotData>) {
                    val data = response.body()
                    if (data != null && data.code == RESPONSE_OK) {
                        onSuccess(data)
                    } else {
                        // Retrofit leaves body() null for a non-2xx HTTP response, so such a
                        // response ends here with 500 and an empty message; a parsed body with
                        // another code passes on its own message.
                        onFailure(500, data?.message ?: "")
                    }
                }

                override fun onFailure(call: Call<MrTimeSlotData>, e: Throwable) {
                    Log.w(TAG, "queryBusyTime: error = $e")
                    onFailure(500, e.message ?: "")
                }
            })
        }
    }
}
