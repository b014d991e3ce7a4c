/*
 * Gson-mapped response holding an envelope id and a map of recipient ids; templateId has no
 * @SerializedName and is set in code.
 */
package app.model.docs

import com.google.gson.annotations.SerializedName

data class DSEnvelope(
        @SerializedName("data")
        val data: Item? = null,
        var templateId: String = "") : RespCode() {

    data class Item(
            @SerializedName("envelope_id")
            val id: String? = null,
            @SerializedName("recipient_ids")
            val recipients: MutableMap<String, String>? = null)
}
