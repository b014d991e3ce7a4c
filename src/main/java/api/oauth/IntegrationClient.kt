/*
 * A singleton client for the integration framework API, built on BaseClient's per-user service
 * cache. Each query launches in the caller's scope and awaits generateMoxoAccessToken. It then
 * embeds the token in an "Integration" credentials string and enqueues the Retrofit call with a
 * dedicated callback object. Both callbacks report success only when the body's code equals
 * RESPONSE_OK. Every other case, including null bodies and transport errors, goes to failure with
 * code 500.
 */
package api.oauth

import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.model.docs.InvocationsInfo
import app.model.docs.RespCode
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import integration.IntegrationFrameworkApi as IntegrationService

private const val TAG = "IntegrationClient"
private const val RESPONSE_OK = "RESPONSE_OK"

object IntegrationClient : BaseClient<IntegrationService>() {

    /**
     * Reads the retrofit instance that getService assigns just before calling this, so it must not
     * be called on its own first.
     */
    override fun createService(): IntegrationService {
        return retrofit.create(IntegrationService::class.java)
    }

    fun queryConnectionsByAuthId(coroutineScope: CoroutineScope,
                                 authId: String,
                                 userId: String,
                                 success: (() -> Unit)?,
                                 failure: ((Int, String?) -> Unit)?) {
        coroutineScope.launch {
            val accessToken = generateMoxoAccessToken()
            // Example: access token "t" and user id "u" produce "Integration access_token=t,
            // creator_user_id=u". An empty token still produces a header with an empty value.
            val credentials = "Integration access_token=$accessToken, creator_user_id=$userId"
            getService().getConnection(credentials, authId).enqueue(
                ConnectionsCallback(success, failure)
            )
        }
    }

    fun queryInvocations(coroutineScope: CoroutineScope,
                         appId: String,
                         body: JSONObject,
                         success: ((InvocationsInfo.DataInfo?) -> Unit)?,
                         failure: ((Int, String?) -> Unit)?) {
        coroutineScope.launch {
            val accessToken = generateMoxoAccessToken()
            // The JSON object is serialized with toString and sent as a UTF-8 JSON body.
            val request = body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val credentials = "Integration access_token=$accessToken"
            getService().invokeFrameworkAction(credentials, appId, request).enqueue(
                InvocationsCallback(success, failure)
            )
        }
    }

    private class ConnectionsCallback(
        private val success: (() -> Unit)?,
        private val failure: ((Int, String?) -> Unit)?
    ) : Callback<RespCode> {

        override fun onResponse(call: Call<RespCode>, response: Response<RespCode>) {
            val info = response.body()
            Log.d(TAG, "queryConnectionsByAuthId: resp = ${info?.code}")
            if (info != null && info.code == RESPONSE_OK) {
                success?.invoke()
            } else {
                // Covers both a non-OK code and a missing body. In the second case the message
                // passed on is null.
                failure?.invoke(500, info?.message)
            }
        }

        override fun onFailure(call: Call<RespCode>, e: Throwable) {
            Log.w(TAG, "forwardRequest: error = $e")
            failure?.invoke(500, e.message)
        }
    }

    private class InvocationsCallback(
        private val success: ((InvocationsInfo.DataInfo?) -> Unit)?,
        private val failure: ((Int, String?) -> Unit)?
    ) : Callback<InvocationsInfo> {

        override fun onResponse(call: Call<InvocationsInfo>, response: Response<InvocationsInfo>) {
            val info = response.body()
            if (info != null && info.code == RESPONSE_OK) {
                // info.data may itself be null, and success then receives null.
                success?.invoke(info.data)
            } else {
                failure?.invoke(500, info?.message)
            }
        }

        override fun onFailure(call: Call<InvocationsInfo>, e: Throwable) {
            Log.w(TAG, "forwardRequest: error = $e")
            // Uses the same code 500 as a non-OK body, so callers cannot tell transport errors
            // from server rejections by the code.
            failure?.invoke(500, e.message)
        }
    }
}
