/*
 * Adapts BridgeHttpClient's callback-based sendRequest to OkHttp's Call interface so Retrofit can
 * route requests through the bridge. Only enqueue performs work. A reply becomes a synthetic HTTP
 * 200 response with a JSON body tied to the original request, and an error becomes an IOException
 * carrying the error text, which Retrofit reports through onFailure.
 */
package api.oauth

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Timeout

class ForwardCall(private val client: http.BridgeHttpClient,
                  private val request: Request) : Call {

    override fun clone(): Call {
        // FIXME: Not yet implemented
        TODO("Not yet implemented")
    }

    override fun cancel() {
        // FIXME: Not yet implemented
        TODO("Not yet implemented")
    }

    fun getOriginalRequest(): Request {
        return request
    }

    override fun request(): Request {
        // FIXME: Not yet implemented
        TODO("Not yet implemented")
    }

    override fun isCanceled(): Boolean {
        return false
    }

    /**
     * Always reports the call as not executed, and isCanceled likewise always returns false.
     */
    override fun isExecuted(): Boolean = false

    override fun timeout(): Timeout = Timeout.NONE

    override fun execute(): Response {
        TODO("Not yet implemented")
    }

    override fun enqueue(responseCallback: Callback) {
        // The bridge's responseCode is not forwarded. Every reply is labelled 200 with the message
        // "success", and failures carry only the error text.
        client.sendRequest(request, { content ->
            responseCallback.onResponse(this, Response.Builder()
                .body(content.toResponseBody("application/json; charset=utf-8".toMediaType()))
                .request(getOriginalRequest())
                .protocol(Protocol.HTTP_1_1)
                .code(200)
                .message("success")
                .build()
            )
        }, { responseCode, error ->
            responseCallback.onFailure(this, IOException(error))
        })
    }
}
