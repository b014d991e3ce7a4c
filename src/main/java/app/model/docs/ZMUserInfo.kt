/*
 * Gson response with a user's first and last name, email and timezone; the JSON field recording
 * maps to recordSettings as a BaseObject, and every field defaults to null.
 */
package app.model.docs

import com.google.gson.annotations.SerializedName

data class ZMUserInfo(
        @SerializedName("data")
        val data: Item? = null) : RespCode() {

    data class Item(
            @SerializedName("first_name")
            val firstName: String? = null,
            @SerializedName("last_name")
            val lastName: String? = null,
            @SerializedName("email")
            val email: String? = null,
            @SerializedName("timezone")
            val timezone: String? = null,
            @SerializedName("recording")
            val recordSettings: BaseObject? = null)
}
