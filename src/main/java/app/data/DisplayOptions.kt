/*
 * Holds five optional display flags and converts them to and from JSON. parse reads a JSON string
 * into an instance, and the json getter writes back only the flags that are not null.
 */
package app.data

import org.json.JSONException
import org.json.JSONObject

class DisplayOptions {

    var dismiss: Boolean? = null
    var gallery: Boolean? = null
    var profile: Boolean? = null
    var brandingLogo: Boolean? = null
    var loggedInMobile: Boolean? = null

    /**
     * A flag left null is omitted, so an instance with only gallery set to true gives
     * {"gallery":true}.
     */
    val json: JSONObject get() {
        val result = JSONObject()
        if (profile != null) {
            result.put("profile", profile)
        }
        if (brandingLogo != null) {
            result.put("brandingLogo", brandingLogo)
        }
        if (gallery != null) {
            result.put("gallery", gallery)
        }
        if (loggedInMobile != null) {
            result.put("loggedInMobile", loggedInMobile)
        }
        if (dismiss != null) {
            result.put("dismiss", dismiss)
        }
        return result
    }

    companion object {

        @JvmStatic
        fun parse(value: String): DisplayOptions? {
            if (value.isNotEmpty()) {
                try {
                    val jsonObject = JSONObject(value)
                    val result = DisplayOptions()
                    // optBoolean yields false for absent or non-boolean keys, so after parse every
                    // flag is non-null and json outputs all five.
                    result.profile = jsonObject.optBoolean("profile")
                    result.brandingLogo = jsonObject.optBoolean("brandingLogo")
                    result.gallery = jsonObject.optBoolean("gallery")
                    result.loggedInMobile = jsonObject.optBoolean("loggedInMobile")
                    result.dismiss = jsonObject.optBoolean("dismiss")
                    return result

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            // Reached for an empty string and for text that is not a valid JSON object.
            return null
        }
    }
}
