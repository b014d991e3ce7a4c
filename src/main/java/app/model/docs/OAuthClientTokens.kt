/*
 * Response model listing authorization entries, each described by an Item.
 */
package app.model.docs

import com.google.gson.annotations.SerializedName
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

data class OAuthClientTokens(
    @SerializedName("data") val data: List<Item>? = null
) : RespCode() {

    @Parcelize
    data class Item (
        @SerializedName("auth_id") val authId: String? = null,
        @SerializedName("service") val service: String? = null,
        @SerializedName("name") val name: String? = null,
        @SerializedName("creator_user_id") val creator: String? = null,
        @SerializedName("active") val active: Boolean = true,
        @SerializedName("created_time") val createdTime: Long = 0,
        @SerializedName("updated_time") val updatedTime: Long = 0,
        @SerializedName("login_account") val account: String? = null
    ) : Parcelable
}
