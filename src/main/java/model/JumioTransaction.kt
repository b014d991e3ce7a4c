package model

import app.model.docs.RespCode
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * The reply of the identity-check transaction call: the server's code and message, and its data:
 * the inputs as the server kept them and the steps it proposes, each with its actions as a JSON
 * string.
 */
class JumioTransaction(@SerializedName("data") val data: Data? = null) : RespCode() {

    /** The data under the name the integration preview reads it. */
    val content: Data? get() = data

    class Data(
        @SerializedName("inputs") val inputs: JsonObject? = null,
        @SerializedName("steps") val steps: List<Step>? = null
    ) {
        /** The inputs under the name the integration preview reads them. */
        val json: JsonObject? get() = inputs
    }

    class Step(@SerializedName("actions") val actionsJson: String? = null)
}
