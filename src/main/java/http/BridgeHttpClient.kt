/*
 * Acts as an OkHttp Call.Factory whose calls are ForwardCall objects, and sends HTTP requests
 * through ServiceLocator. sendRequest packs the method, URL, any non-empty body and the headers
 * into a SEND_HTTP_REQUEST ApiRequest. It then maps the reply onto the two callbacks. A success
 * yields either the response content or, for the DOWNLOAD method, a small JSON string carrying a
 * file path. A failure that carries an original error body still goes to onSuccess, and only other
 * failures reach onFailure.
 */
package http

import android.text.TextUtils
import api.json.ApiRequest
import app.meet3.MyProfileInteractorImpl
import com.belrazo.util.Log
import api.oauth.ForwardCall
import api.oauth.readBody
import okhttp3.Call
import okhttp3.Request
import session.ServiceLocator
import java.util.LinkedHashMap
import java.util.UUID

class BridgeHttpClient : Call.Factory {

    override fun newCall(request: Request): Call {
        return ForwardCall(this, request)
    }

    /**
     * Sends HTTP request through the service locator
     * @param request request to send
     * @param onSuccess on success callback
     * @param onFailure on failure callback
     */
    fun sendRequest(
        request: Request,
        onSuccess: (String) -> Unit,
        onFailure: (Int?, String) -> Unit
    ) {
        val req = ApiRequest("SEND_HTTP_REQUEST")
        // Each request gets a new random id.
        req.requestId = UUID.randomUUID().toString()
        req.objectId = MyProfileInteractorImpl.getInstance().title
        req.putData("method", request.method)
        req.putData("url", request.url.toString())
        val payload = readBody(request)
        // TextUtils.isEmpty is true for null as well as for empty text, so a request without a
        // body carries no payload key.
        if (!TextUtils.isEmpty(payload)) {
            req.putData("payload", payload)
        }
        val headers = request.headers
        if (headers.size > 0) {
            // Headers are copied in order; a repeated header name keeps only its last value.
            val extend_headers = LinkedHashMap<String, String>()
            for (i in 0 until headers.size) {
                extend_headers[headers.name(i)] = headers.value(i)
            }
            req.putData("extra_headers", extend_headers)
        }
        Log.d(TAG, "sendRequest: req={}", req)
        ServiceLocator.getInstance().sendRequest(req) { resp, string ->
            Log.d(TAG, "sendRequest: response=$resp")
            if (resp.isSuccess) {
                val d = resp.data
                var response: String? = null
                if (d != null) {
                    val req_method = request.method
                    // DOWNLOAD is matched exactly against the request's method; the reply's
                    // properties.file_path is wrapped as RESPONSE_OK data, or RESPONSE_ERROR is
                    // returned when properties is absent.
                    if ("DOWNLOAD".equals(req_method)) {
                        val props = d.getObject("properties")
                        val sb = StringBuilder()
                        if (null != props) {
                            val fPath = props.getString("file_path")
                            sb.append("{\"code\": \"RESPONSE_OK\", \"data\": {\"file_path\": \"")
                                    .append(fPath)
                                    .append("\"}}")
                        } else {
                            sb.append("{\"code\": \"RESPONSE_ERROR\"}")
                        }
                        response = sb.toString()
                    } else {
                        response = d.getString("content")
                    }
                }
                Log.d(TAG, "sendRequest: response={}", response)
                // A reply with no data or no content reaches onSuccess as an empty string.
                onSuccess(response?:"")
            } else {
                val origErr = resp.originalError
                if (!TextUtils.isEmpty(origErr)) {
                    // The original error body is handed to the caller as the response
                    Log.d(TAG, "sendRequest: origErr=$origErr")
                    onSuccess(origErr)
                } else {
                    onFailure(resp.errorCode, resp.errorDescription)
                }
            }
        }
    }

    companion object {
        private const val TAG = "BridgeHttpClient"
    }
}
