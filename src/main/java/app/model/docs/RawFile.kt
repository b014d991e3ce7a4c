/*
 * Response model whose data reports a path under the JSON key file_path.
 */
package app.model.docs

import com.google.gson.annotations.SerializedName

data class RawFile(
    @SerializedName("data") val data: Data? = null
) : RespCode() {

    data class Data(
        @SerializedName("file_path") val localFilePath: String? = null
    )
}
