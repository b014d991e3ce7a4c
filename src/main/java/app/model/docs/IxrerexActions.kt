/*
 * Response model whose data lists actions, each with a type, style and url; every level is
 * nullable, so callers must handle missing values.
 */
package app.model.docs

import com.google.gson.annotations.SerializedName

data class IxrerexActions(
    @SerializedName("data") val data: Item? = null
) : RespCode() {

    data class Item(
        @SerializedName("actions") val actions: List<Action>? = null
    )

    data class Action(
        @SerializedName("type") val type: String? = null,
        @SerializedName("style") val style: String? = null,
        @SerializedName("url") val url: String? = null
    )
}
