/*
 * Response model whose data holds one untyped value under the JSON key "object".
 */
package app.model.docs

import com.google.gson.annotations.SerializedName

data class MrMeetData(
    @SerializedName("data") val data: Data? = null
) : RespCode() {

    data class Data(
        @SerializedName("object") val obj: Any? = null
    )
}
