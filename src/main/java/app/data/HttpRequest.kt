/*
 * Collects request parameters in insertion order and renders them either as a query string on the
 * URL or as a request body. For the body, enableJWT chooses between one signed token parameter and
 * plain form encoding. tokenParamName and secret must be set before buildBody when JWT is on.
 */
package app.data

import app.util5.JwtHelper
import org.json.JSONObject
import java.net.URLEncoder

class HttpRequest(
    private val url: String,
    private val httpMethod: String,
    private val enableJWT: Boolean
) {

    private val params = LinkedHashMap<String, String?>()

    var tokenParamName: String? = null
    var secret: String? = null

    fun getParams(): MutableMap<String, String?> {
        return params
    }

    fun getHttpMethod(): String {
        return httpMethod
    }

    fun buildUrl(): String? {
        var result = url
        // The comparison is case-sensitive, so only exactly "GET" appends parameters; url "u" with
        // a=1 and b="x y" gives "u?a=1&b=x+y".
        if ("GET".equals(httpMethod, ignoreCase = false)) {
            result += "?"
            for (key in params.keys) {
                val delimiter = if (result.endsWith("?")) "" else "&"
                result += delimiter + key + "=" + URLEncoder.encode(params[key], "UTF-8")
            }
        }
        return result
    }

    fun buildBody(): String? {

        var result: String? = null

        if (enableJWT) {

            val jsonObject = JSONObject()
            for (key in params.keys) {
                jsonObject.put(key, params[key])
            }

            val tokenValue = JwtHelper.createJwt(params, secret)

            result = "$tokenParamName=$tokenValue"

        } else {
            for (key in params.keys) {
                // The first pair is written without "&"; with no params the result stays null, and
                // a=1, b=2 give "a=1&b=2".
                result = (if (result == null) "" else "$result&") + key + "=" + URLEncoder.encode(params[key], "UTF-8")
            }
        }

        return result
    }

}
