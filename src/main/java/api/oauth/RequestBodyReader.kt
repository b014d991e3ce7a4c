package api.oauth

import java.io.IOException
import okhttp3.Request
import okio.Buffer

/**
 * Reads the body of [request] as a string; returns an empty string if writing the body fails.
 */
private fun readBodyOrEmpty(request: Request): String {
    // Only an IOException while writing yields an empty string; a request without a body also
    // reads as empty.
    return try {
        val buffer = Buffer()
        request.body?.writeTo(buffer)
        buffer.readUtf8()
    } catch (e: IOException) {
        ""
    }
}

fun readBody(request: Request): String {
    return readBodyOrEmpty(request)
}
