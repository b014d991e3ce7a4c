/*
 * Wraps three calls to an integration service behind callback-style methods that callers drive
 * from their own coroutine scope. Each public method launches a coroutine, gets an access token
 * from generateMoxoAccessToken, then calls a private suspend helper that turns a Retrofit enqueue
 * callback into a suspension. Finally it maps the response's code field to onSuccess or onFailure.
 * The helpers resume with null on network failure or an empty body, so callers receive those cases
 * as failures with status 400. The service and its Gson converter come from the BaseClient
 * overrides at the end.
 */
package ixrerex

import api.oauth.BaseClient
import app.model.docs.FormField
import app.model.docs.InputList
import app.model.docs.IxrerexActions
import app.model.docs.IxrerexLinkRequest
import model.JumioTransaction as TransactionResponse
import com.google.gson.GsonBuilder
import com.talmelor.service.data.FieldsDeserializer
import com.belrazo.util.Log
import integration.SignatureFragment as IxrerexService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.converter.gson.GsonConverterFactory

object IxrerexClient : BaseClient<IxrerexService>() {

    /**
     * Serializes the request to JSON and suspends until the enqueued call finishes, yielding the
     * parsed actions or null.
     */
    private suspend fun createIxrerexLink(moxoAccessToken: String, content: IxrerexLinkRequest) = suspendCancellableCoroutine<IxrerexActions?> { continuation ->
        val body = content.toJson().toRequestBody("application/json; charset=utf-8".toMediaType())
        // The token is sent inside a prefixed credential string; every helper in this object
        // builds the same prefix.
        val call = getService().invokeIxrerexAction("Integration access_token=$moxoAccessToken", body)
        call.enqueue(object : Callback<IxrerexActions> {
            override fun onFailure(call: Call<IxrerexActions>, t: Throwable) {
                Log.w("IxrerexClient", "sendCreateIxrerexLinkReq: error = $t")
                // Failures resume with null instead of throwing, so callers handle one null path;
                // the second argument is the cancellation handler, left unset.
                continuation.resume(null, null)
            }

            override fun onResponse(call: Call<IxrerexActions>, response: Response<IxrerexActions>) {
                // Retrofit gives a null body for non-2xx statuses, so HTTP errors also reach the
                // caller as null.
                continuation.resume(response.body(), null)
            }

        })
    }

    /**
     * The JSON text is sent unchanged, and only its length is logged so field values stay out of
     * the log.
     */
    private suspend fun sendCreateTransactionReq(moxoAccessToken: String, inputs: String) = suspendCancellableCoroutine<TransactionResponse?> { continuation ->
        Log.d("IxrerexClient", "sendCreateTransactionReq: body length=${inputs.length}")
        val body = inputs.toRequestBody("application/json; charset=utf-8".toMediaType())
        getService().invokeIxrerexTransaction("Integration access_token=$moxoAccessToken", body).enqueue(object : Callback<TransactionResponse> {

            override fun onFailure(call: Call<TransactionResponse>, t: Throwable) {
                Log.w("IxrerexClient", "sendCreateTransactionReq: error = $t")
                continuation.resume(null, null)
            }

            override fun onResponse(call: Call<TransactionResponse>, response: Response<TransactionResponse>) {
                continuation.resume(response.body(), null)
            }
        })
    }

    private suspend fun sendInputListRequest(moxoAccessToken: String?) = suspendCancellableCoroutine<InputList?> { continuation ->
        Log.d("IxrerexClient", "sendInputListRequest: ")
        val call = getService().getIxrerexInputs("Integration access_token=$moxoAccessToken")
        call.enqueue(object : Callback<InputList> {

            override fun onFailure(call: Call<InputList>, t: Throwable) {
                Log.w("IxrerexClient", "sendInputListRequest: error = $t")
                continuation.resume(null, null)
            }

            override fun onResponse(call: Call<InputList>, response: Response<InputList>) {
                continuation.resume(response.body(), null)
            }
        })
    }

    /** Builds the request body that maps each field id to its value and secret flag. */
    private fun toInputsBody(inputs: InputList): JSONObject {
        val body = JSONObject()
        val inputsObj = JSONObject()
        body.put("inputs", inputsObj)
        // A null data list yields an empty map, so the body is {"inputs":{}}.
        for (input in inputs.data.orEmpty()) {
            val value = JSONObject()
            value.put("value", input.field?.value)
            value.put("is_secret", input.isSecret)
            // Entries are keyed by field id, and a repeated id replaces the earlier entry; for
            // example, fields a=1 (secret) and b=2 give
            // {"inputs":{"a":{"value":"1","is_secret":true},"b":{"value":"2","is_secret":false}}}.
            inputsObj.put(input.field?.id ?: "", value)
        }
        return body
    }

    fun createTransaction(coroutineScope: CoroutineScope, inputs: String, onSuccess: (TransactionResponse?) -> Unit, onFailure: ((Int, String?) -> Unit)?) {
        Log.d("IxrerexClient", "createTransaction: ")
        coroutineScope.launch {
            val accessToken = generateMoxoAccessToken()
            val resp = sendCreateTransactionReq(accessToken, inputs)
            // Only the code RESPONSE_OK counts as success; a null response skips this branch.
            if (resp?.code == "RESPONSE_OK") {
                onSuccess.invoke(resp)
            } else {
                // An invalid-token code is reported as 403 so callers can tell it apart from other
                // errors.
                if (resp?.code == "RESPONSE_ERROR_IXREREX_TOKEN_INVALID") {
                    onFailure?.invoke(403, resp.message)
                } else {
                    // Any other code, or no response at all, becomes 400, and the message may then
                    // be null.
                    onFailure?.invoke(400, resp?.message)
                }
            }
        }
    }


    /**
     * Same flow as the string overload, except the body is built from the input list by
     * toInputsBody.
     */
    fun createTransaction(coroutineScope: CoroutineScope, inputs: InputList, onSuccess: (TransactionResponse?) -> Unit, onFailure: ((Int, String?) -> Unit)?) {
        Log.d("IxrerexClient", "createTransaction: ")
        coroutineScope.launch {
            val accessToken = generateMoxoAccessToken()
            val body = toInputsBody(inputs).toString()
            val resp = sendCreateTransactionReq(accessToken, body)
            if (resp?.code == "RESPONSE_OK") {
                onSuccess.invoke(resp)
            } else {
                if (resp?.code == "RESPONSE_ERROR_IXREREX_TOKEN_INVALID") {
                    onFailure?.invoke(403, resp.message)
                } else {
                    onFailure?.invoke(400, resp?.message)
                }
            }
        }
    }

    fun getInputList(coroutineScope: CoroutineScope, onSuccess: (InputList?) -> Unit, onFailure: ((Int, String?) -> Unit)?) {
        Log.d("IxrerexClient", "getInputList: ")
        coroutineScope.launch {
            val accessToken = generateMoxoAccessToken()
            val resp = sendInputListRequest(accessToken)
            // Unlike createTransaction, this has no separate 403 case, so every non-OK result is
            // reported as 400.
            if (resp?.code == "RESPONSE_OK") {
                onSuccess.invoke(resp)
            } else {
                onFailure?.invoke(400, resp?.message)
            }
        }
    }

    fun getIxrerexLink(coroutineScope: CoroutineScope, content: IxrerexLinkRequest, onSuccess: (List<IxrerexActions.Action>?) -> Unit, onFailure: ((Int, String?) -> Unit)?) {
        Log.d("IxrerexClient", "getIxrerexLink: ")
        coroutineScope.launch {
            val accessToken = generateMoxoAccessToken()
            val resp = createIxrerexLink(accessToken, content)
            if (resp?.code == "RESPONSE_OK") {
                // Only the actions list is passed on, and it may be null even when the code is OK.
                onSuccess.invoke(resp.data?.actions)
            } else {
                onFailure?.invoke(400, resp?.message)
            }
        }
    }

    override fun createService(): IxrerexService {
        // Uses the retrofit instance supplied by BaseClient.
        return retrofit.create(IxrerexService::class.java)
    }

    override fun createConverterFactory(): GsonConverterFactory {
        // FormField values in response bodies are parsed by FieldsDeserializer rather than by
        // Gson's default reflection.
        val gson = GsonBuilder().registerTypeAdapter(FormField::class.java, FieldsDeserializer()).create()
        return GsonConverterFactory.create(gson)
    }

}
