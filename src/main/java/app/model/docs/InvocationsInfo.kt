/*
 * Gson model for an invocation response: RespCode's code and message, plus data holding an output
 * or an error. Output carries a form list and events, each event having a type plus options with a
 * url and text.
 */
package app.model.docs

import com.google.gson.annotations.SerializedName

data class InvocationsInfo(
    @SerializedName("data") val data: DataInfo? = null
) : RespCode() {

    data class DataInfo(
        @SerializedName("output") val output: OutputInfo? = null,
        @SerializedName("error") val error: ErrorInfo? = null
    )

    data class ErrorInfo(
        @SerializedName("title") val title: String,
        @SerializedName("description") val description: String
    )

    /**
     * Form entries are typed Any, so Gson produces generic maps, lists, strings, numbers or
     * booleans for them.
     */
    data class OutputInfo(
        @SerializedName("form") val form: List<Any>? = null,
        @SerializedName("events") val events: List<EventsInfo>? = null
    )

    data class EventsInfo(
        @SerializedName("type") val type: String,
        @SerializedName("options") val options: OptionsInfo
    )

    data class OptionsInfo(
        @SerializedName("url") val url: String,
        @SerializedName("text") val text: String,
    )
}
