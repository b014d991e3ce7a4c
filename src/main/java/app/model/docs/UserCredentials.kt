/*
 * Holds a user's credential record: an auth id, account id, base URI and email, plus optional
 * creator user id and creator email. Gson serializes only the four annotated fields, because the
 * two creator fields are marked transient. An instance can be built from a JSONObject, or written
 * to and read back from an Android Parcel through CREATOR. writeToParcel and createFromParcel must
 * use the same field order.
 */
package app.model.docs

import com.google.gson.annotations.SerializedName
import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

data class UserCredentials(
    @SerializedName("auth_id")
    val authId: String,
    @SerializedName("account_id")
    val accountId: String,
    @SerializedName("base_uri")
    val baseUri: String,
    @SerializedName("email")
    val email: String,
    @Transient
    var creatorUserId: String? = "",
    @Transient
    var creatorDSEmail: String? = ""
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserCredentials> = CredentialsCreator()
    }

    /**
     * Missing keys become empty strings. The JSON key "creator_docusign_email" fills
     * creatorDSEmail.
     */
    constructor(json: JSONObject) : this(
        json.optString("auth_id"),
        json.optString("account_id",""),
        json.optString("base_uri",""),
        json.optString("email"),
        json.optString("creator_user_id",""),
        json.optString("creator_docusign_email","")
    )

    override fun describeContents(): Int = 0

    /**
     * The field order here must match the reads in createFromParcel. The last two values may be
     * written as null.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(authId)
        out.writeString(accountId)
        out.writeString(baseUri)
        out.writeString(email)
        out.writeString(creatorUserId)
        out.writeString(creatorDSEmail)
    }

    class CredentialsCreator : Parcelable.Creator<UserCredentials> {
        override fun createFromParcel(parcel: Parcel): UserCredentials {
            // Reads the fields in write order. The first four are non-null in every instance, so
            // the !! checks hold for parcels written by writeToParcel.
            return UserCredentials(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
            )
        }

        override fun newArray(size: Int): Array<UserCredentials?> {
            return arrayOfNulls(size)
        }
    }
}
