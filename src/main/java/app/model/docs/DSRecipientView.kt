/*
 * Gson response whose data field is a single nullable string.
 */
package app.model.docs

import com.google.gson.annotations.SerializedName

data class DSRecipientView(
        @SerializedName("data")
        val data: String? = null) : RespCode()
