package api.oauth

import android.text.TextUtils
import api.json.ApiRequest
import com.belrazo.util.Log
import okhttp3.Call
import okhttp3.Request
import session.ServiceLocator
import java.util.LinkedHashMap
import java.util.UUID

/**
 * Call factory for Retrofit that sends each HTTP request through the SDK as a SEND_HTTP_REQUEST
 * instead of opening a connection itself.
 */
class ForwardingHttpClient : Call.Factory {

    override fun newCall(request: Request): Call {
        return ForwardCall(this, request)
    }

    /**
     * Sends [request] through the SDK; [onSuccess] gets the response body, [onFailure] the error
     * code and description.
     */
    fun sendRequest(request: Request, onSuccess: (String) -> Unit, onFailure: (Int?, String?) -> Unit) {
        val req = ApiRequest("SEND_HTTP_REQUEST")
        req.setRequestId(UUID.randomUUID().toString())
        req.putData("method", request.method)
        req.putData("url", request.url.toString())
        val payload = readBody(request)
        if (!TextUtils.isEmpty(payload)) {
            req.putData("payload", payload)
        }
        if (request.headers.size > 0) {
            val headers = LinkedHashMap<String, String>()
            for (i in 0 until request.headers.size) {
                headers[request.headers.name(i)] = request.headers.value(i)
            }
            req.putData("extra_headers", headers)
        }
        Log.d(TAG, "sendRequest: req={}", req)
        ServiceLocator.getInstance().sendRequest(req) { resp, _ ->
            if (resp.isSuccess) {
                onSuccess(resp.data?.getString("content") ?: "")
            } else if (!TextUtils.isEmpty(resp.originalError)) {
                // The server's own error body goes to the caller as the response.
                onSuccess(resp.originalError)
            } else {
                onFailure(resp.errorCode, resp.errorDescription)
            }
        }
    }

    companion object {
        private const val TAG = "ForwardingHttpClient"
    }
}
